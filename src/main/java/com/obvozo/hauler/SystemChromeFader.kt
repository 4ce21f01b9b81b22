/*
 * Fades the activity's status bar while a view is dragged and clears window colors on dismissal.
 */
package com.obvozo.hauler

import android.app.Activity
import android.graphics.Color

class SystemChromeFader(private val activity: Activity) {

    /**
     * Lazy, so the alpha seen on first use becomes the fixed baseline that later fades scale from
     * and restore to.
     */
    private val statusBarAlpha: Int by lazy {
        Color.alpha(statusBarColor)
    }

    fun onDrag(elasticOffsetPixels: Float, rawOffset: Float) {
        if (elasticOffsetPixels != 0.0F) {
            activity.window.statusBarColor =
                ColorUtils.modifyAlpha(statusBarColor, getNewAlpha(rawOffset))
        } else if (elasticOffsetPixels == 0.0F) {
            activity.window.statusBarColor = ColorUtils.modifyAlpha(statusBarColor, statusBarAlpha)
        }
    }

    /**
     * Read live from the window, so the color handed on keeps whatever alpha an earlier drag set.
     */
    private val statusBarColor: Int
        get() = activity.window.statusBarColor


    /**
     * Example: baseline 255 and rawOffset 0.4 give (0.6 × 255).toInt() = 153.
     */
    private fun getNewAlpha(rawOffset: Float): Int {
        return ((1.0F - rawOffset) * statusBarAlpha).toInt()
    }

    fun onDismiss() {
        activity.window.decorView.setBackgroundColor(Color.TRANSPARENT)
        activity.window.navigationBarColor =
            ColorUtils.modifyAlpha(activity.window.navigationBarColor, android.graphics.Color.TRANSPARENT)
    }
}
