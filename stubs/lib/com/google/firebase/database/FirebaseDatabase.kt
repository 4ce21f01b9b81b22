// Stand-in for Firebase Realtime Database: one in-memory tree in this process, with no server and
// no disk. A written object is kept as a map of its fields, and listeners are called on the main
// looper, as Firebase calls them.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

class FirebaseDatabase private constructor() {

    /** Each node maps a child name to a leaf value (String, Number, Boolean) or to another node. */
    private val root = LinkedHashMap<String, Any?>()
    private val registrations = mutableListOf<Pair<Query, ChildEventListener>>()
    private var lastPushTime = 0L
    private var pushCount = 0L

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    /** A new listener first gets the children already there, in the query's order. */
    internal fun addListener(query: Query, listener: ChildEventListener) {
        val existing = synchronized(this) {
            registrations.add(query to listener)
            sortedChildren(query)
        }
        onMain {
            existing.forEachIndexed { i, child -> listener.onChildAdded(child, existing.getOrNull(i - 1)?.key) }
        }
    }

    internal fun removeListener(listener: ChildEventListener) = synchronized(this) {
        registrations.removeAll { it.second == listener }
    }

    /** Stores the value and tells every listener on an ancestor which of its children changed. */
    internal fun write(path: List<String>, value: Any?, done: DatabaseReference.CompletionListener?) {
        // Writing the root throws in this stub; Firebase allows replacing it.
        require(path.isNotEmpty()) { "The root cannot be replaced" }
        val data = toData(value)
        val events = mutableListOf<() -> Unit>()
        synchronized(this) {
            val watching = registrations.filter { (query, _) ->
                query.path.size < path.size && path.subList(0, query.path.size) == query.path
            }
            val before = watching.map { (query, _) -> read(path.subList(0, query.path.size + 1)) }

            var node = root
            for (name in path.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                node = node[name] as? LinkedHashMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { node[name] = it }
            }
            if (data == null) node.remove(path.last()) else node[path.last()] = data

            watching.forEachIndexed { i, (query, listener) ->
                val name = path[query.path.size]
                val children = sortedChildren(query)
                val at = children.indexOfFirst { it.key == name }
                val previous = children.getOrNull(at - 1)?.key
                // This stub never calls onChildMoved, which Firebase calls when a change moves a
                // child in the query's order.
                when {
                    at < 0 -> if (before[i] != null) events += { listener.onChildRemoved(DataSnapshot(name, before[i])) }
                    before[i] == null -> events += { listener.onChildAdded(children[at], previous) }
                    else -> events += { listener.onChildChanged(children[at], previous) }
                }
            }
        }
        val ref = DatabaseReference(this, path)
        onMain {
            events.forEach { it() }
            done?.onComplete(null, ref)
        }
    }

    /** A key that no other push of this process has, and that sorts after every earlier one. */
    internal fun newPushKey(): String = synchronized(this) {
        // Firebase fills the last 12 characters with random ones; here a process-wide counter
        // does.
        lastPushTime = maxOf(lastPushTime, System.currentTimeMillis())
        encode(lastPushTime, 8) + encode(pushCount++, 12)
    }

    private fun encode(number: Long, length: Int): String {
        val chars = CharArray(length)
        var rest = number
        for (i in length - 1 downTo 0) {
            chars[i] = PUSH_CHARS[(rest % 64).toInt()]
            rest /= 64
        }
        return String(chars)
    }

    private fun read(path: List<String>): Any? {
        var value: Any? = root
        for (name in path) value = (value as? Map<*, *>)?.get(name)
        return value
    }

    private fun sortedChildren(query: Query): List<DataSnapshot> {
        val children = read(query.path) as? Map<*, *> ?: return emptyList()
        return children.map { (name, value) -> DataSnapshot(name as String, copy(value)) }
            .sortedWith { a, b ->
                val byChild = query.orderKey?.let { key ->
                    compareData((a.data as? Map<*, *>)?.get(key), (b.data as? Map<*, *>)?.get(key))
                } ?: 0
                if (byChild != 0) byChild else a.key!!.compareTo(b.key!!)
            }
    }

    /** Firebase's order of values: missing first, then booleans, numbers, strings, and nodes last. */
    private fun compareData(a: Any?, b: Any?): Int {
        val byKind = kind(a) - kind(b)
        if (byKind != 0) return byKind
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> a.toDouble().compareTo((b as Number).toDouble())
            is String -> a.compareTo(b as String)
            else -> 0
        }
    }

    private fun kind(value: Any?) = when (value) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is String -> 3
        else -> 4
    }

    /** Plain values are kept as given; maps and objects become nodes, leaving out null fields. */
    private fun toData(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Number -> value
        is Map<*, *> -> LinkedHashMap<String, Any?>().also { node ->
            value.forEach { (name, child) -> toData(child)?.let { node[name.toString()] = it } }
        }
        else -> LinkedHashMap<String, Any?>().also { node ->
            fieldsOf(value.javaClass).forEach { field -> toData(field.get(value))?.let { node[field.name] = it } }
        }
    }

    /** Snapshots get their own copy, so later writes do not change what a listener was given. */
    private fun copy(value: Any?): Any? =
        if (value is Map<*, *>) value.entries.associateTo(LinkedHashMap<String, Any?>()) { (name, child) -> name as String to copy(child) }
        else value

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}
