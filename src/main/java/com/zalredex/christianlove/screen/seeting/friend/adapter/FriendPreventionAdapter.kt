/*
 * Shows a list of friend entries, each with a name, a phone number and a check image whose
 * selected state mirrors the entry. The adapter owns the item list. setItems replaces the whole
 * list, while updateData swaps one entry matched by phone and redraws only that row. Each bound
 * row turns its throttled clicks into a stream of its FriendData and hands it to the callback, and
 * the Disposable the callback returns is passed to the holder's bind.
 */
package com.zalredex.christianlove.screen.seeting.friend.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseAdapter
import com.zalredex.christianlove.base.BaseViewHolder
import com.zalredex.christianlove.utils.inflate
import com.zalredex.christianlove.utils.throttleClicks

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class FriendPreventionAdapter(private val callBack: CallBack) : BaseAdapter<BaseViewHolder>() {

    val items = mutableListOf<FriendData>()

    interface CallBack {
        fun itemClick(clickEvent: Observable<FriendData>): Disposable
    }

    /**
     * All fields are vals, so a selection change is made by passing a new copy to updateData
     * rather than by editing an item in place.
     */
    data class FriendData(val isSelected: Boolean, val name: String, val phone: String)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(parent)

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bindData(items[position])
    }

    fun setItems(data: List<FriendData>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    // Replaces the entry that has the same phone number
    fun updateData(friendData: FriendData) {
        // Phone is the match key. If no item has that phone the !! throws a NullPointerException,
        // and with duplicate phones only the first match is replaced.
        val data = items.firstOrNull { it.phone == friendData.phone }!!
        val indexOf = items.indexOf(data)
        items[indexOf] = friendData
        notifyItemChanged(indexOf)
    }

    inner class ViewHolder private constructor(itemView: View) : BaseViewHolder(itemView) {

        constructor(parent: ViewGroup) : this(parent.inflate(R.layout.item_friendprevention, false))

        override fun onDataBind(data: Any?) {
            // Any other payload type leaves the row unchanged.
            if (data !is FriendData) return

            containerView.findViewById<TextView>(R.id.item_friend_name).apply {
                text = data.name
            }
            containerView.findViewById<TextView>(R.id.item_friend_phone).apply {
                text = data.phone
            }
            containerView.findViewById<AppCompatImageView>(R.id.item_friend_check).apply {
                // Sets the view's selected state, which a state-list drawable can use to show a
                // checked or unchecked image.
                isSelected = data.isSelected
            }
            // The click stream carries this bind's data, so a reused row reports the entry it
            // currently shows.
            bind(
                    callBack.itemClick(itemView.throttleClicks(data))
            )
        }
    }
}
