/*
 * Looks up a row's number, label and zangi-marker text views once by id when the holder is built,
 * so binding code reuses them without searching again.
 */
package com.zalrebex.zangi.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.bibimessenger.bibi.R

class ContactNumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val numberView: TextView = itemView.findViewById(R.id.contact_number)
    val zangiView: TextView = itemView.findViewById(R.id.number_is_zangi)
    val labelView: TextView = itemView.findViewById(R.id.contact_number_label)
}
