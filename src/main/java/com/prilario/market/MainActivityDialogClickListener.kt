/*
 * Holds the details of one offered update and hands them, with the dialog and the pressed button,
 * to MainActivity.onDialogClick, so the activity's handler knows which update was shown.
 */
package com.prilario.market

import android.content.DialogInterface

internal class MainActivityDialogClickListener(
    private val activity: MainActivity,
    private val remoteVersionCode: Long,
    private val remoteVersionName: String,
    private val apkPath: String,
    private val expectedSha256: String,
    private val forceUpdate: Boolean
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.onDialogClick(remoteVersionCode, remoteVersionName, apkPath, expectedSha256, forceUpdate, dialog, which)
    }
}
