package com.zalredex.christianlove.network.data

import com.zalredex.christianlove.network.data.base.User

/**
 * One page of earlier lounge members; next is the cursor for the following page.
 */
data class OldLounge(
    val next: Int,
    val items: List<User>
)
