/*
 * Keeps the notification rows for a list, each pairing an optional Notifications with a selected
 * flag. setData replaces every row, updateData rebuilds the rows so that only the match is
 * selected, and deleteData drops the first matching row. Each bound row passes throttled click
 * streams for the whole row and for its delete button to the CallBack, and the Disposables it
 * returns go to the holder's bind. A row without notification data shows a placeholder message
 * built from the member nickname and hides its date and delete button.
 */
package com.zalredex.christianlove.screen.news.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseAdapter
import com.zalredex.christianlove.base.BaseViewHolder
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.data.base.Notifications
import com.zalredex.christianlove.utils.USER_DIALOG
import com.zalredex.christianlove.utils.imageLoad
import com.zalredex.christianlove.utils.inflate
import com.zalredex.christianlove.utils.throttleClicks
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.text.SimpleDateFormat

class NewsAdapter(private val callBack: CallBack) :
    BaseAdapter<BaseViewHolder>() {
    private val mutableItems = mutableListOf<Item>()
    /**
     * Read-only view of the backing list, so all changes go through setData, updateData or
     * deleteData.
     */
    val items: List<Item> get() = mutableItems

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(parent)

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bindData(items[position])
    }

    fun setData(data: List<Item>) {
        mutableItems.clear()
        mutableItems.addAll(data)
        notifyDataSetChanged() //맨 처음 아이템 설정할때 사용
    }

    fun updateData(data: Notifications) {
        // Matching uses Notifications equality. If nothing matches, selectedItem is null and every
        // row ends up unselected.
        val selectedItem = items.firstOrNull { it.notifications == data }
        // Rows are compared as whole Items, so any row equal to the first match (same notification
        // and same flag) is also marked selected. New Items are built because Item's fields are
        // read-only.
        val newItem = mutableListOf<Item>().apply {
            items.forEach {
                add(
                    if (selectedItem == it) Item(it.notifications, true)
                    else Item(it.notifications, false)
                )
            }
        }
        mutableItems.clear()
        mutableItems.addAll(newItem)
        notifyDataSetChanged() //아이템을 업데이트하거나 수정할때 사용, 해당 알림 아이템이 선택되게 끔
    }

    fun deleteData(data: Notifications) {
        // indexOfFirst gives -1 when no row matches. Only the first equal row is removed.
        val index = mutableItems.indexOfFirst { it.notifications == data }
        if (index != -1) {
            mutableItems.removeAt(index)
        }
        if (itemCount >= 6) {
            notifyItemRemoved(index)
        }
    }

    /**
     * Each stream emits the tapped row's Notifications. The returned Disposable is handed to the
     * holder's bind.
     */
    interface CallBack {
        fun itemClick(clickEvent: Observable<Notifications>): Disposable
        fun deleteClick(clickEvent: Observable<Notifications>): Disposable
    }

    /**
     * A null notifications marks a placeholder row that has no date, no delete button and no click
     * streams.
     */
    data class Item(
        val notifications: Notifications? = null,
        val isSelected: Boolean
    )

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView) {
        constructor(parent: ViewGroup) : this(
            parent.inflate(R.layout.item_news, false)
        )

        override fun onDataBind(data: Any?) {
            if (data !is Item) return
            with(containerView) {
                val notificationData = data.notifications?.data
                // True only when data exists and its type is in USER_DIALOG. Such rows show the
                // image group and hide the delete group.
                val isUserType = notificationData != null && notificationData.type in USER_DIALOG
                val deleteButton = findViewById<AppCompatImageView>(R.id.item_news_message_delete)
                // INVISIBLE rather than GONE, so the button still holds its space in the layout.
                deleteButton.visibility = if (notificationData != null) View.VISIBLE else View.INVISIBLE
                val dateTv = findViewById<TextView>(R.id.item_news_date)
                dateTv.visibility = if (notificationData != null) View.VISIBLE else View.INVISIBLE
                val layout = findViewById<ConstraintLayout>(R.id.item_news_layout)
                layout.isSelected = data.isSelected
                // The fallback message is formatted with the member's nickname, which may be null
                // here.
                findViewById<AppCompatTextView>(R.id.item_news_message).text =
                    notificationData?.message ?: itemView.context.getString(
                        R.string.str_empty_news_msg,
                        UserData.member?.nickname
                    )

                // Hidden when the type is null, which covers placeholder rows, or when the type is
                // a user type. Any other typed notification shows the group.
                findViewById<Group>(R.id.item_news_delete_group)
                    .visibility =
                    if (notificationData?.type == null || isUserType)
                        View.GONE else View.VISIBLE
                findViewById<Group>(R.id.item_news_img_group)
                    .visibility =
                    if (isUserType) View.VISIBLE else View.GONE

                // The date, the image and the click streams are set only for rows with data, so
                // placeholder rows emit no clicks.
                notificationData?.let {
                    // Formats as year.month.day, with zero-padded month and day, in the default
                    // locale.
                    val sdf = SimpleDateFormat("yyyy.MM.dd")
                    dateTv.text = sdf.format(data.notifications?.createdAt)
                    if (isUserType) {
                        findViewById<AppCompatImageView>(R.id.item_news_img)
                            .imageLoad(notificationData.user.photo)
                    }
                    bind(callBack.itemClick(itemView.throttleClicks(data.notifications)))
                    bind(callBack.deleteClick(deleteButton.throttleClicks(data.notifications)))
                }
            }
        }
    }
}
