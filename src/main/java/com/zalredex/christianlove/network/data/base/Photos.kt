/*
 * Wraps a list of photo strings in one immutable data object.
 */
package com.zalredex.christianlove.network.data.base

data class Photos(
        val photos: List<String>
)
