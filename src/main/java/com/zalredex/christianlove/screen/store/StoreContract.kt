/*
 * Declares how the store screen and its billing logic work together. The view exposes button-click
 * streams, the selected product type and methods for showing pay items. The presenter covers the
 * billing client, product and payment queries, purchase flow, consumption and the profile refresh.
 */
package com.zalredex.christianlove.screen.store

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import com.zalredex.christianlove.screen.store.adapter.StorePayAdapter
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

interface StoreContract {

    interface View: BaseView<BasePresenter> {

        /**
         * Each constant names one product category; defaultType and currentType hold these values,
         * and setPayItems takes one.
         */
        enum class Type {
            CHARM,
            TALK,
            AGAIN,
            PHONE,
            ACCEPT
        }

        val paySubmitBtnClick: Observable<Unit>
        var defaultType: Type
        var currentType: Type
        val charmBtnClick: Observable<Unit>
        val talkBtnClick: Observable<Unit>
        val againBtnClick: Observable<Unit>
        val phoneBtnClick: Observable<Unit>
        val acceptBtnClick: Observable<Unit>
        val myBtnClick: Observable<Unit>

        fun setPayItems(items: MutableList<StorePayAdapter.Item>, type: Type)
        fun updatePayItems(items: MutableList<StorePayAdapter.Item>)
        fun myRecycler(isVisible: Boolean)
        fun showToast(id: Int, code: Int)
        fun success()
    }

    interface Presenter: BasePresenter {
        fun initBillingClient()
        fun getProductList()
        fun getPayments()
        /**
         * The stream of chosen products is subscribed here. The Disposable returned lets the
         * caller end that subscription.
         */
        fun payItemClick(clickEvent: Observable<ProductDetails>): Disposable
        fun getMyProfile()
        fun checkMoreCard(skuDetails: ProductDetails)
        fun chargeBillingFlow(skuDetails: ProductDetails)
        fun getLoungMoreGirlList(product: String, mode: Int)
        fun consumeProduct(purchase: Purchase)
    }
}
