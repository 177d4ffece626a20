package com.prilario.market

import com.google.firebase.storage.FileDownloadTask

import java.io.File

/**
 * Forwards a finished file download, with the target file and its captured values, to
 * MainActivity.
 */
internal class MainActivitySuccessHandler(
    private val activity: MainActivity,
    private val localApk: File,
    private val expectedSha256: String,
    private val remoteVersionCode: Long
) : Function1<FileDownloadTask.TaskSnapshot, Any?> {

    override fun invoke(snapshot: FileDownloadTask.TaskSnapshot): Any? {
        return activity.onDownloadSuccess(localApk, expectedSha256, remoteVersionCode, snapshot)
    }
}
