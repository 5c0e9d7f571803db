/*
 * Builds, with Anko, the footer row of a cache list: a relative layout with a fixed label on the
 * start side, a size text and a progress spinner sharing the end side, and a thin divider along
 * the bottom. The size text starts hidden and the spinner visible. The ids set here are the ones
 * CacheFooterViewHolder looks up to swap those two views once a size is known.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import com.zalrebex.zangi.screens.LayoutParamsUtils
import com.bibimessenger.bibi.R

import org.jetbrains.anko.*

class CacheFooterUi : AnkoComponent<ViewGroup> {

    private var context: Context? = null

    constructor(_context: Context) {
        this.context = _context
    }

    override fun createView(ui: AnkoContext<ViewGroup>): View {
        return with(ui) {
            relativeLayout {
                // This label's fixed 50dp height sets the row height, since the size text and
                // spinner only match the parent's height.
                textView {
                    // CacheFooterViewHolder looks up this id but never changes the label's text.
                    id = R.id.cache_footer_text
                    text = resources.getString(R.string.clear_cache)
                    singleLine = true
                    setTextColor(resources.getColor(R.color.color_dark_gray))
                    textSize = 16f
                    gravity = Gravity.CENTER_VERTICAL
                    typeface = Typeface.SANS_SERIF
                }.lparams(wrapContent, dip(50)) {
                    alignParentStart()
                    startMargin = dip(16)
                }

                textView {
                    id = R.id.cache_footer_size
                    singleLine = true
                    setTextColor(resources.getColor(R.color.app_main_color))
                    textSize = 16f
                    typeface = Typeface.SANS_SERIF
                    // Hidden until the holder is bound with a non-empty value, which also hides
                    // the spinner.
                    visibility = View.GONE
                }.lparams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT) {
                    LayoutParamsUtils.setHorizontalMargin(this, dip(16))
                    alignParentEnd()
                    centerVertical()
                    gravity = Gravity.CENTER_VERTICAL
                }

                // Takes the same end slot as the size text, so only one of the two is meant to be
                // visible at a time.
                progressBar {
                    id = R.id.cache_footer_progress
                    visibility = View.VISIBLE
                    leftPadding = dip(16)
                    rightPadding = dip(16)
                }.lparams(dip(56), matchParent) {
                    alignParentEnd()
                    centerVertical()
                    gravity = Gravity.CENTER_VERTICAL
                }

                // A 0.5dp hairline divider at the bottom edge, inset 16dp on both sides.
                view {
                    backgroundColor = resources.getColor(R.color.divider_color)
                }.lparams(ViewGroup.LayoutParams.MATCH_PARENT, dip(0.5f).toInt()) {
                    alignParentBottom()
                    LayoutParamsUtils.setHorizontalMargin(this, dip(16))
                }
            }
        }

    }
}
