/*
 * Shows the notice list: onViewCreated attaches a fresh adapter to the recycler, then creates and
 * starts a presenter that loads the notices and hands them back through setItems.
 */
package com.zalredex.christianlove.screen.seeting.notify

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.network.data.base.Notice
import com.zalredex.christianlove.screen.seeting.notify.adapter.NotifyAdapter
import kotlinx.android.synthetic.main.fragment_setting_notify.view.*

class NotifyFragment : BaseFragment(), NotifyContract.View {
    // Set in onViewCreated; a setItems call before that would throw because the property is still
    // uninitialized.
    private lateinit var adapter: NotifyAdapter
    private var presenter: NotifyPresenter? = null

    companion object {
        /**
         * One fragment object is reused for every newInstance call while its screen lives.
         */
        private var instance: NotifyFragment? = null

        fun newInstance(): NotifyFragment {
            if (instance == null) {
                instance = NotifyFragment()
            }
            return instance!!
        }
    }

    /** The shared instance ends with the screen that holds it; the next host gets a new one. */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_setting_notify, container, false)!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must be in place before presenter.start(), since the loaded items go
        // straight into it.
        adapter = NotifyAdapter(scopeProvider)
        requireView().notify_recycler.adapter = adapter

        // A new presenter is made each time the view is created, so notices are fetched again
        // whenever the view is rebuilt.
        presenter = NotifyPresenter(this)
        presenter?.start()
    }

    override fun setItems(item: List<Notice>) {
        adapter.setItems(item.toMutableList())
    }
}
