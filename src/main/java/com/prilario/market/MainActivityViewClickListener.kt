/*
 * Passes the clicked view, with the update's version, path, checksum and force flag captured at
 * construction, to MainActivity.onViewClick, so one activity method can serve several updates.
 */
package com.prilario.market

import android.view.View

internal class MainActivityViewClickListener(
    private val activity: MainActivity,
    private val remoteVersionCode: Long,
    private val remoteVersionName: String,
    private val apkPath: String,
    private val expectedSha256: String,
    private val forceUpdate: Boolean
) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.onViewClick(remoteVersionCode, remoteVersionName, apkPath, expectedSha256, forceUpdate, view)
    }
}
