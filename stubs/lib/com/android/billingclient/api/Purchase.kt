// Stand-in for Google Play Billing's Purchase: the purchase JSON and its signature; the other
// members are read from that JSON. Only these two fields are kept, so Gson stores and restores it.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * Unlike Play Billing's constructor, this one never parses or rejects bad JSON.
 */
class Purchase(val originalJson: String, val signature: String) {

    val purchaseToken: String
        get() = JSONObject(originalJson).optString("purchaseToken")

    val orderId: String?
        get() = JSONObject(originalJson).optString("orderId").ifEmpty { null }

    val developerPayload: String
        get() = JSONObject(originalJson).optString("developerPayload")

    val products: List<String>
        get() = listOf(JSONObject(originalJson).optString("productId"))

    override fun equals(other: Any?): Boolean =
        other is Purchase && other.originalJson == originalJson && other.signature == signature

    override fun hashCode(): Int = originalJson.hashCode()

    override fun toString(): String = "Purchase. Json: $originalJson"
}
