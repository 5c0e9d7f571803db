/*
 * Helpers that convert dp to pixels through DisplayUtils and set or read View visibility. Hiding
 * uses GONE, while isHidden counts both GONE and INVISIBLE as hidden.
 */
package com.zalrebex.zangi

import android.view.View
import com.zalrebex.zangi.utils.DisplayUtils

fun Int.dp(): Int {
    return DisplayUtils.dpToPx(this)
}

fun Float.dp(): Float {
    return DisplayUtils.dpToPx(this)
}

fun dpToPx(dp: Int): Int = DisplayUtils.dpToPx(dp)

@JvmName("intDpToPx")
fun Int.dpToPx(): Int = DisplayUtils.dpToPx(this)

fun View.show() {
    visibility = View.VISIBLE
}

fun View.setHidden(hidden: Boolean) {
    visibility = if (hidden) View.GONE else View.VISIBLE
}

@JvmName("hideView")
fun hide(view: View) = view.hide()

fun View.hide() {
    visibility = View.GONE
}

fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

fun View.isHidden(): Boolean {
    return visibility == View.GONE || visibility == View.INVISIBLE
}

/**
 * Linear interpolation from a to b: alpha 0 gives a and alpha 1 gives b, so a=10, b=20, alpha=0.25
 * gives 12.5.
 */
fun lerp(a: Float, b: Float, alpha: Float): Float = a + alpha * (b - a)
