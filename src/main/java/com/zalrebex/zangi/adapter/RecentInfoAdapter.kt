/*
 * Holds a copy of the list passed to update and draws row i of it as one TextView, reusing a
 * recycled TextView when getView gets one. A row reads as the date formatted by DateUtils, the
 * type, then the duration with an "s" appended, so a duration of 12 shows as "12s".
 */
package com.zalrebex.zangi.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.zalrebex.zangi.core.model.recent.RecentItem
import com.zalrebex.zangi.utils.DateUtils

/**
 * The calls of one recent entry, one row each, for the contact screen's recent list.
 */
class RecentInfoAdapter(private val activity: Activity?, private val listView: ListView) : BaseAdapter() {

    private var items: List<RecentItem> = ArrayList()

    fun update(items: ArrayList<RecentItem>) {
        // Copied, so the caller's later changes show only after the next update.
        this.items = ArrayList(items)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): RecentItem {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView as? TextView ?: TextView(parent.context)
        val item = items[position]
        view.text = DateUtils.formatDate(item.date) + "  " + item.type + "  " + item.duration + "s"
        return view
    }
}
