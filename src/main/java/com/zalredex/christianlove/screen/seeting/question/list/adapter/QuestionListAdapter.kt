/*
 * Shows Question rows in a RecyclerView, each with its title and update date, plus an answer title
 * and date block only when the question has an answer. setItems replaces the whole backing list
 * and redraws every row. On each bind the view holder finds the row's index in that list and gives
 * the CallBack a throttled click stream carrying that index. The Disposable the CallBack returns
 * is then passed to bind.
 */
package com.zalredex.christianlove.screen.seeting.question.list.adapter

import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group

import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseAdapter
import com.zalredex.christianlove.base.BaseViewHolder
import com.zalredex.christianlove.network.data.base.Question
import com.zalredex.christianlove.utils.formatNotifyDate
import com.zalredex.christianlove.utils.inflate
import com.zalredex.christianlove.utils.throttleClicks

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class QuestionListAdapter(
    private val callBack: CallBack
) : BaseAdapter<BaseViewHolder>() {
    /**
     * Owned by the adapter and changed only through setItems, so row positions always index into
     * this list.
     */
    private val items = ArrayList<Question>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bindData(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder : BaseViewHolder {

        private constructor(itemView: View) : super(itemView)

        constructor(parent: ViewGroup) : this(parent.inflate(R.layout.item_question, false))

        /**
         * Stays -1 until a Question is bound; after that it holds the index from the most recent
         * bind.
         */
        private var currentPosition = -1

        override fun onDataBind(data: Any?) {

            if (data !is Question) return

            // indexOf matches by equality, so equal duplicate questions both get the first match's
            // index.
            currentPosition = items.indexOf(data)

            containerView.findViewById<AppCompatTextView>(R.id.item_question_title).text =
                data.title

            containerView.findViewById<AppCompatTextView>(R.id.item_question_date).text =
                data.updatedAt.formatNotifyDate()

            // The answer texts are set only for a non-empty answerTitle, and answeredAt must then
            // be non-null or the !! throws.
            data.answerTitle.takeIf { !it.isNullOrEmpty() }?.let {
                containerView.findViewById<AppCompatTextView>(
                    R.id.item_question_answer_title
                ).text = data.answerTitle
                containerView.findViewById<AppCompatTextView>(
                    R.id.item_question_answer_date
                ).text = data.answeredAt!!.formatNotifyDate()
            }
            // A recycled holder may keep earlier answer texts, but they stay hidden because this
            // group is GONE when there is no answer.
            containerView.findViewById<Group>(R.id.item_question_answer_group).visibility =
                if (data.answerTitle.isNullOrEmpty()) View.GONE
                else View.VISIBLE
            // Each click emits the position captured at this bind, after throttling by
            // throttleClicks.
            bind(callBack.itemClick(itemView.throttleClicks(currentPosition)))
        }
    }

    /**
     * The input list's elements are copied into items, so later changes to the caller's list do
     * not reach the adapter.
     */
    fun setItems(item: List<Question>) {
        items.clear()
        items.addAll(item)
        notifyDataSetChanged()
    }

    interface CallBack {
        fun itemClick(clickEvent: Observable<Int>): Disposable
    }
}
