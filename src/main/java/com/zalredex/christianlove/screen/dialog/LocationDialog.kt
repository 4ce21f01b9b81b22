/*
 * Lists choice strings in a RecyclerView with "제주도" removed, and reports the tapped one to a
 * CallBack. The lazy items list keeps each string's index in the given list, and the inner Adapter
 * binds those pairs. Each row's click hands the string and that original index to callBack, then
 * dismisses the dialog; the cancel button only dismisses.
 */
package com.zalredex.christianlove.screen.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseAdapter
import com.zalredex.christianlove.base.BaseFragmentDialog
import com.zalredex.christianlove.base.BaseViewHolder
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.inflate
import com.zalredex.christianlove.utils.throttleClicks

class LocationDialog(
    private val title: String,
    private val item: List<String>,
    private val callBack: CallBack
) : BaseFragmentDialog() {

    // Items paired with their original index, leaving out "제주도"
    private val items: ArrayList<Pair<Int, String>> by lazy {
        // Filtering keeps the original positions: for item = ["A", "제주도", "B"] this yields [(0,
        // "A"), (2, "B")], so later entries keep their index in item rather than their row number.
        item.mapIndexedNotNull { index, s ->
            if(s != "제주도") {
                index to s
            }else{
                null
            }
        }.toCollection(arrayListOf())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_select, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.dialog_select_recycler).apply {
            adapter = Adapter()
        }

        requireView().findViewById<AppCompatTextView>(R.id.dialog_select_title).apply {
            text = title
        }

        requireView().findViewById<AppCompatTextView>(R.id.dialog_select_cancel).apply {
            throttleClicks().autoDisposable(scopeProvider).subscribe {
                dismiss()
            }
        }
    }

    /**
     * Reads the outer dialog's items, so the lazy list is first built when the RecyclerView asks
     * for the item count.
     */
    inner class Adapter : BaseAdapter<BaseViewHolder>() {

        inner class ViewHolder(parent: ViewGroup) :
            BaseViewHolder(parent.inflate(R.layout.item_select, false)) {

            override fun onDataBind(data: Any?) {
                // Any data that is not a Pair is skipped, so this call sets no title and no click
                // handler on the row.
                if (data !is Pair<*, *>) return

                containerView.findViewById<AppCompatTextView>(R.id.item_select_title).apply {
                    text = data.second as String
                }

                containerView.findViewById<AppCompatTextView>(R.id.item_select_title).apply {
                    throttleClicks().autoDisposable(scopeProvider).subscribe {
                        // Sends data.first, which is the index into the full item list; in the
                        // example above, tapping "B" in the second row reports 2.
                        callBack.itemClick(data.second as String,data.first as Int)
                        dismiss()
                    }
                }

            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent)

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            holder.bindData(items[position])
        }

    }

    interface CallBack {
        fun itemClick(data: String,index: Int)
    }

}
