/*
 * Shows a list of notices whose body text opens and closes under its title when the row is tapped.
 * setItems replaces the whole list and rebinds every row. Which rows are open is kept in
 * selectedItems, keyed by list position. Binding a row reads that map and animates the body's
 * height. A tap changes the map and then asks for the affected rows to be redrawn, so the new
 * state is drawn by the next bind and not by the click handler.
 */
package com.zalredex.christianlove.screen.seeting.notify.adapter

import android.animation.ValueAnimator
import android.os.Build
import android.text.Html
import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseAdapter
import com.zalredex.christianlove.base.BaseViewHolder
import com.zalredex.christianlove.network.data.base.Notice
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.formatNotifyDate
import com.zalredex.christianlove.utils.inflate
import com.zalredex.christianlove.utils.throttleClicks
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

class NotifyAdapter(private val scopeProvider: AndroidLifecycleScopeProvider) :
	BaseAdapter<BaseViewHolder>() {

	private val items = mutableListOf<Notice>()
	/**
	 * A key is a position in items, and a true entry means that row is open; a position with no
	 * entry reads as false, so it is shown closed.
	 */
	val selectedItems = SparseBooleanArray()

	override fun onCreateViewHolder(
		parent: ViewGroup,
		viewType: Int
	): ViewHolder = ViewHolder(parent)

	override fun getItemCount(): Int = items.size

	override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
		holder.bindData(items[position])
	}

	fun setItems(item: MutableList<Notice>) {
		items.clear()
		items.addAll(item)
		notifyDataSetChanged()
	}

	inner class ViewHolder private constructor(itemView: View) : BaseViewHolder(itemView) {
		constructor(parent: ViewGroup) : this(parent.inflate(R.layout.item_notice, false))

		/**
		 * prePosition stays -1 until this holder is first tapped, and -1 means there is no earlier
		 * row to redraw.
		 */
		var currentPosition = -1
		var prePosition = -1

		override fun onDataBind(data: Any?) {
			if (data !is Notice) return
			// The position comes from an equality lookup, so if two notices are equal, both get
			// the index of the first one.
			currentPosition = items.indexOf(data)

			changeVisibility(selectedItems[currentPosition])

			containerView.findViewById<AppCompatTextView>(R.id.item_notice_title).text = data.title
			containerView.findViewById<AppCompatTextView>(R.id.item_notice_txt)
				.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Html.fromHtml(data.body, Html.FROM_HTML_MODE_COMPACT)
			} else {
				@Suppress("DEPRECATION")
				Html.fromHtml(data.body)
			}
			containerView.findViewById<AppCompatTextView>(R.id.item_notice_date).apply {
				text = data.createdAt.formatNotifyDate()
			}
			// Toggles this item open or closed and closes the one this holder opened before
			itemView.throttleClicks(currentPosition)
				.autoDisposable(scopeProvider)
				.subscribe {
					// A tap on an open row just closes it; otherwise the row this holder opened
					// last is closed before the tapped row is marked open.
					if (selectedItems[currentPosition]) selectedItems.delete(currentPosition)
					else {
						selectedItems.delete(prePosition)
						selectedItems.put(currentPosition, true)
					}

					// Redrawing these positions runs onDataBind again, and that call is what
					// animates each row to its new state.
					if (prePosition != -1) notifyItemChanged(prePosition)
					notifyItemChanged(currentPosition)
					prePosition = currentPosition
				}.bind()
		}

		private fun changeVisibility(isExpanded: Boolean) {
			// This is 150 dp in pixels; for example, a density of 2.0 gives 300 px.
			val heightValue = 150 * itemView.context.resources.displayMetrics.density
			// Every bind animates, so an open row grows from 0 to 300 px and a closed row shrinks
			// from 300 px to 0, both over 600 ms.
			val valueAnimator: ValueAnimator = if (isExpanded) {
				ValueAnimator.ofInt(0, heightValue.toInt())
			} else {
				ValueAnimator.ofInt(heightValue.toInt(), 0)
			}
			valueAnimator.duration = 600
			valueAnimator.addUpdateListener {
				val value = it.animatedValue as Int

				containerView.findViewById<Group>(R.id.item_notice_txt_group).layoutParams.height =
					value
				containerView.findViewById<Group>(R.id.item_notice_txt_group).requestLayout()
				// Visibility is set on every frame, so a closing group is hidden from the first
				// frame of its animation.
				containerView.findViewById<Group>(R.id.item_notice_txt_group).visibility =
					if (isExpanded) View.VISIBLE else View.GONE
			}

			valueAnimator.start()
		}
	}
}
