/*
 * Shows the user's notifications as a list of at least six rows, with a headline text above it.
 * The view creates its presenter in onViewCreated and routes the adapter's click streams to it. It
 * then requests fresh notifications on every resume. The presenter answers through setItems,
 * updateItem or deleteItem. Lists shorter than six are padded with empty rows. The headline shows
 * the first notification, or a placeholder when there is none.
 */
package com.zalredex.christianlove.screen.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.data.base.Notifications
import com.zalredex.christianlove.screen.dialog.hub.ChristianDialogHub
import com.zalredex.christianlove.screen.news.adapter.NewsAdapter
import com.zalredex.christianlove.utils.USER_DIALOG
import io.reactivex.disposables.Disposable

class NewsFragment : BaseFragment(), NewsContract.View {
    private lateinit var presenter: NewsPresenter
    private lateinit var adapter: NewsAdapter

    companion object {

        private var instance: NewsFragment? = null

        /**
         * Reuses one fragment until onDestroy clears it, so repeated calls return the same object.
         */
        fun newInstance(): NewsFragment {
            if (instance == null) {
                instance = NewsFragment()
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
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The presenter must exist before onResume calls getNotifications and before any adapter
        // callback forwards to it.
        presenter = NewsPresenter(this)
        presenter.start()

        val newsAdapter = NewsAdapter(
            object : NewsAdapter.CallBack {
                override fun itemClick(clickEvent: io.reactivex.Observable<Notifications>): Disposable {
                    return presenter.itemClick(clickEvent)
                }

                override fun deleteClick(clickEvent: io.reactivex.Observable<Notifications>): Disposable {
                    return presenter.deleteClick(clickEvent)
                }
            },
        )

        requireView().findViewById<RecyclerView>(R.id.news_recycler).apply {
            adapter = newsAdapter
        }
        // Stored in the field so that setItems, updateItem and deleteItem can reach the adapter
        // later.
        adapter = newsAdapter

    }

    override fun onResume() {
        super.onResume()

        presenter.getNotifications()

    }

    private fun setMainNews(data: Notifications?) {
        requireView().findViewById<AppCompatTextView>(R.id.news_main_txt).apply {
            // If there is no notification, or it carries no message, the text falls back to the
            // empty-news string formatted with the member's nickname.
            text = data?.let {
                it.data?.message
            } ?: run { getString(R.string.str_empty_news_msg, UserData.member?.nickname)  }
        }
    }

    private fun setEmptyNews() {
        requireView().findViewById<AppCompatTextView>(R.id.news_main_txt).apply {
            text = getString(R.string.str_not_selected_msg)
        }
    }

    /**
     * Pads the list to six rows. An empty list gives six empty rows, three notifications give
     * three filled rows and three empty ones, and seven or more are kept as they are without
     * padding.
     */
    private fun emptyItems(data: List<Notifications>): MutableList<NewsAdapter.Item> {
        val items: MutableList<NewsAdapter.Item>
        if (data.isEmpty()) {
            items = mutableListOf()
            while (items.size < 6) {
                items.add(NewsAdapter.Item(null, false))
            }
        } else {
            if (data.size < 6) {
                items = data.map { NewsAdapter.Item(it, false) }.toMutableList()
                while (items.size < 6) {
                    items.add(NewsAdapter.Item(null, false))
                }
            } else {
                items = data.map { NewsAdapter.Item(it, false) }.toMutableList()
            }
        }

        return items
    }

    override fun setItems(data: List<Notifications>) {

        if (data.isEmpty()) {
            setMainNews(null)
        } else {
            setMainNews(data[0])
        }

        adapter.setData(emptyItems(data))
    }

    override fun updateItem(data: Notifications) {
        // Types listed in USER_DIALOG open a dialog about the other user and leave the list as it
        // is. Every other type becomes the headline and refreshes its row.
        if (USER_DIALOG.contains(data.data.type)) {
            ChristianDialogHub().apply {
                setNotification(data)
                setOtherUser(
                    ChristianDialogHub.DialogUserData(
                        data.data.user.id.toLong(),
                        data.data.user.nickname,
                        data.data.user.photo,
                    )
                )
            }.showDialog(data.data.type, data.data.message)
        }else {
            setMainNews(data)

            adapter.updateData(data)
        }
    }

    override fun deleteItem(data: Notifications) {
        setEmptyNews()

        adapter.deleteData(data)

        // When the list drops below six rows, the remaining notifications are collected, skipping
        // empty rows, and padded back to six.
        if(adapter.itemCount < 6) {
            val items = mutableListOf<Notifications>()

            adapter.items.forEach {
                it.notifications?.let { n ->
                    items.add(n)
                }
            }

            adapter.setData(emptyItems(items))
        }
    }
}
