/*
 * Hosts a TimeLineDetailFragment built from the launching intent's "id" and "isNotAgain" extras,
 * and adds a back button that closes the screen.
 */
package com.zalredex.christianlove.screen.info

import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseActivity
import com.zalredex.christianlove.screen.home.detail.TimeLineDetailFragment
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.throttleClicks

class TimeLineInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timeline_info)

        // Clicks are throttled, and the subscription is bound to scopeProvider so it ends with the
        // activity.
        findViewById<AppCompatImageView>(R.id.timeline_info_back_btn).throttleClicks()
            .autoDisposable(scopeProvider).subscribe {
                finish()
            }

        // A missing "id" extra gives 0 and a missing "isNotAgain" gives false, and both reach the
        // fragment unchanged.
        val id = intent.getLongExtra("id", 0L)
        val isNotAgain = intent.getBooleanExtra("isNotAgain", false)
        supportFragmentManager.beginTransaction().apply {
            // Replaces the fragment that a recreation after a config change restores, so one stays.
            replace(R.id.timeline_info_fragment_view, TimeLineDetailFragment(id, isNotAgain))
            commitAllowingStateLoss()
        }
    }
}
