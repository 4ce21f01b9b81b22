// Stand-in for Google Play Billing's ProductDetails: one product of the store. A test makes them
// for BillingTestStore.products.
package com.android.billingclient.api

class ProductDetails(
    val productId: String,
    val title: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?
) {
    class OneTimePurchaseOfferDetails(val priceAmountMicros: Long)
}
