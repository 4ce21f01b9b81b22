package com.zalredex.christianlove.network.data.base

/**
 * A server error body: name is the error kind (e.g. "Forbidden", "Conflict"), data the message
 * shown to the user.
 */
data class Error(
    val name: String,
    val data: String
)
