/*
 * Shows the timeline: a list of user cards under a header, a line with the member's nickname and
 * region in pink, and a countdown to the next lunch time. When the view is created, it connects
 * the adapter's click and load-more callbacks to a new TimeLinePresenter, loads today's list,
 * stores tomorrow's lunch time in shared preferences and starts the timer. The presenter sends
 * results back through addItems and setTimer, and it reads and writes the isResume and
 * isRequestContent flags kept here. settingResume reloads the list when the charm flag is set or
 * when the stored lunch time has passed.
 */
package com.zalredex.christianlove.screen.home.timeline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.edit
import androidx.recyclerview.widget.RecyclerView
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.data.base.User
import com.zalredex.christianlove.screen.home.HomeContract
import com.zalredex.christianlove.screen.home.HomeFragment
import com.zalredex.christianlove.screen.home.timeline.adapter.TimeLineAdapter
import com.zalredex.christianlove.utils.getPinkSpan
import com.zalredex.christianlove.utils.getTomorrowLunchTime
import com.zalredex.christianlove.utils.sharedPreferences
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.Date

class TimeLineFragment : BaseFragment(), TimeLineContract.View {

    companion object {
        private var instance: TimeLineFragment? = null

        /**
         * Creates the fragment on the first call and returns that same object on every later call,
         * until onDestroy clears it.
         */
        fun newInstance(): TimeLineFragment {
            if (instance == null) {
                instance = TimeLineFragment()
            }
            return instance!!
        }
    }

    /** The shared instance ends with the screen that holds it; the next host gets a new one. */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    private lateinit var presenter: TimeLinePresenter
    override var isListEmpty = false
    override var isRequestContent = false
    override var isResume = false
    private lateinit var adapter: TimeLineAdapter
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_timeline, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = TimeLineAdapter(object : TimeLineAdapter.CallBack {
            override fun itemClick(clickEvent: Observable<User>): Disposable =
                presenter
                    .itemClick(clickEvent)

            override fun requestMoreData() {
                // isListEmpty becomes true after a page comes back empty, which stops all further
                // paging. isRequestContent stays true until the presenter gets a success or an
                // error, so a second scroll to the end cannot start a second page request while
                // one is still running.
                if (!isListEmpty && !isRequestContent) {
                    isRequestContent = true
                    presenter.getTimeLineOld()
                }
            }
        })
        this.adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.timeline_recycler).adapter = adapter

        val presenter = TimeLinePresenter(this)
        presenter.start()
        presenter.getTimeLine()
        // Stores the lunch time that settingResume compares against. Writing it here means the
        // list loaded just above counts as fresh until tomorrow's lunch.
        context?.let { context ->
            sharedPreferences(context).edit {
                putLong(
                    "lunch",
                    getTomorrowLunchTime()
                )
            }
        }

        this.presenter = presenter
        // Runs after the presenter field is assigned, so the countdown belongs to the presenter
        // that onDestroyView cancels.
        presenter.setTimer()
    }

    override fun onResume() {
        super.onResume()
        isResume = true
    }

    override fun onPause() {
        super.onPause()
        isResume = false
    }

    /** A new view gets a new presenter and timer, so this view's timer ends with it. */
    override fun onDestroyView() {
        super.onDestroyView()
        presenter.cancelTimer()
    }

    override fun settingResume() {
        super.settingResume()
        // isResume follows onResume and onPause, so both reloads below only happen while the
        // fragment is in the foreground.
        if (isResume) {
            if (UserData.isCharm) {
                // Clearing the items first leaves the adapter empty. addItems then adds the header
                // again in front of the fresh list.
                adapter.clearItems()
                presenter.getTimeLine()
                UserData.isCharm = false
            }
            context?.let {
                val lunch = sharedPreferences(it).getLong("lunch", 0)
                // Once the stored lunch time has passed, the difference is zero or negative and
                // the feed is reloaded, once until the next lunch time.
                if (lunch - Date().time <= 0) {
                    adapter.clearItems()
                    presenter.getTimeLine()
                    sharedPreferences(it).edit { putLong("lunch", getTomorrowLunchTime()) }
                }
            }
        }
        settingTimelineInfo()
    }

    private fun settingTimelineInfo() {
        // Does nothing when there is no member. A null location becomes an empty region name.
        UserData.member?.let { member ->
            val location = member.location?.let { location ->
                resources.getStringArray(
                    R.array.locations_array
                )[location.toInt() - 1]
            } ?: ""

            context?.let {
                val sentence =
                    "${member.nickname} 님께서 설정하신 ${location} 지역에서\n가장 가까운 곳에서 접속중인 이성을 찾아서 매칭 해드렸습니다. "

                // The sentence starts with the nickname, so the first span runs from 0 to the
                // nickname's length. The region span is found by searching the built sentence for
                // the location text.
                val spans = listOf(
                    Pair(
                        0,
                        member.nickname.toString().length
                    ),
                    Pair(
                        sentence.indexOf(location),
                        sentence.indexOf(location) + location.length
                    )
                )

                requireView().findViewById<AppCompatTextView>(R.id.timeline_area_txt).text =
                    getPinkSpan(it, sentence, spans)
            }
        }
    }

    override fun addItems(items: List<Pair<User, Boolean>>) {
        // Each pair becomes a MAIN row. Its Boolean is false for today's list and true for older
        // pages, as set by the presenter.
        isListEmpty = items.isEmpty()
        items.map {
            TimeLineAdapter.Item(data = it, viewType = TimeLineAdapter.MAIN)
        }.toMutableList().apply {
            // prepend a header item when the adapter is still empty
            if (adapter.itemCount == 0)
                // The header (TITLE) goes in only on the first batch, so it stays at
                // position 0.
                add(0, TimeLineAdapter.Item(data = "", viewType = TimeLineAdapter.TITLE))
        }.apply(adapter::addItems)
    }

    override fun setTimer(hour: String, min: String) {
        context?.let {
            val timerText =
                "다음 소개팅 ${hour}시 ${min}분 이 후 부터 소개 해 드립니다."

            // search the minutes after the hours so equal values get separate spans
            val minIndex = timerText.indexOf(min, timerText.indexOf(hour) + hour.length)
            val timerSpans = listOf(
                Pair(
                    timerText.indexOf(hour), timerText.indexOf(hour) + hour.length
                ),
                Pair(
                    minIndex, minIndex + min.length
                )
            )

            requireView().findViewById<AppCompatTextView>(R.id.timeline_time_txt).text =
                getPinkSpan(it, timerText, timerSpans)
        }
    }

    override fun clickItem(item: User) {
        (parentFragment as? HomeFragment)?.apply {
            setTimeLineDetail(item)
            moveFragment(HomeContract.View.Type.TIMELINE_INFO)
        }
    }

}
