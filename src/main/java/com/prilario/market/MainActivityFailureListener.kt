package com.prilario.market

import com.google.android.gms.tasks.OnFailureListener

/**
 * Forwards a failed download to MainActivity together with the values captured when the request
 * started.
 */
internal class MainActivityFailureListener(
    private val activity: MainActivity,
    private val id: Long,
    private val first: String,
    private val second: String,
    private val third: String,
    private val flag: Boolean
) : OnFailureListener {

    override fun onFailure(p1: Exception) {
        activity.onDownloadFailure(id, first, second, third, flag, p1)
    }
}
