// Stand-in for the Anko library's appcompat-v7 view builders: only switchCompat, which this app calls.
// It really creates a support-library SwitchCompat with the parent's context (which must carry an
// AppCompat theme), runs init on it and adds it to the parent.
package org.jetbrains.anko.appcompat.v7

import android.support.v7.widget.SwitchCompat
import android.view.ViewManager
import org.jetbrains.anko.addBuiltView
import org.jetbrains.anko.builderContext

fun ViewManager.switchCompat(init: SwitchCompat.() -> Unit): SwitchCompat =
    addBuiltView(SwitchCompat(builderContext), init)
