package com.zalrebex.zangi.screens.contacts

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.listeners.OnItemClickListener

/**
 * A sheet with a title over the adapter's numbers. A tap on a row tells the listener its position
 * and closes the sheet.
 */
class NumbersBottomSheetFragment : BottomSheetDialogFragment() {

    private var onItemClickListener: OnItemClickListener? = null
    private var adapter: NumbersBottomSheetAdapter? = null
    private var title: String? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    fun setAdapter(adapter: NumbersBottomSheetAdapter) {
        this.adapter = adapter
    }

    fun setTitle(title: String) {
        this.title = title
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val titleView = TextView(context)
        titleView.text = title
        layout.addView(titleView)
        val listView = ListView(context)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            onItemClickListener?.onClick(position)
            dismiss()
        }
        layout.addView(listView)
        return layout
    }
}
