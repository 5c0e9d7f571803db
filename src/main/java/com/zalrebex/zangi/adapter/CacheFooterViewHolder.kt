/*
 * Holds the footer row built by CacheFooterUi and switches it between a loading spinner and a
 * visible size text.
 */
package com.zalrebex.zangi.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.bibimessenger.bibi.R

class CacheFooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val footerTextView: TextView = itemView.findViewById<View>(R.id.cache_footer_text) as TextView
    private val footerSizeView: TextView = itemView.findViewById<View>(R.id.cache_footer_size) as TextView
    private val footerProgressBar: ProgressBar = itemView.findViewById<View>(R.id.cache_footer_progress) as ProgressBar

    fun bindCache(_cache: Any) {
        // An empty string marks the size as still being computed, so the spinner shows. Any other
        // value, such as "12 MB", shows the text instead. The text is set in both cases.
        if (_cache == "") {
            footerSizeView.visibility = View.GONE
            footerProgressBar.visibility = View.VISIBLE
        } else {
            footerSizeView.visibility = View.VISIBLE
            footerProgressBar.visibility = View.GONE
        }
        footerSizeView.text = _cache.toString()
    }
}
