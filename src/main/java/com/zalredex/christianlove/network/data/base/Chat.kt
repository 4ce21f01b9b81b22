package com.zalredex.christianlove.network.data.base

/**
 * A one-to-one chat between two members. chatKey is set once the invite is accepted and names the
 * message list in the chat database.
 */
data class Chat(
    val sender: User,
    val receiver: User,
    val chatKey: String?,
    val expired: Boolean?
)
