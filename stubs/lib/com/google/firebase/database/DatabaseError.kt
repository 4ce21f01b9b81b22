// Stand-in for Firebase Realtime Database's DatabaseError. The in-memory tree never fails a write
// or a listener, so nothing in the stand-in makes one; it exists for the callbacks' signatures.
package com.google.firebase.database

class DatabaseError(val code: Int, val message: String)
