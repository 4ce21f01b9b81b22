// A FrameLayout the user drags up or down; released past dragDismissDistance it reports the direction, else it springs back.
package com.obvozo.hauler

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.sign

/**
 * ELASTICITY scales the log-damped offset. A drag equal to dragDismissDistance has fraction 1, so
 * the content moves 0.5 × distance × ln 2, about 0.35 × distance, and lags well behind the finger.
 */
private const val ELASTICITY = 0.5F

class HaulerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * How far (px) the finger must travel before a release dismisses.
     */
    var dragDismissDistance: Float = 100 * resources.displayMetrics.density

    /**
     * Set through setOnDragDismissedListener. While it is null a dismiss reaches no one, though
     * the fader still hears it.
     */
    private var onDragDismissedListener: OnDragDismissedListener? = null

    /**
     * Fades the status bar while dragging; only when the view sits in an Activity.
     */
    private val systemChromeFader: SystemChromeFader? by lazy {
        // Outside an Activity this stays null, and every fader call below is skipped through the
        // safe call.
        findActivity()?.let { SystemChromeFader(it) }
    }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0.0F
    private var downY = 0.0F
    /**
     * Both intercept and touch handling share this flag, so a child keeps taps and sideways moves
     * until a vertical drag passes the slop.
     */
    private var dragging = false

    fun setOnDragDismissedListener(onDragDismissedListener: OnDragDismissedListener?) {
        this.onDragDismissedListener = onDragDismissedListener
    }

    /**
     * Returning true on a move takes the gesture from the children, and later events go to
     * onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startTouch(ev)
            MotionEvent.ACTION_MOVE -> if (!dragging) dragging = passedSlop(ev)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return dragging
    }

    /**
     * Returns true even when no child took the down event, so this view still receives the moves
     * that follow.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startTouch(ev)
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) dragging = passedSlop(ev)
                // Distances come from raw screen coordinates, so translating this view does not
                // change the measured drag.
                if (dragging) drag(ev.rawY - downY)
            }
            MotionEvent.ACTION_UP -> if (dragging) release(ev.rawY - downY)
            MotionEvent.ACTION_CANCEL -> if (dragging) springBack()
        }
        return true
    }

    private fun startTouch(ev: MotionEvent) {
        // Cancelling a running spring-back lets a new touch pick the content up where it currently
        // is.
        animate().cancel()
        downX = ev.rawX
        downY = ev.rawY
        dragging = false
    }

    private fun passedSlop(ev: MotionEvent): Boolean {
        val dy = abs(ev.rawY - downY)
        // Vertical travel must beat both the slop and the horizontal travel. For example, dy 20
        // with dx 25 does not start a drag.
        return dy > touchSlop && dy > abs(ev.rawX - downX)
    }

    /**
     * Moves the content less than the finger (log damping) and tells the fader how far along it is.
     */
    private fun drag(totalDrag: Float) {
        // fraction may exceed 1 for the translation, but the fader receives it capped at 1.
        val fraction = abs(totalDrag) / dragDismissDistance
        translationY = sign(totalDrag) * dragDismissDistance * ELASTICITY * ln(1.0F + fraction)
        systemChromeFader?.onDrag(translationY, min(1.0F, fraction))
    }

    private fun release(totalDrag: Float) {
        dragging = false
        // The dismiss test uses finger travel, not the damped translationY. On dismiss the view is
        // left where it is rather than sprung back.
        if (abs(totalDrag) >= dragDismissDistance) {
            systemChromeFader?.onDismiss()
            // A positive totalDrag means the finger moved down the screen.
            onDragDismissedListener?.onDismissed(if (totalDrag > 0) DragDirection.DOWN else DragDirection.UP)
        } else {
            springBack()
        }
    }

    private fun springBack() {
        dragging = false
        animate().translationY(0.0F).setDuration(200L).setInterpolator(DecelerateInterpolator()).start()
        // Offset 0 and fraction 0 tell the fader the drag has been undone.
        systemChromeFader?.onDrag(0.0F, 0.0F)
    }

    /**
     * Unwraps the chain of ContextWrappers through baseContext until it meets an Activity. If the
     * chain ends before one, it returns null.
     */
    private fun findActivity(): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }
}
