/*
 * Shows the member's holdings as a list of up to four store rows, each an image reference and a
 * title. setItems replaces the list and redraws it. Each row's holder then looks up its own index
 * in that list to choose which counter of UserData.member it shows and which colour it uses.
 * Because styling is by position, rows must arrive in the order diamonds, again cards, accepts,
 * contact views.
 */
package com.zalredex.christianlove.screen.store.adapter

import android.view.View
import android.view.ViewGroup
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseAdapter
import com.zalredex.christianlove.base.BaseViewHolder
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.utils.imageLoad
import com.zalredex.christianlove.utils.inflate
import kotlinx.android.synthetic.main.item_my_store.*

class StoreMyItemAdapter : BaseAdapter<BaseViewHolder>() {
    // first is handed to imageLoad and second is shown as the row title.
    private val items = mutableListOf<Pair<Int, String>>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bindData(items[position])
    }

    // The list is cleared before adding, so it becomes exactly data rather than a merge, and
    // notifyDataSetChanged rebinds every row.
    fun setItems(data: List<Pair<Int, String>>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    inner class ViewHolder : BaseViewHolder {
        constructor(itemView: View) : super(itemView)
        constructor(parent: ViewGroup) : this(parent.inflate(R.layout.item_my_store, false))

        override fun onDataBind(data: Any?) {
            (data as? Pair<Int, String>)?.apply {
                item_my_store_title.text = second
                item_my_store_img.imageLoad(first)
                // With no member loaded, only the title and image are set.
                UserData.member?.let { member ->
                    when (items.indexOf(data)) {
                        0 -> {
                            item_my_store_count.setTextColor(itemView.context.resources.getColor(R.color.sky_6DB5FF))
                            item_my_store_count.text = "${member.diamonds}개"
                            item_my_store_title.setTextColor(itemView.context.resources.getColor(R.color.sky_6DB5FF))
                        }

                        1 -> {
                            item_my_store_count.setTextColor(itemView.context.resources.getColor(R.color.yellow_FFD02E))
                            item_my_store_count.text = "${member.againCard}개"
                            item_my_store_title.setTextColor(itemView.context.resources.getColor(R.color.yellow_FFD02E))
                        }

                        2 -> {
                            item_my_store_count.setTextColor(itemView.context.resources.getColor(R.color.green_8CDC00))
                            item_my_store_count.text = "${member.accept}개"
                            item_my_store_title.setTextColor(itemView.context.resources.getColor(R.color.green_8CDC00))
                        }

                        3 -> {
                            item_my_store_count.setTextColor(itemView.context.resources.getColor(R.color.pink_F580F4))
                            item_my_store_count.text = "${member.showContact}개"
                            item_my_store_title.setTextColor(itemView.context.resources.getColor(R.color.pink_F580F4))
                        }
                    }
                }
            }
        }
    }
}
