/*
 * Holds one notification record: an id, creation and update times, and a Data payload whose type,
 * title and message describe it. The payload also links to a related user, group, post, meeting,
 * question and chat, and only photoThumb may be null.
 */
package com.zalredex.christianlove.network.data.base

import java.util.Date

data class Notifications(
    val id: Int,
    val createdAt: Date,
    val updatedAt: Date,
    val data: Data,
) {
    /**
     * The chat field is typed with the full package name so it refers to the package-level Chat
     * rather than the nested Chat declared below, which would otherwise shadow it.
     */
    data class Data(
        val type: String,
        val title: String,
        val message: String,
        val photoThumb: String?,
        val user: User,
        val group: Group,
        val post: Post,
        val meeting: Meeting,
        val question: Question,
        val chat: com.zalredex.christianlove.network.data.base.Chat
    ) {
        data class User(
            val id: Int,
            val nickname: String,
            val photo: String,
        )

        data class Group(
            val id: Int,
            val name: String,
        )

        data class Post(
            val id: Int,
            val title: String,
        )

        data class Meeting(
            val id: Int,
            val title: String,
        )

        data class Question(
            val id: Int,
            val title: String,
        )

        data class Chat(
            val id: Int,
            val nickname: String,
            val message: String,
            val title: String,
            val groupId: Int,
            val groupName: String,
        )
    }
}
