/*
 * Shows the user's questions in a RecyclerView and opens a chosen one in the parent question
 * screen. The adapter's click stream is handed to the presenter, which reloads the list and calls
 * back moveQuestionRead with the clicked row. setItems pushes each loaded list to the adapter. The
 * presenter is rebuilt and the list reloaded on every resume, so coming back from the edit or read
 * screen shows fresh data.
 */
package com.zalredex.christianlove.screen.seeting.question.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.network.data.base.Question
import com.zalredex.christianlove.screen.seeting.question.QuestionContract
import com.zalredex.christianlove.screen.seeting.question.QuestionFragment
import com.zalredex.christianlove.screen.seeting.question.list.adapter.QuestionListAdapter
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class QuestionListFragment : BaseFragment(), QuestionListContract.View {

    companion object {
        private var instance: QuestionListFragment? = null

        // Reuses a single fragment instance
        fun newInstance(): QuestionListFragment {
            if (instance == null) {
                instance = QuestionListFragment()
            }

            return instance!!
        }

    }

    /** The shared instance ends with the screen that holds it; the next host gets a new one. */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }
    private lateinit var presenter: QuestionListPresenter
    private lateinit var adapter: QuestionListAdapter
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_question_list, container, false)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The callback defers to presenter when the adapter calls it; presenter is first assigned
        // in onResume, which follows onViewCreated.
        adapter = QuestionListAdapter(object : QuestionListAdapter.CallBack{
            override fun itemClick(clickEvent: Observable<Int>): Disposable {
                return presenter.itemClick(clickEvent)
            }

        })
        requireView().findViewById<RecyclerView>(R.id.question_list_recycler).adapter= adapter
    }


    override fun moveQuestionRead(question: Question) {
        // Both branches act on the parent, so this fragment must be hosted by a QuestionFragment
        // or the cast throws.
        val parentFragment = (parentFragment as QuestionFragment)


        // Unanswered questions cannot be opened yet
        if (question.answerBody.isNullOrEmpty()){
            parentFragment.messageDialog("답변 대기 중 입니다.")
        }else{
            // The question is handed to the parent before switching, so the read screen already
            // has it when it shows.
            parentFragment.setReadQuestion(question)
            parentFragment.moveFragment(QuestionContract.View.Type.READ)
        }

    }



    override fun onResume() {
        super.onResume()

        presenter = QuestionListPresenter(this)
        presenter.getQuestion()
    }

    override fun setItems(item: List<Question>) {

        adapter.setItems(item)
    }
}
