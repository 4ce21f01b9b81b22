// Stand-in for RxBinding 2's rxbinding-recyclerview-v7 (built on the support library, which is not
// served): hands on to RxBinding 3's recyclerview scroll events.
package com.jakewharton.rxbinding2.support.v7.widget

import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.recyclerview.scrollEvents
import io.reactivex.Observable

object RxRecyclerView {

    @JvmStatic
    fun scrollEvents(view: RecyclerView): Observable<RecyclerViewScrollEvent> =
        view.scrollEvents().map { RecyclerViewScrollEvent(it.dy) }
}

/**
 * Lacks RxBinding's view() and dx().
 */
class RecyclerViewScrollEvent(private val dy: Int) {
    fun dy(): Int = dy
}
