/*
 * Hosts the frequently-asked list. Once its view exists, it starts the presenter's fetch and
 * attaches a QuestionOftenAdapter to the recycler. The presenter then pushes results in through
 * setItems. newInstance returns one shared instance until onDestroy clears it.
 */
package com.zalredex.christianlove.screen.seeting.question.often

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.network.data.base.Notice
import com.zalredex.christianlove.screen.seeting.question.often.adapter.QuestionOftenAdapter

class QuestionOftenFragment : BaseFragment(), QuestionOftenContract.View {

    private lateinit var adapter: QuestionOftenAdapter

    companion object {
        private var instance: QuestionOftenFragment? = null

        fun newInstance(): QuestionOftenFragment {
            // The instance is created lazily, and every call returns that same object while it is
            // alive.
            if (instance == null) instance = QuestionOftenFragment()
            return instance!!
        }
    }

    /** The shared instance ends with the screen that holds it; the next host gets a new one. */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_question_list,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Results arrive through setItems, which reads adapter, so they must come after the next
        // line assigns it.
        QuestionOftenPresenter(this).getOften()
        // The scope provider ties the adapter's work to this fragment's lifecycle.
        adapter = QuestionOftenAdapter(scopeProvider)
        // this.view is the view passed to this callback, so the !! holds here.
        this.view!!.findViewById<RecyclerView>(R.id.question_list_recycler).also {
            it.adapter = adapter
        }
    }

    /**
     * Each call replaces the whole list shown.
     */
    override fun setItems(item: List<Notice>) {
        adapter.setItems(item)
    }
}
