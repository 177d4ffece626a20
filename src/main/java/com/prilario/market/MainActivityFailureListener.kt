/*
 * Forwards a failed download's exception to MainActivity.onDownloadFailure, together with the
 * version, path, checksum and force flag captured at construction, so the handler knows which
 * update failed.
 */
package com.prilario.market

import com.google.android.gms.tasks.OnFailureListener

internal class MainActivityFailureListener(
    private val activity: MainActivity,
    private val remoteVersionCode: Long,
    private val remoteVersionName: String,
    private val apkPath: String,
    private val expectedSha256: String,
    private val forceUpdate: Boolean
) : OnFailureListener {

    override fun onFailure(error: Exception) {
        activity.onDownloadFailure(remoteVersionCode, remoteVersionName, apkPath, expectedSha256, forceUpdate, error)
    }
}
