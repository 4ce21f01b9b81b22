// Stand-in for Google Play Billing's BillingClient (5.x names): a store that answers unpaid. It
// connects, has nothing for sale and every purchase flow ends cancelled, unless a test's own code
// has put products or a purchase in BillingTestStore. Callbacks come on the main looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesListener: PurchasesUpdatedListener) {

    var isReady = false
        private set

    /**
     * Setup always succeeds on the next main-looper turn and never disconnects; Play Billing can
     * fail setup or call onBillingServiceDisconnected.
     */
    fun startConnection(listener: BillingClientStateListener) {
        onMain {
            isReady = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val asked = params.productList.map { it.productId }
        val found = BillingTestStore.products.filter { it.productId in asked }.toMutableList()
        onMain { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), found) }
    }

    /** Opens no sheet: the buyer leaves without paying, unless a test queued a purchase of this product. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val product = params.productDetailsParamsList.first().productDetails.productId
        val purchase = BillingTestStore.nextPurchase?.takeIf { product in it.products }
        if (purchase != null) {
            BillingTestStore.nextPurchase = null
            owned += purchase.purchaseToken
            onMain { purchasesListener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase)) }
        } else {
            onMain {
                purchasesListener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "No payment was made"), null)
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    /** Only a purchase this stand-in handed out, and not consumed yet, is owned. */
    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val code = if (owned.remove(params.purchaseToken)) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        onMain { listener.onConsumeResponse(BillingResult(code), params.purchaseToken) }
    }

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        /**
         * Does nothing, and build() does not check it; the 5.x builder throws if it was never
         * called.
         */
        fun enablePendingPurchases(): Builder = this

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun build(): BillingClient =
            BillingClient(requireNotNull(listener) { "A PurchasesUpdatedListener is required" })
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    companion object {
        /** Purchase tokens handed out and not consumed yet, across all clients. */
        private val owned = mutableSetOf<String>()

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}
