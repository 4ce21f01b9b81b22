/*
 * Screen for writing a new question. The fragment exposes its two text fields to a presenter and
 * forwards the submit action to it. On success it clears the fields and asks the parent question
 * screen to show the list. One instance lives in a companion field until onDestroy clears it.
 */
package com.zalredex.christianlove.screen.seeting.question.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.screen.seeting.question.QuestionContract
import com.zalredex.christianlove.screen.seeting.question.QuestionFragment

class QuestionEditFragment : BaseFragment(), QuestionEditContract.View {


    companion object {
        private var instance: QuestionEditFragment? = null

        // Reuses a single fragment instance
        fun newInstance(): QuestionEditFragment {
            if (instance == null) {
                instance = QuestionEditFragment()
            }

            return instance!!
        }

    }

    /** The shared instance ends with the screen that holds it; the next host gets a new one. */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    private lateinit var presenter: QuestionEditPresenter
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_question_edit, container, false)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The presenter is built only after the view exists, because its checks read title and
        // content through requireView.
        presenter = QuestionEditPresenter(this)
    }

    /**
     * Read fresh from the edit field on each access, so the presenter sees whatever is typed at
     * that moment; an empty field gives an empty string.
     */
    override val title: String
        get() = requireView().findViewById<AppCompatEditText>(R.id.question_title_edit).text.toString()

    override val content: String
        get() = requireView().findViewById<AppCompatEditText>(R.id.question_content_edit).text.toString()

    override fun successClick() {

        presenter.postQuestion()
    }

    override fun success() {

        requireView().findViewById<AppCompatEditText>(R.id.question_title_edit).setText("")
        requireView().findViewById<AppCompatEditText>(R.id.question_content_edit).setText("")

        (parentFragment as QuestionFragment).moveFragment(QuestionContract.View.Type.LIST)

    }


}
