/*
 * Builds the data-storage settings screen for DataStorageActivity with Anko. The screen holds an
 * autosave switch, a keep-media row showing the stored retention choice, a cache-usage row with a
 * size label and a spinner, and two explanatory texts. The switch state and the retention label
 * are read from ZangiEngine's preferences service when the view is built, and the switch writes
 * back on each change. The settings list (contentLayout) and a hidden fragment container share one
 * root. Tapping the cache row hides the list, shows the container and asks the activity to put its
 * cache fragment there. The exposed view fields are null until createView has run.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.os.Build
import android.support.v7.widget.SwitchCompat
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.dpToPx
import com.bibimessenger.bibi.R
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.appcompat.v7.switchCompat
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onCheckedChange
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * Each createView call builds a fresh tree and reassigns every field below to its new views, so
 * the fields always point at the most recently built tree.
 */
class CacheUsageSettingsView(private val context: Context) : AnkoComponent<DataStorageActivity> {
    /**
     * Assigned while the autosave row is built and kept private to this class.
     */
    private var autosaveContainer: RelativeLayout? = null
    private var autosaveCheckBox: SwitchCompat? = null

    private var keepMediaContainer: RelativeLayout? = null
    /**
     * Label showing the current keep-media choice. It can be read from outside but is set only
     * inside createView.
     */
    var keepMediaModeText: TextView? = null
        private set

    private var cacheContainer: RelativeLayout? = null
    /**
     * Starts GONE and shares its end-aligned slot with cacheProgress, so the two overlap if both
     * are made visible.
     */
    var cacheSizeText: TextView? = null
        private set
    /**
     * Starts VISIBLE, so the cache row shows a spinner in the size slot until the visibilities are
     * changed.
     */
    var cacheProgress: ProgressBar? = null
        private set

    /**
     * The vertical settings list; the cache row's click handler sets it to GONE.
     */
    var contentLayout: LinearLayout? = null
        private set
    /**
     * Full-size sibling of contentLayout that receives the cache fragment.
     */
    var cacheFragmentContainer: RelativeLayout? = null
        private set

    /**
     * isRtl comes from the resource bool through the constructor's context and is read once per
     * build. It decides how the two explanatory texts mirror their padding.
     */
    override fun createView(ui: AnkoContext<DataStorageActivity>): RelativeLayout {
        val isRtl = context.resources.getBoolean(R.bool.is_rtl)
        return with(ui) {
            relativeLayout {
                // The root is full width and wraps its height; both of its children ask for
                // matchParent in both directions and sit on top of each other.
                layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)

                verticalLayout {
                    contentLayout = this

                    relativeLayout {
                        autosaveContainer = this
                        id = R.id.autosave_container
                        // Left, top, right, bottom padding taken from shared settings-page
                        // dimensions, converted to whole pixels by getDimensionPixelOffset.
                        setPadding(
                                this.resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                                this.resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin),
                                this.resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin),
                                this.resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
                        )

                        // Ripple background gives the row touch feedback; this row has no click
                        // handler of its own.
                        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
                        textView {
                            text = this.resources.getString(R.string.autosave_to_gallery)
                            textColor = this.resources.getColor(R.color.color_black_text_color)
                            textSize = 16f
                            // setPaddingRelative exists only from API 17. The 50dp end padding
                            // keeps the label from running under the switch, which is aligned to
                            // the parent's end. Older devices pad the right side instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                setPaddingRelative(0, 0, dpToPx(50), 0)
                            } else {
                                setPadding(0, 0, dpToPx(50), 0)
                            }
                        }

                        switchCompat {
                            autosaveCheckBox = this
                            id = R.id.autosave_check_box
                            var engine = ZangiEngine.getInstance()
                            // Defaults to true when the key was never stored. isChecked is set
                            // before the listener is attached, so loading the saved state does not
                            // write it back.
                            isChecked = engine.getPreferencesService().getBoolean("AUSTOSAVE_SETTINGS", true)
                            // Every change of checked state, including one made in code later, is
                            // persisted at once under the same key that was read above.
                            onCheckedChange { _, isChecked ->
                                var engine = ZangiEngine.getInstance()
                                engine.getPreferencesService().putBoolean("AUSTOSAVE_SETTINGS", isChecked)
                            }

                            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                            // ALIGN_PARENT_END needs API 17; older devices pin the switch to the
                            // right edge.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                params.addRule(RelativeLayout.ALIGN_PARENT_END)
                            } else {
                                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            }
                            // Keeps the switch vertically centred in the row whatever the label's
                            // height.
                            params.addRule(RelativeLayout.CENTER_VERTICAL)
                            layoutParams = params
                        }
                    }.lparams(matchParent, wrapContent) {
                    }

                    relativeLayout {
                        keepMediaContainer = this
                        id = R.id.keep_media_container
                        setPadding(
                                this.resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                                this.resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin),
                                this.resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text),
                                this.resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin)
                        )

                        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
                        // The owner is cast to DataStorageActivity, which shows the keep-media
                        // dialog; this view does not change keepMediaModeText itself.
                        onClick {
                            (ui.owner as DataStorageActivity).keepMediaDialog()
                        }

                        textView {
                            id = R.id.keep_media
                            text = this.resources.getString(R.string.keep_media)
                            textColor = this.resources.getColor(R.color.primary_text_color_in_settings_page)
                            textSize = 16f
                            singleLine = true
                            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                            // References a sibling declared below. RelativeLayout resolves rule
                            // ids at layout time, so the forward reference works and the title's
                            // top and bottom line up with the value label.
                            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.keep_media_current_mode)
                            params.addRule(RelativeLayout.ALIGN_TOP, R.id.keep_media_current_mode)
                            layoutParams = params
                        }

                        textView {
                            keepMediaModeText = this
                            id = R.id.keep_media_current_mode
                            var engine = ZangiEngine.getInstance()
                            // Falls back to FOREVER's value when nothing is stored. For example, a
                            // stored ONE_WEEK.value takes the second branch and shows
                            // R.string.one_week.
                            var keepMediaValue = engine.getPreferencesService().getLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)
                            // There is no else branch: a stored value that matches none of the
                            // four leaves the label without text.
                            when (keepMediaValue) {
                                LiveDuration.KeepMediaEnums.THREE_DAY.value -> {
                                    text = this.resources.getString(R.string.three_days)
                                }
                                LiveDuration.KeepMediaEnums.ONE_WEEK.value -> {
                                    text = this.resources.getString(R.string.one_week)
                                }
                                LiveDuration.KeepMediaEnums.ONE_MONTH.value -> {
                                    text = this.resources.getString(R.string.one_month)
                                }
                                LiveDuration.KeepMediaEnums.FOREVER.value -> {
                                    text = this.resources.getString(R.string.forever)
                                }
                            }

                            textColor = this.resources.getColor(R.color.app_main_color)
                            textSize = 16f

                            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                params.addRule(RelativeLayout.ALIGN_PARENT_END)
                            } else {
                                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            }
                            // Sets the gravity of the enclosing row, not of this text view.
                            this@relativeLayout.setGravity(Gravity.END)
                            layoutParams = params
                        }
                    }.lparams(matchParent, wrapContent) {

                    }

                    textView {
                        // Assigns a fixed width in pixels from the padding dimension rather than
                        // wrapping the text.
                        width = this.resources.getDimensionPixelOffset(R.dimen.padding)
                        // setPadding takes absolute left and right values, so in RTL the
                        // horizontal margins are swapped by hand to keep the wide margin on the
                        // reading end.
                        if (isRtl) {
                            setPadding(
                                    this.resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),
                                    this.resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin),
                                    this.resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                                    this.resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin)
                            )
                        } else {
                            setPadding(
                                    this.resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                                    this.resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin),
                                    this.resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),
                                    this.resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
                            )
                        }

                        // The settings-page background colour sets this text off as a note between
                        // rows rather than a tappable row.
                        backgroundColor = this.resources.getColor(R.color.settings_page_bg_color)
                        text = this.resources.getString(R.string.data_delete_from_storage_info)
                        textSize = 14f
                    }

                    relativeLayout {
                        cacheContainer = this
                        id = R.id.cache_container
                        setPadding(
                                this.resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                                this.resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin),
                                this.resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text),
                                this.resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin)
                        )

                        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
                        // Shows the cache usage fragment in place of the settings list
                        onClick {
                            // Both views were assigned earlier in this same build, so the non-null
                            // assertions hold once the row exists. The list is hidden and the
                            // container shown before the fragment is swapped in.
                            cacheFragmentContainer!!.visibility = View.VISIBLE
                            contentLayout!!.visibility = View.GONE
                            (ui.owner as DataStorageActivity).replaceFragment(R.id.container_cache_usage_fragment, ui.owner.cacheFragment!!)
                        }

                        // Plays no part in the alignment rules of the size label and spinner,
                        // which both reference R.id.cache.
                        textView {
                            id = R.id.cache
                            text = this.resources.getString(R.string.cache_usage)
                            textColor = this.resources.getColor(R.color.color_black_text_color)
                            textSize = 16f
                            singleLine = true
                        }

                        textView {
                            cacheSizeText = this
                            id = R.id.cache_size
                            textColor = this.resources.getColor(R.color.app_main_color)
                            textSize = 16f
                            // Hidden at first, so only the spinner occupies the slot when the
                            // screen opens.
                            visibility = View.GONE
                            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                params.addRule(RelativeLayout.ALIGN_PARENT_END)
                            } else {
                                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            }
                            // Top and bottom are tied to the cache title so the size text sits
                            // level with it, at the row's end.
                            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.cache)
                            params.addRule(RelativeLayout.ALIGN_TOP, R.id.cache)
                            // Sets the row's gravity again, with the same value the progress bar
                            // sets below.
                            this@relativeLayout.setGravity(Gravity.END)
                            layoutParams = params
                        }
                        progressBar {
                            cacheProgress = this
                            id = R.id.cache_progress
                            // Uses the same end-aligned, title-matched rules as cacheSizeText, so
                            // whichever of the two is visible appears in the same place.
                            visibility = View.VISIBLE
                            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                params.addRule(RelativeLayout.ALIGN_PARENT_END)
                            } else {
                                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            }
                            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.cache)
                            params.addRule(RelativeLayout.ALIGN_TOP, R.id.cache)
                            this@relativeLayout.setGravity(Gravity.END)
                            layoutParams = params
                        }
                    }.lparams(matchParent, wrapContent) {

                    }
                    textView {
                        // Mirrors its horizontal padding in RTL the same way as the first note.
                        if (isRtl) {
                            setPadding(
                                    this.resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),
                                    this.resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin),
                                    this.resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                                    this.resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin)
                            )
                        } else {
                            setPadding(
                                    this.resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                                    this.resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin),
                                    this.resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),
                                    this.resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
                            )
                        }

                        backgroundColor = this.resources.getColor(R.color.settings_page_bg_color)
                        text = this.resources.getString(R.string.detailed_information_about_cache)
                        // This note sets the secondary settings text colour; the first note keeps
                        // the default text colour.
                        textColor = this.resources.getColor(R.color.additional_text_color_in_settings_page)
                    }
                }.lparams(matchParent, matchParent) {}

                // Shares the root with the settings list and fills it completely. Hidden until the
                // cache row's click handler toggles it against contentLayout.
                relativeLayout {
                    cacheFragmentContainer = this
                    // This id is the container passed to replaceFragment by the cache row's click
                    // handler, so the two must match.
                    id = R.id.container_cache_usage_fragment
                    visibility = View.GONE
                }.lparams(matchParent, matchParent) {

                }
            }
        }
    }
}
