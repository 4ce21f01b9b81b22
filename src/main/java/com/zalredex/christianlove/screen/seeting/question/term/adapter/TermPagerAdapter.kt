/*
 * Shows two scrollable pages built from the same text layout: page 0 renders the terms-of-service
 * HTML and page 1 renders the privacy HTML. instantiateItem inflates a page, adds it to the
 * container and returns that same View as the page key. That is why isViewFromObject compares the
 * view to the key directly, and why destroyItem casts the key back to a View to remove it.
 */
package com.zalredex.christianlove.screen.seeting.question.term.adapter

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.PagerAdapter
import com.zalredex.christianlove.R

class TermPagerAdapter(private val tos: String, private val privacy: String) : PagerAdapter() {
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_term_text, container, false)
        // Positions other than 0 and 1 get the inflated layout with no text set, but getCount
        // keeps the pager to these two.
        when (position) {
            0 -> {
                val text = view.findViewById<AppCompatTextView>(R.id.content)
                // On API 24 and up the compact HTML mode is used; older devices fall back to the
                // single-argument fromHtml.
                text.text =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                                tos,
                                Html.FROM_HTML_MODE_COMPACT
                        )
                        else
                            Html.fromHtml(tos)
            }
            1 -> {
                val text = view.findViewById<AppCompatTextView>(R.id.content)
                text.text =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                                privacy,
                                Html.FROM_HTML_MODE_COMPACT
                        )
                        else
                            Html.fromHtml(privacy)
            }
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int = 2
}
