/*
 * Lists Play Billing one-time products as selectable store rows and passes throttled row clicks to
 * the caller. The owner fills the list with setItems or updateItem, and both replace it wholesale.
 * Binding derives each row's title and colour from a substring of the product id, its price from
 * the one-time offer in micros, and a bracketed note from the product title. Selection is not
 * tracked here: the owner marks a row by resubmitting the list with that Item's isSelect set to
 * true.
 */
package com.zalredex.christianlove.screen.store.adapter

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import com.android.billingclient.api.ProductDetails
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseAdapter
import com.zalredex.christianlove.base.BaseViewHolder
import com.zalredex.christianlove.utils.inflate
import com.zalredex.christianlove.utils.throttleClicks
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.item_store_pay.*
import java.text.DecimalFormat

/**
 * callBack receives each row's click stream and returns the Disposable that the holder passes to
 * bind.
 */
class StorePayAdapter(private val callBack: CallBack) : BaseAdapter<BaseViewHolder>() {
    private val items = mutableListOf<Item>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bindData(items[position])
    }

    fun setItems(data: List<Item>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Behaves exactly like setItems.
     */
    fun updateItem(mutableList: List<Item>) {
        items.clear()
        items.addAll(mutableList)
        notifyDataSetChanged()
    }

    inner class ViewHolder : BaseViewHolder {
        constructor(itemView: View) : super(itemView)
        constructor(parent: ViewGroup) : this(parent.inflate(R.layout.item_store_pay, false))

        @SuppressLint("SetTextI18n")
        override fun onDataBind(data: Any?) {
            if (data !is Item) return
            val (productDetails, isSelect) = data
            // This runs on every bind, so a rebound row asks the callback for a new subscription
            // each time.
            bind(callBack.payItemClick(itemView.throttleClicks(productDetails)))
            // The first matching substring wins. An id that matches none leaves the title text and
            // colour the view already had.
            when {
                productDetails.productId.contains("talk_talent") -> {
                    item_store_pay_title.text = "대화 달란트"
                    item_store_pay_title.setTextColor(
                        itemView.context.resources.getColor(
                            R.color.sky_6DB5FF
                        )
                    )
                }

                productDetails.productId.contains("charm_talent") -> {
                    item_store_pay_title.text = "매력 달란트"
                    item_store_pay_title.setTextColor(
                        itemView.context.resources.getColor(
                            R.color.red_FF8D8D
                        )
                    )
                }

                productDetails.productId.contains("accept_talent") -> {
                    item_store_pay_title.text = "수락 달란트"
                    item_store_pay_title.setTextColor(
                        itemView.context.resources.getColor(
                            R.color.green_8CDC00
                        )
                    )
                }

                productDetails.productId.contains("again_talent") -> {
                    item_store_pay_title.text = "어게인 달란트"
                    item_store_pay_title.setTextColor(
                        itemView.context.resources.getColor(
                            R.color.yellow_FFD02E
                        )
                    )
                }

                productDetails.productId.contains("contact_talent") -> {
                    item_store_pay_title.text = "연락처 달란트"
                    item_store_pay_title.setTextColor(
                        itemView.context.resources.getColor(
                            R.color.pink_FF8D8D
                        )
                    )
                }
            }
            // Micros convert to currency units, so 1,200,000,000 micros gives 1200.0. Without
            // one-time offer details the price is 0. The pattern prints no decimals and appends 원,
            // so 1200.0 becomes "1,200원".
            val price: Number =
                productDetails.oneTimePurchaseOfferDetails?.let { it.priceAmountMicros.toDouble() / 1000000 } ?: 0
            item_store_pay.text =
                DecimalFormat("#,##0" + "원").format(price)
            // Precondition: the title has at least three space-separated words, since the third is
            // shown in brackets. For example, "A B C D" gives "(C)".
            val split = productDetails.title.split(" ")
            item_store_pay_info.text = "(" + split[2] + ")"

            item_store_pay_layout.isSelected = isSelect
        }
    }

    interface CallBack {
        fun payItemClick(clickEvent: Observable<ProductDetails>): Disposable
    }

    /**
     * isSelect defaults to false. As a data class, two Items are equal only when both the product
     * and the flag match.
     */
    data class Item(val productDetails: ProductDetails, val isSelect: Boolean = false)
}
