/*
 * Backs a ListView of group chat members, each row showing a name and an avatar loaded by
 * AvatarInitialLoader. Members can be narrowed by a case-insensitive substring search.
 * ContactsFilter computes the matching subset from allMembers in performFiltering. publishResults
 * then installs that subset, resizes the ListView to fit at most three rows and refreshes the
 * view. A row click passes the row's current pair to delegate.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.screens.avatar.AvatarInitialLoader
import com.zalrebex.zangi.utils.DisplayUtils
import com.bibimessenger.bibi.R
import java.util.Locale

/**
 * Each pair is shown by its first value, or by the second when first is empty, and the second
 * always keys the avatar. Filtering swaps groupChatMembers for a subset, while allMembers
 * keeps the full list.
 */
class FilterableContactsAdapter(context: Context?, private var groupChatMembers: List<Pair<String, String>>, private val contactsListView: ListView?) : BaseAdapter(), Filterable {
    private var context: Context? = null
    /**
     * Captured once in init and only read by the filter, so every search starts from the complete
     * list even after groupChatMembers has been narrowed.
     */
    private var allMembers: List<Pair<String, String>>? = null
    /**
     * Created on the first getFilter call and reused afterwards, so repeated searches share one
     * Filter instance.
     */
    private var valueFilter: ContactsFilter? = null
    private val avatarInitialLoader: AvatarInitialLoader

    var delegate: OnItemClickListener? = null

    init {
        this.context = context
        allMembers = groupChatMembers
        avatarInitialLoader = AvatarInitialLoader(context, R.drawable.chat_default_avatar)
    }

    override fun getCount(): Int {
        return groupChatMembers.size
    }

    override fun getItem(position: Int): Pair<String, String> {
        return groupChatMembers[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var view: View? = view

        var inflater: LayoutInflater? = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater

        var holder: ViewHolder
        // New rows are inflated and keep their ViewHolder in the view's tag; recycled rows reuse
        // that holder and skip the findViewById lookups.
        if (view == null) {
            view = inflater?.inflate(R.layout.filterable_contact_row, parent, false)

            holder = ViewHolder()
            holder.profilePic = view?.findViewById(R.id.profile_pic) as? ImageView
            holder.nameView = view?.findViewById(R.id.contact_name) as? TextView
            view?.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        // The listener is replaced on every bind so that a recycled row reports the pair at its
        // current position, read from groupChatMembers when the click happens.
        view?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (delegate != null) {
                    delegate?.onItemClick(groupChatMembers[position])
                }
            }
        })

        val first = groupChatMembers[position].first
        val second = groupChatMembers[position].second

        if (first.isEmpty()) {
            holder.nameView!!.text = second
        } else {
            holder.nameView!!.text = first
        }

        avatarInitialLoader.load(second, holder.profilePic, R.drawable.chat_default_avatar)

        return view!!
    }

    override fun getFilter(): Filter {
        if (valueFilter == null) {
            valueFilter = ContactsFilter()
        }
        return valueFilter as ContactsFilter
    }

    private inner class ContactsFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
            var results = Filter.FilterResults()

            // A null or empty query yields the full allMembers list, which restores all rows.
            if (constraint != null && constraint.length > 0) {
                val filterList = mutableListOf<Pair<String, String>>()

                for (i in allMembers?.indices!!) {
                    val first = allMembers?.get(i)?.first
                    val second = allMembers?.get(i)?.second

                    // Matching uses the same field the row displays, first if it is non-empty and
                    // otherwise second, with both sides uppercased in the default locale; for
                    // example, the query "ann" matches "Joanne" because "JOANNE" contains "ANN".
                    if (first!!.isNotEmpty()) {
                        val name = first.uppercase(Locale.getDefault())
                        val query = constraint.toString().uppercase(Locale.getDefault())
                        if (name.contains(query)) {
                            filterList.add(allMembers?.get(i)!!)
                        }
                    } else {
                        val name = second!!.uppercase(Locale.getDefault())
                        val query = constraint.toString().uppercase(Locale.getDefault())
                        if (name.contains(query)) {
                            filterList.add(allMembers?.get(i)!!)
                        }
                    }
                }
                results.count = filterList.size
                results.values = filterList
            } else {
                results.count = allMembers!!.size
                results.values = allMembers
            }
            return results
        }

        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
            // The results come from performFiltering, so values is always a list of pairs, either
            // the subset or allMembers itself.
            groupChatMembers = results.values as List<Pair<String, String>>
            // New RelativeLayout params replace whatever params the list had, so the ListView must
            // sit in a RelativeLayout and loses any earlier margins or rules.
            val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            // The height is 40dp per match, capped at 120dp: 2 matches give 80dp, 7 matches give
            // 120dp and the list scrolls, and 0 matches collapse it to no height.
            when (groupChatMembers.size) {
                0 -> params.height = DisplayUtils.dpToPx(0)
                1 -> params.height = DisplayUtils.dpToPx(40)
                2 -> params.height = DisplayUtils.dpToPx(80)
                3 -> params.height = DisplayUtils.dpToPx(120)
                else -> params.height = DisplayUtils.dpToPx(120)
            }
            contactsListView?.layoutParams = params

            // Called after the swap so that getCount and getView read the new list.
            notifyDataSetChanged()
        }
    }

    /**
     * The clicked Pair is passed in as Any?, so receivers must cast it back.
     */
    interface OnItemClickListener {
        fun onItemClick(item: Any?)
    }

    /**
     * Caches the two child views of a row between binds.
     */
    inner class ViewHolder {
        var profilePic: ImageView? = null
        var nameView: TextView? = null
    }
}
