/*
 * A single phone number wrapped as a data object.
 */
package com.zalredex.christianlove.network.data.base

data class Contact(
    val phone: String
)
