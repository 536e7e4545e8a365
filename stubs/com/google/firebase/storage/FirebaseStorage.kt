// Stand-in for Firebase Storage (not served here): putBytes keeps the bytes in a file under the temporary
// folder; success hands a snapshot whose downloadUrl is that file's Uri, failure the write's exception,
// each to its listener on the main thread.
package com.google.firebase.storage

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException

class FirebaseStorage private constructor() {
    val reference get() = StorageReference(File(System.getProperty("java.io.tmpdir"), "firebase-storage"))

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance() = instance
    }
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}

class StorageReference internal constructor(private val file: File) {

    fun child(path: String) = StorageReference(File(file, path))

    /**
     * Writes at once on the calling thread, whereas the real putBytes uploads in the background
     * and gives a remote download URL rather than a file Uri.
     */
    fun putBytes(bytes: ByteArray) = try {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        UploadTask(UploadTask.TaskSnapshot(Uri.fromFile(file)), null)
    } catch (e: IOException) {
        UploadTask(null, e)
    }
}

class UploadTask internal constructor(private val snapshot: TaskSnapshot?, private val failure: Exception?) {

    class TaskSnapshot(val downloadUrl: Uri)

    fun addOnSuccessListener(listener: OnSuccessListener<TaskSnapshot>) =
            apply { snapshot?.let { Handler(Looper.getMainLooper()).post { listener.onSuccess(it) } } }

    fun addOnFailureListener(listener: OnFailureListener) =
            apply { failure?.let { Handler(Looper.getMainLooper()).post { listener.onFailure(it) } } }
}
