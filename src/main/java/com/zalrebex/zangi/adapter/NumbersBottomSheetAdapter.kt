package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber

/**
 * The numbers of a contact to choose from: all of them, or only those not yet favorite; without
 * includeNonZangi only the Zangi numbers. Row i is getZangiNumbers()[i].
 */
class NumbersBottomSheetAdapter(private val context: Context?, contact: ZangiContact?, displayMode: DisplayMode, includeNonZangi: Boolean) : BaseAdapter() {

    enum class DisplayMode {
        ALL,
        NO_FAVORITES
    }

    private val numbers: List<ZangiNumber> = (contact?.numbers ?: emptyList<ZangiNumber>()).filter {
        (includeNonZangi || it.isZangi) && (displayMode != DisplayMode.NO_FAVORITES || !it.isFavorite)
    }

    fun getZangiNumbers(): List<ZangiNumber> {
        return numbers
    }

    override fun getCount(): Int {
        return numbers.size
    }

    override fun getItem(position: Int): ZangiNumber {
        return numbers[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView as? TextView ?: TextView(parent.context)
        view.text = numbers[position].number
        return view
    }
}
