/*
 * Builds one row of a cache list in code with the Anko DSL instead of XML. A vertical LinearLayout
 * holds a RelativeLayout row and a 0.5dp divider below it. The row places a 40dp avatar at the
 * start, a single-line name beside it, and a size label and a progress bar at the end. The size
 * label and the progress bar are pinned to the same parent-end slot. The size label starts GONE
 * and the progress bar starts VISIBLE, so only one of them shows in that slot at a time. Callers
 * find the child views by the cache_* ids set here.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.zalrebex.zangi.screens.LayoutParamsUtils
import com.bibimessenger.bibi.R
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class CacheRowLayout(_context: Context) : AnkoComponent<ViewGroup> {
    private var context: Context = _context

    override fun createView(ui: AnkoContext<ViewGroup>): View {
        return with(ui) {
            linearLayout {
                orientation = LinearLayout.VERTICAL
                backgroundColor = R.color.settings_page_bg_color
                backgroundResource = R.drawable.list_item_or_button_click_riple_hover
                relativeLayout {
                    backgroundColor = R.color.settings_page_bg_color
                    backgroundResource = R.color.outgoing_screen_buttons_menu_disable_circke_stroke_full_transparent_color
                    imageView {
                        id = R.id.cache_avatar
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }.lparams(dip(40), dip(40)) {
                        // Start/end rules exist only from API 17 (JELLY_BEAN_MR1), so older
                        // devices fall back to the matching left/right rule; the same split
                        // repeats for every child below.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            addRule(RelativeLayout.ALIGN_PARENT_START)
                        } else {
                            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                        }
                    }
                    textView {
                        id = R.id.cache_name
                        singleLine = true
                        textColor = resources.getColor(R.color.primary_text_color_in_settings_page)
                        textSize = 16f
                        gravity = Gravity.CENTER_VERTICAL
                        typeface = Typeface.SANS_SERIF
                        ellipsize = TextUtils.TruncateAt.END
                    }.lparams(wrapContent, matchParent) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            // Anchoring to the avatar's id keeps the name beside the image rather
                            // than on top of it, which is why the avatar must be declared first
                            // with its id set.
                            addRule(RelativeLayout.END_OF, R.id.cache_avatar)
                        } else {
                            addRule(RelativeLayout.RIGHT_OF, R.id.cache_avatar)
                        }

                        addRule(RelativeLayout.CENTER_VERTICAL)
                        // The 80dp end margin keeps the name clear of the end slot, which is 56dp
                        // wide when the progress bar shows, so long names are cut by the END
                        // ellipsize instead of running under it.
                        LayoutParamsUtils.setMarginEndCompat(this, dip(80))
                        // A 14dp gap separates the name from the 40dp avatar; on API 17+
                        // marginStart mirrors it for right-to-left layouts, otherwise it is a
                        // plain left margin.
                        val startMargin = dip(14)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            marginStart = startMargin
                        } else {
                            leftMargin = startMargin
                        }
                        // sets the gravity of the enclosing RelativeLayout
                        gravity = Gravity.START
                    }
                    textView {
                        id = R.id.cache_size
                        singleLine = true
                        textColor = resources.getColor(R.color.app_main_color)
                        textSize = 16f
                        // Starts hidden so that the progress bar, which occupies the same end
                        // position, is what shows at first.
                        visibility = View.GONE
                        typeface = Typeface.SANS_SERIF
                    }.lparams(wrapContent, matchParent) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            addRule(RelativeLayout.ALIGN_PARENT_END)
                        } else {
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        }
                        addRule(RelativeLayout.CENTER_VERTICAL)
                        gravity = Gravity.CENTER_VERTICAL
                    }
                    // With a 56dp width and 16dp padding on each side, the spinner itself gets
                    // 24dp.
                    progressBar {
                        id = R.id.cache_progress_adapter
                        visibility = View.VISIBLE
                        leftPadding = dip(16)
                        rightPadding = dip(16)
                    }.lparams(dip(56), matchParent) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            addRule(RelativeLayout.ALIGN_PARENT_END)
                        } else {
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        }
                        addRule(RelativeLayout.CENTER_VERTICAL)
                        gravity = Gravity.CENTER_VERTICAL
                    }
                }.lparams(wrapContent, wrapContent) {
                    // The 6dp vertical and 14dp horizontal margins inset the whole row from the
                    // list item's edges and from the divider.
                    topMargin = dip(6)
                    leftMargin = dip(14)
                    rightMargin = dip(14)
                    bottomMargin = dip(6)
                }

                // A half-dp divider line: dip(0.5f) rounds by screen density, for example 1px at
                // density 2.
                view {
                    backgroundColor = resources.getColor(R.color.divider_color)
                }.lparams(matchParent, dip(0.5f))
            }
        }
    }
}
