/*
 * Shows the terms screen, whose top button finishes the activity through throttled clicks. On
 * every resume it tells the embedded TermFragment which tab to show, using the intent's isTerms
 * extra (false when the extra is missing).
 */
package com.zalredex.christianlove.screen.signup

import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseActivity
import com.zalredex.christianlove.screen.seeting.question.term.TermFragment
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.throttleClicks

class TermActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_terms)
        autoDisposable(throttleClicks(findViewById<AppCompatImageView>(R.id.terms_top_btn)), scopeProvider).subscribe {
            finish()
        }
    }

    /**
     * The as cast throws if R.id.terms_fragment is missing or is not a TermFragment.
     */
    override fun onResume() {
        super.onResume()
        (supportFragmentManager.findFragmentById(R.id.terms_fragment) as TermFragment).currentTab(
            intent.getBooleanExtra("isTerms", false))

    }
}
