/*
 * Holds one notice with its dates, text fields and photo lists.
 */
package com.zalredex.christianlove.network.data.base

import java.util.Date

/**
 * Only id is read-only; every other field can change after construction.
 */
data class Notice(
    val id: Int,
    var createdAt: Date,
    var updatedAt: Date,
    var category: String,
    var title: String,
    var body: String,
    var photos: List<String>,
    var photoThumbs: List<String>
)
