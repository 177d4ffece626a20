/*
 * Tied to one download into localApk, it passes the finished task snapshot to
 * MainActivity.onDownloadSuccess along with that file, the expected SHA-256 string and the remote
 * version code.
 */
package com.prilario.market

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.FileDownloadTask

import java.io.File

internal class MainActivitySuccessHandler(
    private val activity: MainActivity,
    private val localApk: File,
    private val expectedSha256: String,
    private val remoteVersionCode: Long
) : OnSuccessListener<FileDownloadTask.TaskSnapshot> {

    override fun onSuccess(snapshot: FileDownloadTask.TaskSnapshot) {
        activity.onDownloadSuccess(localApk, expectedSha256, remoteVersionCode, snapshot)
    }
}
