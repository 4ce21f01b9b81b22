/*
 * Shows a titled list of strings in a RecyclerView and reports the tapped string with an index to
 * a CallBack, then dismisses. The inner Adapter binds the item strings directly by position. Each
 * row's click looks up the index again with indexOf, and the cancel button dismisses without
 * calling back.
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

class SelectDialog(
    private val title: String,
    private val item: List<String>,
    private val callBack: CallBack
) : BaseFragmentDialog() {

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

    inner class Adapter : BaseAdapter<BaseViewHolder>() {

        inner class ViewHolder(parent: ViewGroup) :
            BaseViewHolder(parent.inflate(R.layout.item_select, false)) {

            override fun onDataBind(data: Any?) {
                // Data that is not a String is skipped, so this call sets no title and no click
                // handler on the row.
                if (data !is String) return

                containerView.findViewById<AppCompatTextView>(R.id.item_select_title).apply {
                    text = data
                }

                containerView.findViewById<AppCompatTextView>(R.id.item_select_title).apply {
                    // The index is found when the row is clicked, not when it is bound.
                    // item.indexOf returns the first equal entry, so duplicate strings all report
                    // the first one's index.
                    throttleClicks().autoDisposable(scopeProvider).subscribe {
                        //충청남도, 충청북도
                        when (data) {
                            "충청남도", "충청북도" -> callBack.itemClick(
                                data,
                                item.indexOf(data) + 1
                            )
                            else -> {
                                // Every other string reports its own position. With item = ["A",
                                // "충청남도", "B"], tapping "A" gives 0 and "B" gives 2, while "충청남도"
                                // gives 1 + 1 = 2 from the branch above.
                                callBack.itemClick(data, item.indexOf(data))
                            }
                        }
                        // Runs after the callback in both branches, so callBack gets the choice
                        // before the dialog closes.
                        dismiss()
                    }
                }

            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent)

        override fun getItemCount() = item.size

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            holder.bindData(item[position])
        }

    }

    interface CallBack {
        fun itemClick(data: String, index: Int)
    }

}
