// Colour helpers for the hauler package.
package com.obvozo.hauler

object ColorUtils {

    /**
     * Returns [color] with its alpha byte replaced by [alpha] (0-255).
     */
    fun modifyAlpha(color: Int, alpha: Int): Int {
        // Only the low byte of alpha counts. For example, alpha 0x80 on 0xFF112233 gives
        // 0x80112233.
        return (color and 0x00FFFFFF) or ((alpha and 0xFF) shl 24)
    }
}
