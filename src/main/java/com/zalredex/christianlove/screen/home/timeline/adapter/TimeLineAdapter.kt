/*
 * Feeds a RecyclerView with a list of rows, each an Item that pairs its payload with a view type.
 * onCreateViewHolder uses the view type to pick a holder: TITLE makes a header row and MAIN a user
 * row. onBindViewHolder then hands the row's payload to that holder. When UserData.member is set,
 * scrolling down near the end of the list calls requestMoreData on the CallBack. Taps on user rows
 * reach the CallBack as a throttled stream of User values.
 */
package com.zalredex.christianlove.screen.home.timeline.adapter

import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseAdapter
import com.zalredex.christianlove.base.BaseViewHolder
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.data.base.User
import com.zalredex.christianlove.utils.getAge
import com.zalredex.christianlove.utils.imageLoad
import com.zalredex.christianlove.utils.inflate
import com.zalredex.christianlove.utils.throttleClicks
import com.jakewharton.rxbinding2.support.v7.widget.RxRecyclerView
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class TimeLineAdapter(
    private val callBack: CallBack
) : BaseAdapter<BaseViewHolder>() {

    /**
     * Holds every row the adapter shows, in order. The add and clear methods below change it and
     * send the matching notifications.
     */
    val items: MutableList<Item> = mutableListOf()

    /**
     * ViewHolder reads data only when it is a Pair whose first value is a User and whose second is
     * a Boolean; the title row ignores data.
     */
    data class Item(
        val data: Any,
        val viewType: Int
    )

    companion object {
        const val TITLE = 0
        const val MAIN = 1
        // Number of rows from the end that starts a load: with 10 items, any last visible position
        // of 8 or more calls requestMoreData.
        private const val DATA_THRESHOLD = 2
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // If no member is set, no scroll listener is added, so more data is never requested.
        UserData.member ?: return

        RxRecyclerView.scrollEvents(recyclerView)
            .subscribe {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Only downward scrolls (positive dy) can ask for more data.
                if (it.dy() <= 0) {
                    return@subscribe
                }

                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                val itemTotalCount = items.size - DATA_THRESHOLD

                // -1 means no row is visible yet.
                if (lastVisibleItemPosition == -1 || lastVisibleItemPosition < itemTotalCount) {
                    return@subscribe
                }

                // Every downward scroll event past the threshold calls this, so it can repeat
                // until items grows.
                callBack.requestMoreData()
            }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            TITLE -> TitleViewHolder(parent)
            MAIN -> ViewHolder(parent)
            else -> throw IllegalArgumentException("Unknown viewType=$viewType")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bindData(items[position].data)
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun addItems(data: List<Item>) {
        // Saves the old size so the notification covers only the appended range.
        val insert = itemCount
        items.addAll(data)
        notifyItemRangeInserted(insert, data.size)
    }

    fun firstItems(data: List<Item>) {
        // Inserts after position 0, so the first row stays on top; items must already hold at
        // least one row or addAll throws.
        items.addAll(1, data)
        notifyItemRangeInserted(1, data.size)
    }

    inner class ViewHolder(parent: ViewGroup) : BaseViewHolder(parent.inflate(R.layout.item_timeline, false)) {

        override fun onDataBind(data: Any?) {
            if (data !is Pair<*, *>) {
                return
            }
            val user = data.first as User

            // Uses getAge when a birth value is present; otherwise shows a fixed fallback text.
            val age = if (user.birth.isNullOrEmpty()) { "알수없음"} else "${getAge(user.birth)}세"

            if (!user.photo.isNullOrEmpty()) {
                itemView.findViewById<AppCompatImageView>(R.id.item_timeline_img).imageLoad(user.photo!!)
            }
            itemView.findViewById<AppCompatTextView>(R.id.item_timeline_txt).text = "${user.nickname}($age)"

            // The row is selected when the pair's Boolean is false.
            itemView.findViewById<ConstraintLayout>(R.id.item_timeline_layout).isSelected = !(data.second as Boolean)

            // Each bind gives the callback a new throttled click stream for this row's user.
            callBack.itemClick(itemView.throttleClicks(user))
        }
    }

    inner class TitleViewHolder(parent: ViewGroup) : BaseViewHolder(parent.inflate(R.layout.item_timeline_top, false)) {
        override fun onDataBind(data: Any?) {}
    }


    interface CallBack {
        fun requestMoreData()
        /**
         * Gets the click stream and returns the subscription it makes from it.
         */
        fun itemClick(clickEvent: Observable<User>): Disposable
    }
}
