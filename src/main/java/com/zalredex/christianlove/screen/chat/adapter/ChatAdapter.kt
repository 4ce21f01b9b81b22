/*
 * Lists chat messages in a RecyclerView and picks a layout for each row: right-hand for the
 * current user's messages, left-hand for everyone else's, both showing only the body text. The
 * adapter owns its list. setItems replaces it with a full refresh, addItem appends one message
 * with a single-row insert, and getItemViewType decides which holder each row is created with.
 */
package com.zalredex.christianlove.screen.chat.adapter

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseAdapter
import com.zalredex.christianlove.base.BaseViewHolder
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.data.base.Message
import com.zalredex.christianlove.utils.inflate

class ChatAdapter : BaseAdapter<BaseViewHolder>() {

    companion object {
        /**
         * Row layout codes returned by getItemViewType and read back in onCreateViewHolder.
         */
        private const val ViewType_MY = 0
        private const val ViewType_YOU = 1
    }

    private val items = mutableListOf<Message>()

    /**
     * getItemViewType produces only these two codes, so the else branch throws only if the two get
     * out of step.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder = when (viewType) {
        ViewType_MY -> RightViewHolder(parent)
        ViewType_YOU -> LeftViewHolder(parent)
        else -> throw IllegalArgumentException("Unknown viewType=$viewType")
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bindData(items[position])
    }

    // Messages whose sender is the current user's nickname are shown on the right
    override fun getItemViewType(position: Int): Int {
        // The match is by nickname, not id, so another member with the same nickname would also
        // show on the right. With no member logged in, sender is compared against null.
        return if(items[position].sender == UserData.member?.nickname){
            ViewType_MY
        }else{
            ViewType_YOU
        }
    }

    fun setItems(item: List<Message>) {
        // Copies the given list into items, so later changes to the caller's list do not show.
        // Every row is rebound.
        this.items.clear()
        this.items.addAll(item)
        notifyDataSetChanged()
    }

    fun addItem(item: Message){
        items.add(item)
        // Notifies only the new last index. For example, with 3 rows the message lands at position
        // 3, so existing rows are not rebound.
        notifyItemInserted(items.size - 1)
    }

    inner class RightViewHolder private constructor(itemView: View) : BaseViewHolder(itemView) {
        constructor(parent: ViewGroup) : this(parent.inflate(R.layout.item_chat_right, false))

        override fun onDataBind(data: Any?) {
            // Data that is not a Message leaves the row's previous text in place.
            val item = data as? Message ?: return
            itemView.findViewById<AppCompatTextView>(R.id.item_chat_right_txt).text = item.body
        }
    }

    inner class LeftViewHolder private constructor(itemView: View) : BaseViewHolder(itemView) {
        constructor(parent: ViewGroup) : this(parent.inflate(R.layout.item_chat_left, false))

        override fun onDataBind(data: Any?) {
            // Same guard as the right-hand holder. Only the layout and text view differ.
            val item = data as? Message ?: return
            itemView.findViewById<AppCompatTextView>(R.id.item_chat_left_txt).text = item.body
        }
    }

}
