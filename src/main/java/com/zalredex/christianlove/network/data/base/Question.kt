/*
 * Describes a posted question with its author, category, photos and thumbnails; the answer date,
 * title and body are nullable, while the answer photo lists are not.
 */
package com.zalredex.christianlove.network.data.base

import java.util.Date

data class Question(
	val id: Int,
	val createdAt: Date,
	val updatedAt: Date,
	val category: String,
	val title: String,
	val body: String,
	val user: User,
	val photos: List<String>,
	val photoThumbs: List<String>,
	val answeredAt: Date?,
	val answerTitle: String?,
	val answerBody: String?,
	val answerPhotos: List<String>,
	val answerPhotoThumbs: List<String>
)
