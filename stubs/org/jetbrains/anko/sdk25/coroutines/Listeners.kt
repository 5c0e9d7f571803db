// Stand-in for the Anko library's sdk25 coroutine listener helpers: only onClick and onCheckedChange,
// which this app calls. They set plain platform listeners that call the handler on the main thread,
// where the platform delivers these events; no coroutine is started.
package org.jetbrains.anko.sdk25.coroutines

import android.view.View
import android.widget.CompoundButton

fun View.onClick(handler: (v: View?) -> Unit) {
    setOnClickListener { v -> handler(v) }
}

fun CompoundButton.onCheckedChange(handler: (buttonView: CompoundButton?, isChecked: Boolean) -> Unit) {
    setOnCheckedChangeListener { buttonView, isChecked -> handler(buttonView, isChecked) }
}
