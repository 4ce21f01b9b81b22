// The direction a HaulerView was dragged when it was dismissed.
package com.obvozo.hauler

/**
 * DOWN means the finger moved toward larger screen y, and UP toward smaller y.
 */
enum class DragDirection {
    UP,
    DOWN
}
