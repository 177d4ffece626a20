// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, served by no registry
// here), with only the members that MyFirebaseMessagingService calls. Documents are JSON files
// <collection>/<id>.json under the folder named by the system property "firebase.firestore.dir";
// update() runs on a background thread and its listeners on the main thread, as the SDK's do.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.Executor
import kotlin.concurrent.thread
import org.json.JSONObject

class FirebaseFirestore private constructor(private val root: File) {

    fun collection(collectionPath: String) = CollectionReference(File(root, collectionPath))

    companion object {
        const val DATABASE_DIR_PROPERTY = "firebase.firestore.dir"

        @JvmStatic
        fun getInstance() = FirebaseFirestore(File(System.getProperty(DATABASE_DIR_PROPERTY, "firestore")))
    }
}

class CollectionReference internal constructor(private val folder: File) {

    fun document(documentPath: String) = DocumentReference(File(folder, "$documentPath.json"))
}

class DocumentReference internal constructor(private val file: File) {

    // Like the SDK's update(): sets one field of an existing document and fails when it is missing
    fun update(field: String, value: Any): Task<Void?> = Tasks.call(background) {
        if (!file.isFile) throw FileNotFoundException("NOT_FOUND: No document to update: $file")
        val document = JSONObject(file.readText())
        document.put(field, value)
        file.writeText(document.toString())
        null
    }

    private companion object {
        val background = Executor { command -> thread { command.run() } }
    }
}
