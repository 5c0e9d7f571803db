// Stand-in for the Anko library's view property extensions, dimension helpers and size constants: only
// the members this app calls. The setters hand on to the platform setters; dip converts with the
// display density and truncates to whole pixels.
package org.jetbrains.anko

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

/** dp to whole pixels: value * density, truncated (0.5dp gives 1px at densities 2 and 3). */
fun View.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun View.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()

/** A dimension resource in whole pixels. */
fun View.dimen(resource: Int): Int = resources.getDimensionPixelSize(resource)

/** Sets a plain color background; reads back only such a background. */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color
        ?: throw IllegalStateException("The background of $this is not a plain color")
    set(value) = setBackgroundColor(value)

/** Write-only: the platform keeps no resource id for a background. */
var View.backgroundResource: Int
    get() = throw UnsupportedOperationException("backgroundResource can only be set")
    set(value) = setBackgroundResource(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

var TextView.singleLine: Boolean
    get() = isSingleLine
    set(value) = setSingleLine(value)

var View.leftPadding: Int
    get() = paddingLeft
    set(value) = setPadding(value, paddingTop, paddingRight, paddingBottom)

var View.rightPadding: Int
    get() = paddingRight
    set(value) = setPadding(paddingLeft, paddingTop, value, paddingBottom)

var View.bottomPadding: Int
    get() = paddingBottom
    set(value) = setPadding(paddingLeft, paddingTop, paddingRight, value)
