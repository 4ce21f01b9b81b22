package com.zalredex.christianlove.screen.store.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves half of space around every item, so neighbours stand space apart.
 */
class PayItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Integer halves: space 10 gives 5 per side, but 9 gives 4, so neighbours stand 8 apart.
        // List edges get a half too.
        outRect.set(space / 2, space / 2, space / 2, space / 2)
    }
}
