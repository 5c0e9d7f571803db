// Stand-in for the Anko library's AnkoComponent and AnkoContext: only the members this app calls.
// A component builds its views with the layout builders (Layouts.kt) inside `with(ui) { ... }`; the
// first view built there becomes the context's root view (a second one is refused), and createView
// returns it.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

interface AnkoComponent<T> {
    fun createView(ui: AnkoContext<T>): View
}

interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val owner: T

    companion object {
        // Nothing in the app builds an AnkoContext itself: the hosts of the components
        // (CacheRowLayout, CacheFooterUi, CacheUsageSettingsView) need this to call createView.
        @JvmStatic
        fun <T> create(ctx: Context, owner: T): AnkoContext<T> = AnkoContextImpl(ctx, owner)
    }
}

/** Holds the one root view that a component builds; the view is not attached to any parent. */
internal class AnkoContextImpl<T>(override val ctx: Context, override val owner: T) : AnkoContext<T> {
    private var root: View? = null

    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
        if (view == null) return
        if (root != null) throw IllegalStateException("This AnkoContext already holds a root view")
        if (params != null) view.layoutParams = params
        root = view
    }

    override fun updateViewLayout(view: View?, params: ViewGroup.LayoutParams?) {
        if (view != null && params != null) view.layoutParams = params
    }

    override fun removeView(view: View?) {
        if (view != null && view === root) root = null
    }
}
