/*
 * Binds a list of chats, which may contain null slots, to rows showing the other party's thumbnail
 * or a heart placeholder. setItems replaces the list and redraws every row, and onBindViewHolder
 * passes each entry to the ViewHolder. For each bound chat, the row's throttled click stream goes
 * to the CallBack, so the adapter's creator handles clicks.
 */
package com.zalredex.christianlove.screen.chatlist.adapter

import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseAdapter
import com.zalredex.christianlove.base.BaseViewHolder
import com.zalredex.christianlove.network.data.base.Chat
import com.zalredex.christianlove.utils.defaultImageRequestOptions
import com.zalredex.christianlove.utils.imageLoad
import com.zalredex.christianlove.utils.inflate
import com.zalredex.christianlove.utils.isSender
import com.zalredex.christianlove.utils.throttleClicks
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.item_chatlist.*

class ChatListAdapter(private val callBack: CallBack) : BaseAdapter<BaseViewHolder>() {
    // Entries may be null, and a null entry is drawn as an empty placeholder row rather than
    // skipped.
    private val items: MutableList<Chat?> = mutableListOf()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent)
    }

    inner class ViewHolder(
        parent: ViewGroup
    ) : BaseViewHolder(parent.inflate(R.layout.item_chatlist, false)) {
        override fun onDataBind(data: Any?) {
            val item = data as? Chat
            if (item != null) {
                // When isSender is true the receiver's thumbnail is shown, otherwise the sender's,
                // and a missing thumbnail becomes an empty string.
                val photoThumb = if (item.isSender()) {
                    item.receiver.photoThumb ?: ""
                } else {
                    item.sender.photoThumb ?: ""
                }
                item_chatlist_image.imageLoad(
                    photoThumb,
                    defaultImageRequestOptions().centerCrop()
                )
                item_chatlist_image.isSelected = true
                // The heart placeholder is shown only when there is no photo
                item_chatlist_heart.visibility = if (photoThumb.isNotEmpty()) GONE else VISIBLE
                // A new throttled click stream is handed over on every bind, including rebinds of
                // a recycled row.
                callBack.itemClick(itemView.throttleClicks(item))
            } else {
                // Rows are recycled, so this branch undoes each change the chat branch makes:
                // selection, heart visibility and the loaded image.
                item_chatlist_image.isSelected = false
                item_chatlist_heart.visibility = VISIBLE
                item_chatlist_image.setImageDrawable(null)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bindData(items[position])
    }

    // Copies the entries into the adapter's own list, so later changes to the caller's list stay
    // hidden until setItems is called again.
    fun setItems(item: List<Chat?>) {
        items.clear()
        items.addAll(item)
        notifyDataSetChanged()
    }

    interface CallBack {
        fun itemClick(clickEvent: Observable<Chat>): Disposable
    }
}
