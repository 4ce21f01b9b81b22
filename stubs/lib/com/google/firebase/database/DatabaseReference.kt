// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-memory tree
// of FirebaseDatabase that can be written.
package com.google.firebase.database

class DatabaseReference internal constructor(
    database: FirebaseDatabase,
    path: List<String>
) : Query(database, path, null) {

    val root: DatabaseReference
        get() = DatabaseReference(database, emptyList())

    /**
     * Keys go unchecked here; Firebase rejects '.', '#', '$', '[' and ']'.
     */
    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    /** A new child whose key sorts after those of all earlier pushes. */
    fun push(): DatabaseReference = child(database.newPushKey())

    fun setValue(value: Any?, listener: CompletionListener?) {
        database.write(path, value, listener)
    }

    fun interface CompletionListener {
        fun onComplete(error: DatabaseError?, ref: DatabaseReference)
    }
}
