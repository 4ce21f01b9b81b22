/*
 * Records one payment entry: its cost, the diamond balance after it, a target id and the owning
 * user id.
 */
package com.zalredex.christianlove.network.data.base

import java.util.Date

data class PaymentLog(
    val id: Long,
    val type: String?,
    val cost: Int,
    val diamondsAfter: Int,
    val targetId: Long,
    val data: String?,
    val createdAt: Date?,
    val updatedAt: Date?,
    val userId: Long,
)
