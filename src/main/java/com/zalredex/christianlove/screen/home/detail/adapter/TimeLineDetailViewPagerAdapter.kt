/*
 * Fills a ViewPager with centre-cropped image pages, one per photo URL, with no views reused.
 */
package com.zalredex.christianlove.screen.home.detail.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.PagerAdapter
import com.zalredex.christianlove.utils.imageLoad

/**
 * One page per profile photo.
 */
class TimeLineDetailViewPagerAdapter(private val photos: List<String>) : PagerAdapter() {

    override fun getCount(): Int = photos.size

    /**
     * instantiateItem returns the page view itself as its key, so a page matches its key only when
     * both are the same view.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        AppCompatImageView(container.context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            imageLoad(photos[position])
            container.addView(this)
        }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Removes the exact view that instantiateItem added for this position.
        container.removeView(`object` as View)
    }
}
