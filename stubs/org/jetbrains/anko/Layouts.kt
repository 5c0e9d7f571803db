// Stand-in for the Anko library's view DSL (layout builders, lparams and the RelativeLayout.LayoutParams
// helpers): only the members this app calls. Each builder really creates the view with the parent's
// context, runs the init block on it, then adds it to the parent (a ViewGroup, or an AnkoContext whose
// root it becomes). lparams replaces the view's layout params with ones of the parent's type.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

/** RelativeLayout whose children get RelativeLayout.LayoutParams through lparams. */
open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    fun <T : View> T.lparams(width: Int, height: Int, init: RelativeLayout.LayoutParams.() -> Unit = {}): T {
        val params = RelativeLayout.LayoutParams(width, height)
        params.init()
        this.layoutParams = params
        return this
    }
}

/** LinearLayout whose children get LinearLayout.LayoutParams through lparams. */
open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int, height: Int, init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        val params = LinearLayout.LayoutParams(width, height)
        params.init()
        this.layoutParams = params
        return this
    }
}

/** The context that views built inside this manager are created with. */
internal val ViewManager.builderContext: Context
    get() = when (this) {
        is ViewGroup -> context
        is AnkoContext<*> -> ctx
        else -> throw IllegalArgumentException("$this is neither a ViewGroup nor an AnkoContext")
    }

/** Runs init on the new view, then adds it to this manager; used by every builder. */
internal fun <T : View> ViewManager.addBuiltView(view: T, init: T.() -> Unit): T {
    view.init()
    when (this) {
        is ViewGroup -> addView(view)
        else -> addView(view, null)
    }
    return view
}

fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit): RelativeLayout =
    addBuiltView(_RelativeLayout(builderContext), init)

/** Builds a RelativeLayout that has no parent yet (the caller attaches it). */
fun Context.relativeLayout(init: _RelativeLayout.() -> Unit): RelativeLayout {
    val layout = _RelativeLayout(this)
    layout.init()
    return layout
}

fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout =
    addBuiltView(_LinearLayout(builderContext), init)

/** A LinearLayout with vertical orientation, set before init runs. */
fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit): LinearLayout {
    val layout = _LinearLayout(builderContext)
    layout.orientation = LinearLayout.VERTICAL
    return addBuiltView(layout, init)
}

fun ViewManager.textView(init: TextView.() -> Unit): TextView =
    addBuiltView(TextView(builderContext), init)

fun ViewManager.imageView(init: ImageView.() -> Unit): ImageView =
    addBuiltView(ImageView(builderContext), init)

fun ViewManager.progressBar(init: ProgressBar.() -> Unit): ProgressBar =
    addBuiltView(ProgressBar(builderContext), init)

fun ViewManager.view(init: View.() -> Unit): View =
    addBuiltView(View(builderContext), init)

fun RelativeLayout.LayoutParams.alignParentStart() {
    addRule(RelativeLayout.ALIGN_PARENT_START)
}

fun RelativeLayout.LayoutParams.alignParentEnd() {
    addRule(RelativeLayout.ALIGN_PARENT_END)
}

fun RelativeLayout.LayoutParams.alignParentBottom() {
    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
}

fun RelativeLayout.LayoutParams.centerVertical() {
    addRule(RelativeLayout.CENTER_VERTICAL)
}

/** The layout-direction aware start margin (marginStart). */
var ViewGroup.MarginLayoutParams.startMargin: Int
    get() = marginStart
    set(value) {
        marginStart = value
    }
