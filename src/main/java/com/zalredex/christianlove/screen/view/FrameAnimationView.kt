/*
 * Plays a numbered sequence of drawable frames in an image view by stepping through resource ids
 * on a background thread. set builds the id array from a name prefix and an index range and shows
 * the first frame. start launches an AnimThread that posts each frame to the UI thread with speed
 * milliseconds between them. current stays -1 during a run; any other value stops both the loop
 * and the pending posts.
 */
package com.zalredex.christianlove.screen.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import com.zalredex.christianlove.R

class FrameAnimationView : AppCompatImageView {

    interface OnAnimationListener {
        fun onAnimationFinish(v: FrameAnimationView)
    }

    var startTime = 0L
    private var offset = 0L
    private val speed: Long
    lateinit var frames: IntArray
    @Volatile
    var isPlaying = false
        private set
    @Volatile
    var current = -1

    private var listener: OnAnimationListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val ta = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.FrameAnimationView,
            0,
            0
        )
        val format = ta.getString(R.styleable.FrameAnimationView_format)
        val from = ta.getInt(R.styleable.FrameAnimationView_from, 0)
        val to = ta.getInt(R.styleable.FrameAnimationView_to, 0)
        val digits = ta.getInt(R.styleable.FrameAnimationView_digits, 1)
        // Milliseconds between frames; 3 when the attribute is absent.
        speed = ta.getInt(R.styleable.FrameAnimationView_speed, 3).toLong()
        ta.recycle()
        set(format, from, to, digits)
    }

    fun set(name: String?, start: Int, end: Int, digits: Int) {
        frames = IntArray(end - start + 1)
        var i = start
        while (i <= end) {
            // Names are the prefix plus a zero-padded index, so prefix f, digits 3 and i 7 give
            // f007, looked up as a drawable in this package; an unknown name yields id 0.
            val frameName = String.format(name + "%0${digits}d", i)
            frames[i - start] = resources.getIdentifier(
                frameName, "drawable", context.packageName
            )
            ++i
        }
        setImageResource(frames[0])
    }

    fun start() {
        // A second call during a run is ignored.
        if (isPlaying) return
        current = -1
        isPlaying = true
        startTime = System.currentTimeMillis()
        AnimThread().start()
    }

    inner class AnimThread : Thread() {
        override fun run() {
            try {
                sleep(offset)
                for (i in frames.indices) {
                    // A current other than -1, written by the last frame or by a caller, or a
                    // cleared isPlaying, ends this run and leaves the index reached in current.
                    if (current != -1 || !isPlaying) {
                        current = i
                        return
                    }
                    isPlaying = true
                    post {
                        if (current != -1) return@post
                        setImageResource(frames[i])
                        // The last frame ends the playback, so start() plays again; a listener, when
                        // set, is told.
                        if (i == frames.size - 1) {
                            current = i
                            listener?.onAnimationFinish(this@FrameAnimationView)
                            isPlaying = false
                        }
                    }
                    sleep(speed)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
