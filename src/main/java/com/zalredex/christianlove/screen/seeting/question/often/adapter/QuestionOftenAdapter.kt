/*
 * Lists Notice entries as rows whose body text expands and collapses when tapped, with one row
 * open at a time. setItems fills the list, and each bind reads the row's open state from
 * selectedItems and animates the body to match. A tap on a row updates selectedItems and
 * prePosition, then asks the adapter to rebind the old and new rows. That rebind runs the
 * animation again with the new state. Click subscriptions end with the lifecycle behind
 * scopeProvider.
 */
package com.zalredex.christianlove.screen.seeting.question.often.adapter

import android.animation.ValueAnimator
import android.os.Build
import android.text.Html
import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView

import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseAdapter
import com.zalredex.christianlove.base.BaseViewHolder
import com.zalredex.christianlove.network.data.base.Notice
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.formatNotifyDate
import com.zalredex.christianlove.utils.inflate
import com.zalredex.christianlove.utils.throttleClicks
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

/**
 * scopeProvider bounds every row's click subscription, so taps stop being handled once that
 * lifecycle ends.
 */
class QuestionOftenAdapter(
    private val scopeProvider: AndroidLifecycleScopeProvider
) : BaseAdapter<BaseViewHolder>() {

    /**
     * The adapter's own list, filled only through setItems; positions in selectedItems index into
     * it.
     */
    private val items: MutableList<Notice> = mutableListOf()
    /**
     * Maps a row position to true when that row is open; a position never put reads as false.
     */
    internal val selectedItems = SparseBooleanArray()
    /** The row opened last, by any holder; -1 when none. */
    private var prePosition: Int = -1


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(parent)

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bindData(items[position])
    }

    /**
     * Replaces the whole list and redraws every row; selectedItems and prePosition are kept, so
     * open state stays tied to positions, not to entries.
     */
    fun setItems(item: List<Notice>) {
        items.clear()
        items.addAll(item)
        notifyDataSetChanged()
    }


    /**
     * An inner class, so every holder reads and writes the same items, selectedItems and
     * prePosition of its adapter.
     */
    inner class ViewHolder(parent: ViewGroup) : BaseViewHolder(parent.inflate(R.layout.item_notice, false)) {
        /**
         * Starts at -1, meaning no position yet.
         */
        var currentPosition: Int = -1

        override fun onDataBind(data: Any?) {
            // Anything that is not a Notice leaves the row as it was.
            if (data !is Notice) return

            // The position comes from searching items by equality, not from the adapter position
            // passed to onBindViewHolder.
            currentPosition = items.indexOf(data)
            changeVisibility(selectedItems[currentPosition])

            containerView.findViewById<AppCompatTextView>(R.id.item_notice_title).text = data.title
            // Body text is HTML; from API 24 the compact mode is used, and older versions use the
            // one-argument form.
            containerView.findViewById<AppCompatTextView>(R.id.item_notice_txt).text =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(data.body, Html.FROM_HTML_MODE_COMPACT)
                } else {
                    Html.fromHtml(data.body)
                }
            containerView.findViewById<AppCompatTextView>(R.id.item_notice_date).text =
                formatNotifyDate(data.createdAt)


            // Toggles this item open and collapses the previously opened one
            itemView.throttleClicks(currentPosition).autoDisposable(scopeProvider).subscribe {
                // An open row closes; otherwise the last row opened is closed first, keeping one
                // entry in selectedItems.
                if (selectedItems[currentPosition]) {
                    // Closing the open row leaves selectedItems empty.
                    selectedItems.delete(currentPosition)
                } else {
                    selectedItems.delete(prePosition)
                    selectedItems.put(currentPosition, true)
                }

                // -1 means no row has been toggled yet, so there is no other row to refresh.
                if (prePosition != -1) {
                    // Rebinding the previous row runs changeVisibility again, which collapses it
                    // now that its entry is gone.
                    this@QuestionOftenAdapter.notifyItemChanged(prePosition)
                }
                this@QuestionOftenAdapter.notifyItemChanged(currentPosition)
                // Recorded so the next tap on any row knows which row to close and refresh.
                prePosition = currentPosition

            }.bind()

        }

        private fun changeVisibility(isExpanded: Boolean) {
            // The open height is 150 dp in pixels, e.g. 300 px at density 2.0; the animation runs
            // between this value and 0.
            val heightPxs = (150 * itemView.context.resources.displayMetrics.density).toInt()
            val va = if (isExpanded) ValueAnimator.ofInt(0, heightPxs) else ValueAnimator.ofInt(heightPxs, 0)
            va.duration = 600
            // Each frame sets the group's height, requests a new layout and sets visibility, so a
            // collapsing row is already GONE on its first frame.
            va.addUpdateListener { value ->
                val intValue = value.animatedValue as Int
                containerView.findViewById<androidx.constraintlayout.widget.Group>(R.id.item_notice_txt_group).layoutParams.height = intValue
                containerView.findViewById<androidx.constraintlayout.widget.Group>(R.id.item_notice_txt_group).requestLayout()
                containerView.findViewById<androidx.constraintlayout.widget.Group>(R.id.item_notice_txt_group).visibility = if (isExpanded) View.VISIBLE else View.GONE
            }
            va.start()
        }

    }

}
