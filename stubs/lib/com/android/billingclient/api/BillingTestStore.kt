// Test hook of the Google Play Billing stand-in: the only way to give the store products or a
// purchase. Only a test's own code sets it; the app and its start paths never do.
package com.android.billingclient.api

object BillingTestStore {
    /** What queryProductDetailsAsync finds, by product id. Empty: nothing is for sale. */
    val products = mutableListOf<ProductDetails>()

    /** Delivered by the next launchBillingFlow of one of its products, then cleared. */
    var nextPurchase: Purchase? = null
}
