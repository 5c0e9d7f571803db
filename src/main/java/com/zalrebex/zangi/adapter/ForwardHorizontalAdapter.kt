/*
 * Adapter for a horizontal list of forward targets. Each ForwardInfo becomes a
 * ForwardHorizontalListItem wrapped in a ForwardListItemViewHolder and configured with its info
 * and index. The adapter registers itself as each item's delegate through a weak reference. It
 * relays selections by index to an ItemSelectionListener that is also held weakly, so once that
 * listener is collected, selections reach no one.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.zalrebex.zangi.items.ForwardHorizontalListItem
import com.zalrebex.zangi.items.ForwardListItemViewHolder
import com.zalrebex.zangi.utils.ForwardInfo

import java.lang.ref.WeakReference

class ForwardHorizontalAdapter(private val context: Context, private val list: List<ForwardInfo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ForwardHorizontalListItem.ForwardItemDelegate {


    /**
     * Stays null until setListener is called, and selections arriving before then are dropped.
     */
    private var listenerRef: WeakReference<ItemSelectionListener>? = null

    fun setListener(listener: WeakReference<ItemSelectionListener>) {
        listenerRef = listener
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createItemView is the only place holders are made.
        bindItem(holder as ForwardListItemViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemView(parent, viewType)
    }

    /**
     * Creates view for list item
     */
    fun createItemView(parent: ViewGroup, type: Int): ForwardListItemViewHolder {
        // The view type is ignored, since every row is the same kind of item.
        val view = ForwardHorizontalListItem(context)
        return ForwardListItemViewHolder(view)
    }

    /**
     * Binds data, to view item
     */
    fun bindItem(holder: ForwardListItemViewHolder, index: Int) {
        val view = holder.itemView as ForwardHorizontalListItem
        view.configureItem(list[index], index)
        // The delegate is set again on every bind because item views are recycled across
        // positions.
        view.setDelegate(WeakReference(this))
    }

    /**
     * Callback when an item is selected.
     */
    override fun onItemSelected(index: Int) {
        // The index is the position the item was configured with in bindItem.
        listenerRef?.get()?.onItemSelected(index)
    }

    /**
     * Interface that will get notified when item is selected.
     */
    interface ItemSelectionListener {
        fun onItemSelected(index: Int)
    }


}
