/*
 * Shows the answer to one Question: its title, body and answer date. The caller sets question
 * before the fragment resumes, and onResume copies it into the views every time the fragment comes
 * back. newInstance hands out one shared fragment until onDestroy clears it.
 */
package com.zalredex.christianlove.screen.seeting.question.read

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView

import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.network.data.base.Question
import com.zalredex.christianlove.utils.formatNotifyDate

class QuestionReadFragment : BaseFragment()  {
    /**
     * Read only in onResume; when it is null the views keep their layout text.
     */
    var question: Question? = null


    companion object {
        private var instance: QuestionReadFragment? = null

        /**
         * Returns the existing fragment if one is alive, so a second caller gets the same object
         * and its question.
         */
        fun newInstance(): QuestionReadFragment =
            instance ?: QuestionReadFragment().also { instance = it }
    }

    /** The shared instance ends with the screen that holds it; the next host gets a new one. */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_question_read, container, false)!!
    }

    override fun onResume() {
        super.onResume()

        question?.let {
            requireView().findViewById<AppCompatTextView>(R.id.question_title_txt)
                .text = it.answerTitle.orEmpty()
            requireView().findViewById<AppCompatTextView>(R.id.question_content_txt)
                .text = it.answerBody.orEmpty()
            // The date is written only once an answer title exists; if answeredAt is null, the
            // date text becomes null.
            if (it.answerTitle != null) {
                requireView().findViewById<AppCompatTextView>(R.id.question_date_txz)
                    .text = it.answeredAt?.let { it1 -> formatNotifyDate(it1) }
            }
        }
    }
}
