/*
 * Lets callers pass a lambda, wrapping it in an OnDragDismissedListener that forwards each drag
 * direction.
 */
package com.obvozo.hauler

inline fun HaulerView.setOnDragDismissedListener(crossinline onDragDismissedListener: (DragDirection) -> Unit) {
    setOnDragDismissedListener(object : OnDragDismissedListener {
        override fun onDismissed(dragDirection: DragDirection) {
            onDragDismissedListener(dragDirection)
        }
    })
}
