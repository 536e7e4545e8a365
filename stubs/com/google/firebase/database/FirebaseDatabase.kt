// Stand-in for Firebase Realtime Database (not served here): one in-process tree of values shared by every
// reference. Value listeners get the current data at once and again after every change on their path, on
// the main thread, until removed; single-value listeners once. Children come in Firebase's key order; push()
// makes keys that sort by time.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

class FirebaseDatabase private constructor() {
    val reference get() = DatabaseReference(emptyList())

    companion object {
        private val instance = FirebaseDatabase()
        internal val tree = HashMap<String, Any?>()
        internal val listeners = ArrayList<Pair<List<String>, ValueEventListener>>()
        internal var pushes = 0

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

    /** A child under a new key of the time and a counter, so later keys sort after earlier ones. */
    fun push() = child(String.format(java.util.Locale.ROOT, "-%013d%06d", System.currentTimeMillis(), FirebaseDatabase.pushes++))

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
            // Leaves empty parent maps behind, and those still count as existing; real Firebase
            // keeps no empty nodes.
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

    fun removeEventListener(listener: ValueEventListener) {
        FirebaseDatabase.listeners.remove(path to listener)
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

    /**
     * Takes path as a single key, whereas the real DataSnapshot.child walks slash-separated paths.
     */
    fun child(path: String) = DataSnapshot(path, (value as? Map<*, *>)?.get(path))

    /** Keys that are integers first, in numeric order, then the rest by text. */
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.keys?.map { it.toString() }
                ?.sortedWith(compareBy<String>({ it.toIntOrNull() == null }, { it.toIntOrNull() }, { it }))
                ?.map { child(it) } ?: emptyList()
}
