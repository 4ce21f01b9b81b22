package com.zalredex.christianlove.network.data.base

/**
 * One chat message as stored under message/<chatKey> in the chat database. Every field has a
 * default so the database can build it empty and fill it.
 */
data class Message(
    var userId: Int = 0,
    var timeStamp: Long = 0,
    var sender: String = "",
    var body: String = "",
    var photo: String = ""
)
