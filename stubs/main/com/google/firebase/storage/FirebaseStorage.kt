// Stand-in for Firebase Storage (com.google.firebase:firebase-storage, served by no registry here),
// with only the members that MainActivity calls. The bucket is a folder on this machine, named by
// the system property "firebase.storage.dir"; child() paths are files under it. getFile() copies
// the object on a background thread, chunk by chunk, and hands progress, success and failure to
// play-services-tasks, whose listeners run on the main thread as the SDK's do.
package com.google.firebase.storage

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * The download path runs from getInstance() over a local folder, through child() and getFile(), to
 * a FileDownloadTask thread whose progress, result and failure reach listeners on the main thread
 * through StorageTask.
 */
class FirebaseStorage private constructor(private val bucket: File) {

    val reference: StorageReference
        get() = StorageReference(bucket)

    companion object {
        const val BUCKET_DIR_PROPERTY = "firebase.storage.dir"

        @JvmStatic
        fun getInstance() = FirebaseStorage(File(System.getProperty(BUCKET_DIR_PROPERTY, "storage")))
    }
}

class StorageReference internal constructor(private val file: File) {

    fun child(pathString: String) = StorageReference(File(file, pathString))

    fun getFile(destinationFile: File) = FileDownloadTask(file, destinationFile).also { it.start() }
}

fun interface OnProgressListener<ProgressT> {
    fun onProgress(snapshot: ProgressT)
}

abstract class StorageTask<ResultT> {

    protected val completion = TaskCompletionSource<ResultT>()
    private val progressListeners = CopyOnWriteArrayList<OnProgressListener<in ResultT>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    var isCanceled = false
        private set

    fun addOnProgressListener(listener: OnProgressListener<in ResultT>): StorageTask<ResultT> {
        progressListeners.add(listener)
        return this
    }

    fun addOnSuccessListener(listener: OnSuccessListener<in ResultT>): StorageTask<ResultT> {
        completion.task.addOnSuccessListener(listener)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): StorageTask<ResultT> {
        completion.task.addOnFailureListener(listener)
        return this
    }

    fun addOnCompleteListener(listener: OnCompleteListener<ResultT>): StorageTask<ResultT> {
        completion.task.addOnCompleteListener(listener)
        return this
    }

    /**
     * Only sets a flag that the copy loop reads before each chunk, and isCanceled turns true even
     * after the task has completed, unlike the SDK.
     */
    fun cancel(): Boolean {
        isCanceled = true
        return !completion.task.isComplete
    }

    protected fun reportProgress(snapshot: ResultT) {
        mainHandler.post { progressListeners.forEach { it.onProgress(snapshot) } }
    }
}

class FileDownloadTask internal constructor(
    private val source: File,
    private val destination: File
) : StorageTask<FileDownloadTask.TaskSnapshot>() {

    class TaskSnapshot internal constructor(val totalByteCount: Long, val bytesTransferred: Long)

    internal fun start() = thread(name = "FileDownloadTask") {
        try {
            if (!source.isFile) throw FileNotFoundException("Object does not exist at location: $source")
            val total = source.length()
            var transferred = 0L
            source.inputStream().use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(CHUNK_SIZE)
                    while (true) {
                        if (isCanceled) throw IOException("The operation was cancelled.")
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        transferred += read
                        reportProgress(TaskSnapshot(total, transferred))
                    }
                }
            }
            completion.setResult(TaskSnapshot(total, transferred))
        } catch (e: Exception) {
            // Failures carry the plain FileNotFoundException or IOException, where the SDK gives a
            // StorageException.
            completion.setException(e)
        }
    }

    private companion object {
        const val CHUNK_SIZE = 256 * 1024
    }
}
