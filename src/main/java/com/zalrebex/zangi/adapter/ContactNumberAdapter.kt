/*
 * Binds contact phone numbers into RecyclerView rows inflated from contact_number_item. Each row
 * shows the number, a formatted label and an indicator that is visible when the number is known as
 * a Zangi contact. An item's own isZangi flag is taken first; if it is false, the normalized
 * number is looked up in the engine's contacts storage.
 */
package com.zalrebex.zangi.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils
import com.zalrebex.zangi.items.ContactNumberItem
import com.zalrebex.zangi.utils.DisplayUtils
import com.bibimessenger.bibi.R

class ContactNumberAdapter(private val items: List<ContactNumberItem>?) : RecyclerView.Adapter<ContactNumberViewHolder>() {

    override fun onBindViewHolder(holder: ContactNumberViewHolder, position: Int) {
        val item: ContactNumberItem = items!![position]
        holder.numberView.text = item.number
        val number = DisplayUtils.normalizeNumber(item.number)
        var isZangi = item.isZangi
        // The storage lookup runs only when the flag is false and the normalized number passes
        // validation, so invalid numbers are never searched.
        if (!isZangi && PhoneNumberUtils.isValid(number)) {
            isZangi = ZangiEngine.getInstance().contactsStorage.findContact(number) != null
        }
        // INVISIBLE rather than GONE keeps the indicator's space, so rows line up whether or not
        // it shows.
        holder.zangiView.visibility = if (!isZangi) View.INVISIBLE else View.VISIBLE

        holder.labelView.text = DisplayUtils.formatLabel(item.label, holder.itemView.context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactNumberViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.contact_number_item, parent, false)
        return ContactNumberViewHolder(v)
    }

    override fun getItemCount(): Int {
        // A null list is reported as zero rows, so onBindViewHolder is not reached for it.
        return items?.size ?: 0
    }
}
