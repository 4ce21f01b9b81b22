// Stand-in for Firebase Realtime Database's Query: a path in the in-memory tree of
// FirebaseDatabase, with the child key its children are ordered by.
package com.google.firebase.database

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    internal val orderKey: String?
) {

    val ref: DatabaseReference
        get() = DatabaseReference(database, path)

    fun orderByChild(path: String): Query = Query(database, this.path, path)

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        database.addListener(this, listener)
        return listener
    }

    fun removeEventListener(listener: ChildEventListener) {
        // Drops the listener from every query, unlike Firebase, which removes it from this one
        // only.
        database.removeListener(listener)
    }
}
