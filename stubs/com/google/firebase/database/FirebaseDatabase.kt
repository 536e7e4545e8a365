// Stand-in for Firebase Realtime Database (not served here): one in-process tree of values shared by every
// reference. Value listeners get the current data at once and again after every change on their path, on
// the main thread; single-value listeners once. Children come in Firebase's key order.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

class FirebaseDatabase private constructor() {
    val reference get() = DatabaseReference(emptyList())

    companion object {
        private val instance = FirebaseDatabase()
        internal val tree = HashMap<String, Any?>()
        internal val listeners = ArrayList<Pair<List<String>, ValueEventListener>>()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseError(val message: String)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot?)

    fun onCancelled(error: DatabaseError?)
}

class DatabaseReference internal constructor(private val path: List<String>) {

    fun child(pathString: String) = DatabaseReference(path + pathString.split('/').filter { it.isNotEmpty() })

    @Suppress("UNCHECKED_CAST")
    fun setValue(value: Any?) {
        var node: MutableMap<String, Any?> = FirebaseDatabase.tree
        for (key in path.dropLast(1)) {
            val next = node[key] as? MutableMap<String, Any?> ?: HashMap()
            node[key] = next
            node = next
        }
        if (path.isEmpty()) {
            node.clear()
            (value as? Map<String, Any?>)?.let { node.putAll(it) }
        } else if (value == null) {
            node.remove(path.last())
        } else {
            node[path.last()] = value
        }
        FirebaseDatabase.listeners.filter { (at, _) -> at.take(path.size) == path || path.take(at.size) == at }
                .forEach { (at, listener) -> deliver(at, listener) }
    }

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        FirebaseDatabase.listeners.add(path to listener)
        deliver(path, listener)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = deliver(path, listener)

    private fun deliver(at: List<String>, listener: ValueEventListener) {
        Handler(Looper.getMainLooper()).post {
            var value: Any? = FirebaseDatabase.tree
            for (key in at) value = (value as? Map<*, *>)?.get(key)
            listener.onDataChange(DataSnapshot(at.lastOrNull(), value))
        }
    }
}

class DataSnapshot internal constructor(val key: String?, val value: Any?) {

    fun exists() = value != null

    fun child(path: String) = DataSnapshot(path, (value as? Map<*, *>)?.get(path))

    /** Keys that are integers first, in numeric order, then the rest by text. */
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.keys?.map { it.toString() }
                ?.sortedWith(compareBy<String>({ it.toIntOrNull() == null }, { it.toIntOrNull() }, { it }))
                ?.map { child(it) } ?: emptyList()
}
