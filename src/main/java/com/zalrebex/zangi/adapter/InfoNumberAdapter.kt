/*
 * Shows a list of ContactItem rows as InfoNumberItem views. The list starts empty and is filled by
 * setItems or setItem, and each call redraws the whole list. Every view gets this adapter as its
 * weak delegate and reports click, long click and selection. The adapter passes on the row's
 * ContactItem to the weakly held InfoNumberListener, turning a long click into onItemRemoved.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.items.ContactItem
import com.zalrebex.zangi.items.ForwardListItemViewHolder
import com.zalrebex.zangi.items.InfoNumberItem
import java.lang.ref.WeakReference

class InfoNumberAdapter internal constructor(private val context: Context) : RecyclerView.Adapter<ForwardListItemViewHolder>(), InfoNumberItem.InfoNumberItemDelegate {
    override fun onBindViewHolder(holder: ForwardListItemViewHolder, position: Int) {
        bindItemView(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ForwardListItemViewHolder {
        return createItemView(parent, viewType)
    }

    /**
     * Empty until setItems or setItem replaces it.
     */
    private var items: MutableList<ContactItem> = ArrayList()
    private var listener: WeakReference<InfoNumberListener>? = null

    fun setListener(delegate: WeakReference<InfoNumberListener>?) {
        listener = delegate
    }

    @SuppressLint("SetTextI18n")
    fun bindItemView(holder: ForwardListItemViewHolder, position: Int) {
        // The cast holds because createItemView always builds an InfoNumberItem, whatever the
        // viewType.
        val customizedListItem = holder.itemView as InfoNumberItem
        customizedListItem.configureItem(items[position])
    }

    interface InfoNumberListener {
        fun onItemClicked(item: ContactItem)

        fun onItemRemoved(item: ContactItem)

        fun onItemSelected(item: ContactItem)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    internal fun createItemView(parent: ViewGroup, viewType: Int): ForwardListItemViewHolder {
        val listItem = InfoNumberItem(context)
        listItem.setDelegate(WeakReference(this))
        return ForwardListItemViewHolder(listItem)
    }

    /**
     * The caller's list is kept as is, not copied.
     */
    internal fun setItems(items: MutableList<ContactItem> ) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Replaces the whole list with a new one holding only this item.
     */
    internal fun setItem(item: ContactItem) {
        var itemsList :MutableList<ContactItem> = mutableListOf()
        itemsList.add(item)
        this.items = itemsList
        notifyDataSetChanged()
    }

    override fun onItemClicked(item: InfoNumberItem) {
        listener?.get()?.onItemClicked(item.getItemSource())
    }

    /**
     * A long click is reported to the listener as a removal.
     */
    override fun onItemLongClicked(item: InfoNumberItem) {
        listener?.get()?.onItemRemoved(item.getItemSource())
    }

    override fun onItemSelected(item: InfoNumberItem) {
        listener?.get()?.onItemSelected(item.getItemSource())
    }
}
