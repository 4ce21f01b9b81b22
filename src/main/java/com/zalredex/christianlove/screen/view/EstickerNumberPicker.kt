/*
 * Draws a vertical number wheel that the user drags up or down, with the selected value between
 * two primary-colored lines and two fading neighbors above and below. Drag deltas go into speed,
 * and updateScroll adds them to the pixel offset scroll. It turns whole rows of offset into steps
 * of _number and wraps or clamps the value against min and max; onDraw paints from those two
 * fields. On release an UpdateThread posts ticks to the UI thread that slow speed, pull scroll
 * back to zero, and then report the settled number to the listener. A new touch interrupts that
 * thread before dragging resumes.
 */
package com.zalredex.christianlove.screen.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.zalredex.christianlove.R

import kotlin.math.abs

class EstickerNumberPicker : View {

    interface OnNumberPickListener {
        fun onNumberPick(num: Int)
    }

    companion object {
        /**
         * Shared by every instance and rewritten by each constructor with the colorPrimary
         * resource; onDraw uses it only for the two selection lines.
         */
        private var primary = 0
    }

    /**
     * Optional labels from the texts attribute; index 0 stands for min, so getText shows them in
     * place of digits for min, min+1, and so on.
     */
    private val texts = mutableListOf<String>()

    private var listener: OnNumberPickListener? = null

    // Backing fields are written directly where the setters' side effects are unwanted
    private var _number = 0
    /**
     * Setting it drops any drag offset and fling speed, then runs updateScroll so a value outside
     * min..max is wrapped or clamped before the redraw.
     */
    var number: Int
        get() = _number
        set(value) {
            _number = value
            scroll = 0f
            speed = 0f
            updateScroll()
            invalidate()
        }

    private val textSize: Float
    /**
     * True only when a bound came from XML or from the min/max setters; without it that side of
     * the wheel is unbounded even though _min or _max reads 0.
     */
    private var hasMin = false
    private var hasMax = false

    private var _min = 0
    var min: Int
        get() = _min
        set(value) {
            _min = value
            hasMin = true
            speed = 0f
            updateScroll()
            invalidate()
        }

    private var _max = 0
    var max: Int
        get() = _max
        set(value) {
            _max = value
            hasMax = true
            speed = 0f
            updateScroll()
            invalidate()
        }

    private var loop = false
    private val digits: Int

    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs
    ) {
        primary = ContextCompat.getColor(context, R.color.colorPrimary)
        val ta = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.EstickerNumberPicker,
            0,
            0
        )
        _number = ta.getInt(R.styleable.EstickerNumberPicker_value, 0)
        textSize = ta.getDimension(
            R.styleable.EstickerNumberPicker_textSize, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                14f, resources.displayMetrics
            )
        )
        hasMin = ta.hasValue(R.styleable.EstickerNumberPicker_min)
        hasMax = ta.hasValue(R.styleable.EstickerNumberPicker_max)
        _min = ta.getInt(R.styleable.EstickerNumberPicker_min, 0)
        _max = ta.getInt(R.styleable.EstickerNumberPicker_max, 0)
        loop = ta.getBoolean(R.styleable.EstickerNumberPicker_loop, false)
        // Minimum width for zero-padded numbers, so digits 2 shows 5 as 05.
        digits = ta.getInt(R.styleable.EstickerNumberPicker_digits, 1)

        val array = ta.getResourceId(R.styleable.EstickerNumberPicker_texts, 0)
        if (array != 0) {
            texts.addAll(resources.getStringArray(array).toList())
        }
        ta.recycle()
    }

    /**
     * Pixel offset of the wheel from its rest position, kept within about half a row by
     * updateScroll; positive values move the rows down.
     */
    private var scroll = 0f
    /**
     * Pixels added to scroll on each update: the last drag delta while touching, then decayed
     * toward zero by UpdateThread.
     */
    private var speed = 0f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = Paint()
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.textSize = textSize
        paint.textAlign = Paint.Align.CENTER
        paint.strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1f, resources.displayMetrics
        )
        paint.color = Color.BLACK
        // Rows sit a third of the height apart, with number-2 through number+2 at height/2 plus
        // -2/3, -1/3, 0, 1/3 and 2/3 of the height, all shifted by scroll. Rows that would fall
        // below min stay blank unless the wheel loops, in which case max and its neighbors fill
        // them.
        if (!hasMin || number != min) {
            if (hasMin && number - 1 == min) {
                if (loop && hasMax) {
                    drawText(
                        canvas, getText(max), height / 2f - height * 2 / 3f + scroll, paint
                    )
                }
            } else {
                drawText(
                    canvas, getText(number - 2), height / 2f - height * 2 / 3f + scroll, paint
                )
            }
            drawText(
                canvas, getText(number - 1), height / 2f - height / 3f + scroll, paint
            )
        } else if (loop && hasMax) {
            drawText(
                canvas,
                getText(max - 1),
                height / 2f - height * 2 / 3f + scroll,
                paint
            )
            drawText(
                canvas,
                getText(max),
                height / 2f - height / 3f + scroll,
                paint
            )
        }
        drawText(canvas, getText(number), height / 2f + scroll, paint)
        // Mirror of the upper half: past max, the rows below show min and min+1 only when looping.
        if (hasMax && number == max) {
            if (loop && hasMin) {
                drawText(
                    canvas, getText(min), height / 2f + height / 3f + scroll, paint
                )
                drawText(
                    canvas, getText(min + 1), height / 2f + height * 2 / 3f + scroll, paint
                )
            }
        } else {
            drawText(
                canvas, getText(number + 1), height / 2f + height / 3f + scroll, paint
            )
            if (hasMax && number + 1 == max) {
                if (loop && hasMin) {
                    drawText(
                        canvas, getText(min), height / 2f + height * 2 / 3f + scroll, paint
                    )
                }
            } else {
                drawText(
                    canvas, getText(number + 2), height / 2f + height * 2 / 3f + scroll, paint
                )
            }
        }

        // The selection band is the middle third, between these two lines.
        paint.color = primary
        canvas.drawLine(0f, height / 3f, width.toFloat(), height / 3f, paint)
        canvas.drawLine(0f, height * 2 / 3f, width.toFloat(), height * 2 / 3f, paint)
    }

    private fun drawText(canvas: Canvas, text: String, y: Float, paint: Paint) {
        // Opacity falls with distance from the vertical center: 255 at the center, and with height
        // 300, 255 - (100/150*200) = 122 one row away.
        paint.color = Color.argb(
            255 - (abs(height / 2 - y) / (height / 2) * 200).toInt(),
            0,
            0,
            0
        )
        // Shifting by half of descent plus ascent centers the glyphs vertically on y instead of
        // putting the baseline there.
        canvas.drawText(
            text, width / 2f, y - (paint.descent() + paint.ascent()) / 2f, paint
        )
    }

    fun getText(num: Int): String {
        // Labels are found by offset from min, so with min 1 and texts AM, PM, getText(2) is PM,
        // while getText(3) falls back to a padded number.
        return if (num >= min && num - min < texts.size) texts[num - min] else String.format("%0${digits}d", num)
    }

    fun setAPPM(text: String) {
        // Replaces the label shown for min.
        texts[0] = text
    }

    private var ty = 0f
    private var thread: UpdateThread? = null
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Stops any running fling, so the finger takes over from the current offset.
                thread?.apply {
                    if (isAlive && !isInterrupted) interrupt()
                }
                ty = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // The move delta becomes speed, so updateScroll applies exactly the finger's
                // motion, and it stays as the starting fling speed when the finger lifts.
                speed = event.y - ty
                updateScroll()
                ty = event.y
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Each release starts a fresh thread, which carries the last move delta as fling
                // speed and then eases scroll back to rest.
                thread = UpdateThread()
                thread?.start()
            }
        }
        return true
    }

    private fun updateScroll() {
        scroll += speed
        // Whole rows first: with height 300 a row is 100 px, so scroll 250 gives round 2, number
        // drops by 2 and scroll becomes 50. Dragging down (positive scroll) lowers the number.
        if (abs(scroll) >= height / 3f) {
            val round = (scroll / (height / 3f)).toInt()
            _number -= round
            scroll -= height / 3f * round
        }
        // Past half a row the next row is nearer the band, so the number steps and scroll changes
        // sign: with height 300, scroll 70 becomes number-1 with scroll -30.
        if (abs(scroll) > height / 6f) {
            _number += if (scroll < 0) 1 else -1
            scroll = if (scroll < 0) scroll + height / 3f
            else scroll - height / 3f
        }
        // Wrapping maps one step below min to max: with min 0 and max 9, -1 becomes 9 - 1 + 1 = 9,
        // and 10 becomes 0 + 1 - 1 = 0. Without looping the value is clamped and the offset
        // dropped.
        if (hasMin && number < min) when {
            loop && hasMax -> {
                _number = max - (min - number) + 1
            }
            else -> {
                _number = min
                scroll = 0f
            }
        } else if (hasMax && number > max) when {
            loop && hasMin -> {
                _number = min + (number - max) - 1
            }
            else -> {
                _number = max
                scroll = 0f
            }
        }
        // At a non-looping end, any offset toward the missing neighbor and the remaining speed are
        // cancelled, so the wheel cannot be pulled past the bound.
        if (hasMin && number == min && scroll > 0 && !(loop && hasMax)) {
            speed = 0f
            scroll = 0f
        } else if (hasMax && number == max && scroll < 0 && !(loop && hasMin)) {
            speed = 0f
            scroll = 0f
        }
    }

    fun setOnNumberPickListener(l: OnNumberPickListener?) {
        listener = l
    }

    inner class UpdateThread : Thread() {
        override fun run() {
            // Runs until both speed and scroll reach zero, sleeping about one display frame (16
            // ms) per pass.
            while (speed != 0f || scroll != 0f) {
                try {
                    post {
                        // Each tick first slows speed by 1 px toward zero. Only once speed is zero
                        // does scroll move 10 px back toward rest, and updateScroll then turns
                        // that into steps.
                        when {
                            speed > 0 -> {
                                speed -= 1
                                if (speed < 0) speed = 0f
                            }
                            speed < 0 -> {
                                speed += 1
                                if (speed > 0) speed = 0f
                            }
                            scroll > 0 -> {
                                scroll -= 10
                                if (scroll < 0) scroll = 0f
                            }
                            scroll < 0 -> {
                                scroll += 10
                                if (scroll > 0) scroll = 0f
                            }
                        }
                        updateScroll()
                        invalidate()
                    }
                    // An interrupt from a new touch ends this thread; the touch's own release
                    // starts the next one.
                    sleep(16)
                } catch (e: InterruptedException) {
                    return
                }
            }
            // Reached only after the wheel has stopped; a thread ended by interruption returns
            // above and never reports.
            post { listener?.onNumberPick(number) }
        }
    }
}
