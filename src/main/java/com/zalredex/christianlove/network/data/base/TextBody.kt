/*
 * Wraps a single body string in one immutable data object.
 */
package com.zalredex.christianlove.network.data.base

data class TextBody(
        val body: String
)
