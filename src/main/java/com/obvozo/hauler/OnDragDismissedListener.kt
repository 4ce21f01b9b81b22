// Told by a HaulerView when a drag is released past its dismiss distance.
package com.obvozo.hauler

interface OnDragDismissedListener {
    /**
     * Called once for each release past the dismiss distance, and never for a spring-back.
     */
    fun onDismissed(dragDirection: DragDirection)
}
