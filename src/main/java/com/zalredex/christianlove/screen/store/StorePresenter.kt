/*
 * Runs an in-app store screen. It connects to the Play Billing client, loads the one-time product
 * catalogue sorted by price into five category lists, and hands those lists to the view for
 * display and selection. A purchase finished in the billing flow is consumed, then reported to the
 * backend with its original JSON and signature, and the profile is then reloaded into UserData. A
 * purchase that cannot be consumed because the client is not ready is kept as JSON under the
 * "failConsume" preference, and the client is rebuilt. start must run first, because it wires the
 * view's button streams and creates the billing client that the other billing methods use.
 */
package com.zalredex.christianlove.screen.store

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.edit
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.zalredex.christianlove.R
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.screen.store.adapter.StorePayAdapter
import com.zalredex.christianlove.utils.ACCEPT_INAPP
import com.zalredex.christianlove.utils.AGAIN_INAPP
import com.zalredex.christianlove.utils.CHARM_INAPP
import com.zalredex.christianlove.utils.CONTACT_INAPP
import com.zalredex.christianlove.utils.TALK_INAPP
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.e
import com.zalredex.christianlove.utils.getError
import com.zalredex.christianlove.utils.sharedPreferences
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Presenter whose shared state is the five category lists: getProductList fills them, payItemClick
 * rewrites their selection flags in place, and the tab and submit button handlers read them.
 */
class StorePresenter(
    internal val view: StoreFragment
) : StoreContract.Presenter {

    /**
     * Assigned only in initBillingClient, so consumeProduct, getProductList and chargeBillingFlow
     * must not run before it, or lateinit access throws.
     */
    private lateinit var billingClient: BillingClient
    /**
     * One retry counter shared by every consumeProduct call. Starting from 0, the tenth failed
     * result raises it to 10 and still retries. The eleventh raises it to 11, which passes the
     * limit, so it resets to 0 and the error dialog shows.
     */
    internal var consumErrorCnt = 0

    /**
     * Each category list holds Items in ascending price order, and the Item flag marks the
     * selected entry, which is first the cheapest.
     */
    private val charmProduct = mutableListOf<StorePayAdapter.Item>()
    private val talkProduct = mutableListOf<StorePayAdapter.Item>()
    private val againProduct = mutableListOf<StorePayAdapter.Item>()
    private val phoneProduct = mutableListOf<StorePayAdapter.Item>()
    private val acceptProduct = mutableListOf<StorePayAdapter.Item>()


    /**
     * Builds the client with its purchase listener and connects it. consumeProduct calls this
     * again when the client is not ready, which replaces the field with a new client. The
     * context!! throws if the fragment has no context.
     */
    override fun initBillingClient() {
        billingClient = BillingClient.newBuilder(view.context!!)
            .enablePendingPurchases()
            .setListener { billingResult, purchases ->
                when (billingResult.responseCode) {
                    // Each purchase reported with OK goes straight to consumption, and a null
                    // purchase list does nothing.
                    BillingClient.BillingResponseCode.OK -> {
                        purchases?.forEach { purchase ->
                            consumeProduct(purchase)
                        }
                    }

                    // A user cancel is ignored silently, while any other code shows the billing
                    // error toast with that code.
                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                    }

                    else -> view.showToast(
                        R.string.str_billing_error,
                        billingResult.responseCode
                    )
                }
            }
            .build()

        // Products are queried only after setup reports OK, because queryProductDetailsAsync needs
        // a connected client.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    getProductList()
                    view.context?.let { context ->
                        val failConsumes = sharedPreferences(context).getString("failConsume", "")
                        if (failConsumes.isNullOrEmpty().not()) {
                            (Gson().fromJson(failConsumes, object : TypeToken<List<Purchase>>() {}.type) as List<Purchase>?)
                                ?.toMutableList()
                                ?.forEach { }
                        }
                    }
                } else {
                    // A failed setup is shown to the user and recorded in Crashlytics with the
                    // response code in the message.
                    view.showToast(R.string.str_billing_error, billingResult.responseCode)
                    FirebaseCrashlytics.getInstance()
                        .recordException(Throwable("onBillingSetupFinished ${billingResult.responseCode}"))
                }
            }

            override fun onBillingServiceDisconnected() {
                // Only logs. Nothing reconnects here; a new client is built only when
                // consumeProduct next finds the client not ready.
                e("onBillingServiceDisconnected")
            }
        })
    }

    /**
     * Consumes a one-time purchase so it can be bought again, then credits it through paymentItem.
     * Retries are recursive: each result other than OK waits one second and calls this method
     * again with the same purchase, until consumErrorCnt passes 10.
     */
    override fun consumeProduct(purchase: Purchase) {
        Log.d("TAG", "consumeProduct() called with: purchase = $purchase")
        // With no context, the purchase is neither consumed nor stored.
        view.context?.let { context ->
            val consumeParams =
                ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()

            // Purchases whose consumption has not completed are kept under "failConsume"
            val failConsumes = sharedPreferences(context).getString("failConsume", "")
            // Reads the purchases stored as not yet consumed. When nothing usable is stored, the
            // elvis fallback gives an empty mutable list.
            var failConsumesArray =
                (Gson().fromJson(failConsumes, object : TypeToken<List<Purchase>>() {}.type) as List<Purchase>?)?.toMutableList()
                    ?: mutableListOf()

            // The position is taken once, before consuming, and relies on Purchase.equals. It is
            // -1 when the purchase was never stored.
            val index = failConsumesArray.indexOf(purchase)

            // When the client is not ready, the purchase is added once (no duplicates), saved, and
            // a fresh client is built instead of consuming now.
            if (billingClient.isReady.not()) {
                if (!failConsumesArray.contains(purchase)) {
                    // Adding only when absent keeps at most one stored entry per purchase, even if
                    // this branch runs many times.
                    failConsumesArray.add(purchase)
                }

                sharedPreferences(context).edit {
                    putString("failConsume", Gson().toJson(failConsumesArray.toList()))
                }
                initBillingClient()
            } else {
                // The callback runs later, and it edits and saves the list read above.
                billingClient.consumeAsync(consumeParams) { billingResult, _ ->
                    val param = JSONObject()
                    param.put("orderId", purchase.orderId)
                    param.put("purchaseToken", purchase.purchaseToken)
                    param.put("developerPayload", purchase.developerPayload)


                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            // Drops the stored entry only if this purchase had been stored as not
                            // consumed.
                            if (index > -1) {
                                failConsumesArray.removeAt(index)
                            }

                            // The purchase is credited on the backend only after a successful
                            // consume.
                            paymentItem(purchase)
                        }

                        BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
                        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                            // Waits one second before each retry, then counts the attempt against
                            // the shared limit.
                            Thread.sleep(1000)
                            consumErrorCnt++

                            if (consumErrorCnt > 10) {
                                // When the limit is passed, any stored entry is removed, the
                                // counter resets, and the default error dialog shows instead of
                                // another retry.
                                if (index > -1) {
                                    failConsumesArray.removeAt(index)
                                }
                                consumErrorCnt = 0
                                view.errorApiDialog(context.getString(R.string.str_default_error))
                            } else {
                                consumeProduct(purchase)
                            }
                        }

                        else -> {
                            // Any other code follows the same one-second wait and the same limit
                            // of 10 retries before the counter resets and the error dialog shows.
                            Thread.sleep(1000)
                            consumErrorCnt++

                            if (consumErrorCnt > 10) {
                                if (index < -1) {
                                    failConsumesArray.add(purchase)
                                }
                                consumErrorCnt = 0
                                view.errorApiDialog(context.getString(R.string.str_default_error))
                            } else {
                                consumeProduct(purchase)
                            }
                        }
                    }

                    // Saves after every callback, retry branches included, so the stored JSON
                    // reflects any removal made above.
                    sharedPreferences(context).edit {
                        putString("failConsume", Gson().toJson(failConsumesArray.toList()))
                    }
                }
            }
        }
    }

    /**
     * Refreshes UserData.member from the backend and then signals success to the view. Errors are
     * only printed.
     */
    override fun getMyProfile() {
        christianloveApi.getMyProfile().autoDisposable(view.scopeProvider)
            .subscribe({
                UserData.member = it
                view.success()
            }, { it.printStackTrace() })
    }

    /**
     * Reports a consumed purchase to the backend. The work is posted to the main looper, so the
     * request and the view calls start on the main thread whatever thread the consume callback
     * used.
     */
    internal fun paymentItem(purchase: Purchase) {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            val param = hashMapOf<String, String>()
            // Only the first product of the purchase is sent and parsed.
            param["id"] = purchase.products[0]
            param["provider"] = "google"
            param["data"] = purchase.originalJson
            param["signature"] = purchase.signature

            // The product ID is read as mode_product: for example, "3_charm_talent" gives product
            // "charm" and mode 3. A first segment that is not a number throws
            // NumberFormatException, and an ID with no underscore throws
            // IndexOutOfBoundsException.
            val product = purchase.products[0].split("_")[1]
            val mode = purchase.products[0].split("_")[0].toInt()
            val isCharm = product.contains("charm")

            // On success, charm purchases also call getLoungMoreGirlList before the profile
            // refresh. HTTP errors show the server's message.
            christianloveApi.paymentItem(param).autoDisposable(view.scopeProvider)
                .subscribe({
                    if (isCharm) {
                        getLoungMoreGirlList(product, mode)
                    }
                    getMyProfile()
                }, {
                    if (it is HttpException) {
                        view.errorApiDialog(it.getError().data)
                    }

                    it.printStackTrace()
                })
        }
    }

    /**
     * Asks the backend whether this charm product may be bought, using the same mode_product split
     * of the ID, and launches the billing flow only on success.
     */
    override fun checkMoreCard(skuDetails: ProductDetails) {
        christianloveApi.checkMoreCard(
            skuDetails.productId.split("_")[1],
            skuDetails.productId.split("_")[0].toInt()
        ).autoDisposable(view.scopeProvider).subscribe({
            chargeBillingFlow(skuDetails)
        }, {
            if (it is HttpException) {
                // A Conflict error shows a fixed notice, while other HTTP errors show the server's
                // own text. Non-HTTP errors are only printed.
                if (it.getError().name == "Conflict") {
                    view.errorApiDialog("현재 매력카드 구매자분들이 많아 일시적으로 구매를 막아 놓았습니다. 문의사항에 게시글 남겨주시면 자세한 답변 드리겠습니다.")
                } else {
                    view.errorApiDialog(it.getError().data)
                }
            }
            it.printStackTrace()
        })
    }



    /**
     * Called after a charm payment is recorded, and sets UserData.isCharm when the request
     * succeeds.
     */
    override fun getLoungMoreGirlList(product: String, mode: Int) {
        christianloveApi.getLoungMoreGirlList(product, mode).autoDisposable(view.scopeProvider)
            .subscribe({
                UserData.isCharm = true
            }, {
                if (it is HttpException) {
                    view.errorApiDialog(it.getError().data)
                }

                it.printStackTrace()
            })
    }

    /**
     * Asks for every ID in the five constant lists as INAPP products in one request.
     */
    override fun getProductList() {
        val skuList: MutableList<String> = mutableListOf()
        skuList.addAll(TALK_INAPP)
        skuList.addAll(ACCEPT_INAPP)
        skuList.addAll(AGAIN_INAPP)
        skuList.addAll(CHARM_INAPP)
        skuList.addAll(CONTACT_INAPP)

        val params = QueryProductDetailsParams.newBuilder().setProductList(skuList.map { inapp ->
            QueryProductDetailsParams.Product.newBuilder().setProductId(inapp)
                .setProductType(BillingClient.ProductType.INAPP).build()
        })

        billingClient.queryProductDetailsAsync(params.build()) { billingResult, productDetails ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Sorts in ascending order by one-time price in micros. Products without one-time
                // offer details have a null key, which sortBy puts first.
                if (productDetails.size > 1) {
                    productDetails.sortBy { it.oneTimePurchaseOfferDetails?.priceAmountMicros }
                }

                // Routes each product by a substring of its ID, and an ID that matches none is
                // dropped. The first product added to each list, the cheapest after sorting, is
                // marked selected because that list is still empty when it is added.
                productDetails.forEach { skuDetails ->
                    when {
                        skuDetails.productId.contains("talk_talent") -> {
                            talkProduct.add(
                                StorePayAdapter.Item(
                                    skuDetails,
                                    talkProduct.isEmpty()
                                )
                            )
                        }

                        skuDetails.productId.contains("charm_talent") -> {
                            charmProduct.add(
                                StorePayAdapter.Item(
                                    skuDetails,
                                    charmProduct.isEmpty()
                                )
                            )
                        }

                        skuDetails.productId.contains("accept_talent") -> {
                            acceptProduct.add(
                                StorePayAdapter.Item(
                                    skuDetails,
                                    acceptProduct.isEmpty()
                                )
                            )
                        }

                        skuDetails.productId.contains("again_talent") -> {
                            againProduct.add(
                                StorePayAdapter.Item(
                                    skuDetails,
                                    againProduct.isEmpty()
                                )
                            )
                        }

                        skuDetails.productId.contains("contact_talent") -> {
                            phoneProduct.add(
                                StorePayAdapter.Item(
                                    skuDetails,
                                    phoneProduct.isEmpty()
                                )
                            )
                        }
                    }
                }

                // Shows the list that matches the view's defaultType; the when covers all five
                // types.
                view.setPayItems(
                    when (view.defaultType) {
                        StoreContract.View.Type.TALK -> talkProduct
                        StoreContract.View.Type.CHARM -> charmProduct
                        StoreContract.View.Type.ACCEPT -> acceptProduct
                        StoreContract.View.Type.AGAIN -> againProduct
                        StoreContract.View.Type.PHONE -> phoneProduct
                    }, view.defaultType
                )
            } else {
                view.showToast(R.string.str_billing_error, billingResult.responseCode)
            }
        }
    }

    /**
     * Marks the clicked product as the only selected Item in the current tab's list. It rebuilds
     * every Item with the flag true where productDetails equals the clicked product, then passes
     * that list to updatePayItems.
     */
    override fun payItemClick(clickEvent: Observable<ProductDetails>): Disposable {
        return clickEvent.autoDisposable(view.scopeProvider)
            .subscribe { skuDetails ->
                val tmpItemList = mutableListOf<StorePayAdapter.Item>()
                view.updatePayItems(
                    when (view.currentType) {
                        StoreContract.View.Type.TALK -> {
                            talkProduct.forEach { item ->
                                tmpItemList.add(
                                    StorePayAdapter.Item(
                                        item.productDetails,
                                        item.productDetails == skuDetails
                                    )
                                )
                            }
                            // Clearing and refilling keeps the same list instance that the submit
                            // handler later searches for the selected Item.
                            talkProduct.clear()
                            talkProduct.addAll(tmpItemList)
                            talkProduct
                        }
                        StoreContract.View.Type.CHARM -> {
                            charmProduct.forEach { item ->
                                tmpItemList.add(
                                    StorePayAdapter.Item(
                                        item.productDetails,
                                        item.productDetails == skuDetails
                                    )
                                )
                            }
                            charmProduct.clear()
                            charmProduct.addAll(tmpItemList)
                            charmProduct
                        }
                        StoreContract.View.Type.ACCEPT -> {
                            acceptProduct.forEach { item ->
                                tmpItemList.add(
                                    StorePayAdapter.Item(
                                        item.productDetails,
                                        item.productDetails == skuDetails
                                    )
                                )
                            }
                            acceptProduct.clear()
                            acceptProduct.addAll(tmpItemList)
                            acceptProduct
                        }
                        StoreContract.View.Type.AGAIN -> {
                            againProduct.forEach { item ->
                                tmpItemList.add(
                                    StorePayAdapter.Item(
                                        item.productDetails,
                                        item.productDetails == skuDetails
                                    )
                                )
                            }
                            againProduct.clear()
                            againProduct.addAll(tmpItemList)
                            againProduct
                        }
                        StoreContract.View.Type.PHONE -> {
                            phoneProduct.forEach { item ->
                                tmpItemList.add(
                                    StorePayAdapter.Item(
                                        item.productDetails,
                                        item.productDetails == skuDetails
                                    )
                                )
                            }
                            phoneProduct.clear()
                            phoneProduct.addAll(tmpItemList)
                            phoneProduct
                        }
                    }
                )
            }
    }

    /**
     * Opens the purchase sheet for one product, and the result arrives in the listener set up in
     * initBillingClient. Without an activity nothing is launched.
     */
    override fun chargeBillingFlow(skuDetails: ProductDetails) {
        val productDetailsParams =
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails).build()

        val flowParams =
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productDetailsParams))
                .build()
        view.activity?.let {
            billingClient.launchBillingFlow(it, flowParams)
        }
    }

    /**
     * HTTP errors from the payment log request show the server's message, and other errors are
     * only printed.
     */
    override fun getPayments() {
        christianloveApi.getPaymentLogs(100).autoDisposable(view.scopeProvider)
            .subscribe({
            }, {
                if (it is HttpException) {
                    view.errorApiDialog(it.getError().data)
                }

                it.printStackTrace()
            })
    }

    /**
     * Wires the view's button streams, then creates and connects the billing client. A successful
     * connection in turn loads the products.
     */
    override fun start() {
        viewEvent()
        initBillingClient()
    }

    /**
     * Each tab button shows its category list and switches the type. The lists stay empty until
     * getProductList has filled them.
     */
    override fun viewEvent() {
        view.acceptBtnClick.autoDisposable(view.scopeProvider)
            .subscribe {
                view.setPayItems(acceptProduct, StoreContract.View.Type.ACCEPT)
            }

        view.againBtnClick.autoDisposable(view.scopeProvider)
            .subscribe {
                view.setPayItems(againProduct, StoreContract.View.Type.AGAIN)
            }

        view.charmBtnClick.autoDisposable(view.scopeProvider)
            .subscribe {
                view.setPayItems(charmProduct, StoreContract.View.Type.CHARM)
            }


        view.myBtnClick.autoDisposable(view.scopeProvider)
            .subscribe {
                view.myRecycler(true)
            }

        // Buys the selected Item of the current tab, and does nothing if none is selected.
        view.paySubmitBtnClick.autoDisposable(view.scopeProvider)
            .subscribe {
                val selectItem = when (view.currentType) {
                    StoreContract.View.Type.TALK -> talkProduct.firstOrNull { it.isSelect }
                    StoreContract.View.Type.CHARM -> charmProduct.firstOrNull { it.isSelect }
                    StoreContract.View.Type.ACCEPT -> acceptProduct.firstOrNull { it.isSelect }
                    StoreContract.View.Type.AGAIN -> againProduct.firstOrNull { it.isSelect }
                    StoreContract.View.Type.PHONE -> phoneProduct.firstOrNull { it.isSelect }
                }
                selectItem?.let {
                    // Charm products must pass the backend's checkMoreCard first, while all others
                    // launch billing directly.
                    if (it.productDetails.productId.contains("charm")) {
                        checkMoreCard(it.productDetails)
                    } else {
                        chargeBillingFlow(it.productDetails)
                    }
                }
            }


        view.phoneBtnClick.autoDisposable(view.scopeProvider)
            .subscribe {
                view.setPayItems(phoneProduct, StoreContract.View.Type.PHONE)
            }

        view.talkBtnClick.autoDisposable(view.scopeProvider)
            .subscribe {
                view.setPayItems(talkProduct, StoreContract.View.Type.TALK)
            }
    }
}
