package com.prilario.market

import com.google.firebase.storage.FileDownloadTask

import java.io.File

/**
 * Forwards a finished file download, with the target file and its captured values, to
 * MainActivity.
 */
internal class MainActivitySuccessHandler(
    private val activity: MainActivity,
    private val file: File,
    private val first: String,
    private val second: Long
) : Function1<FileDownloadTask.TaskSnapshot, Any?> {

    override fun invoke(p1: FileDownloadTask.TaskSnapshot): Any? {
        return activity.onDownloadSuccess(file, first, second, p1)
    }
}
