/*
 * Shows a list of forward targets (contact, favorite, personal, chat and create-contact rows) and
 * tracks which rows and phone numbers the user has picked. The RecyclerView builds one
 * ForwardListItem per item type, and each item reports taps back through onItemClicked.
 * handleItemCheck decides whether a tap selects or deselects. selectByNumber and deselectNumber
 * then scan every row for the same number, update its selected numbers and checked flag, tick any
 * visible view found through the layout manager, and keep selectedItems in step. The weakly held
 * SelectionListener hears about each change, so setListener and setLayoutManager should be called
 * before the user taps.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.view.WindowManager
import com.zalrebex.zangi.core.helpers.AppConstants
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils
import com.zalrebex.zangi.items.ForwardListItem
import com.zalrebex.zangi.items.ForwardListItemViewHolder
import com.zalrebex.zangi.screens.sms.SmsHelper
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ForwardInfo
import com.zalrebex.zangi.utils.ForwardInfo.ForwardItemType
import com.bibimessenger.bibi.R
import java.lang.ref.WeakReference

/**
 * Acts as its rows' ItemDelegate, so taps on any row come back to this adapter.
 */
class ForwardListAdapter(private val activity: Activity, dataSource: MutableList<ForwardInfo>) : RecyclerView.Adapter<ForwardListItemViewHolder>(), ForwardListItem.ItemDelegate {
    override fun onBindViewHolder(holder: ForwardListItemViewHolder, position: Int) {
        bindItemView(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ForwardListItemViewHolder {
        return createItemView(parent, viewType)
    }

    /**
     * Shared with the caller; setDataSource swaps it for a new list but leaves selectedItems as it
     * is.
     */
    private var items: MutableList<ForwardInfo> = dataSource
    /**
     * Rows holding at least one picked number, in the order they were added. deselectItemAt
     * indexes into this list, and getSelectedItems hands out this same list.
     */
    internal var selectedItems: ArrayList<ForwardInfo> = ArrayList()
    private var listener: WeakReference<SelectionListener>? = null
    /**
     * Null until selectByNumber sets it. It is kept between calls, so a selection that matches
     * neither branch there reuses the previous result.
     */
    private var isZangi: Boolean? = null
    /**
     * Used only to find rows that are on screen and tick them directly. When it is null or
     * cleared, only the ForwardInfo flags change.
     */
    private var layoutManagerRef: WeakReference<LinearLayoutManager>? = null

    fun getListener(): WeakReference<SelectionListener>? {
        return listener
    }

    fun setListener(delegate: WeakReference<SelectionListener>?) {
        listener = delegate
    }

    fun setLayoutManager(manager: WeakReference<LinearLayoutManager>?) {
        layoutManagerRef = manager
    }

    fun getSelectedItems(): ArrayList<ForwardInfo> {
        return selectedItems
    }

    @SuppressLint("SetTextI18n")
    fun bindItemView(holder: ForwardListItemViewHolder, position: Int) {
        // The cast holds because createItemView builds every holder around a ForwardListItem.
        val customizedListItem = holder.itemView as ForwardListItem
        customizedListItem.configureItem(items[position], position)
    }

    fun setDataSource(dataSource: MutableList<ForwardInfo>) {
        this.items = dataSource
        notifyDataSetChanged()
    }


    override fun getItemCount(): Int {
        return items.size
    }


    override fun getItemViewType(position: Int): Int {
        // The ordinal is the view type, and createItemView turns it back with fromOrdinal, so the
        // two must stay in step.
        return items[position].getItemType().ordinal
    }

    fun createItemView(parent: ViewGroup, viewType: Int): ForwardListItemViewHolder {
        val listItem = ForwardListItem(activity, ForwardItemType.fromOrdinal(viewType)!!)
        // The item keeps only a weak reference, so the adapter is not held alive by its views.
        listItem.setDelegate(WeakReference(this))
        return ForwardListItemViewHolder(listItem)
    }

    /**
     * Types not listed here are ignored. Every checkable type goes through handleItemCheck with
     * the model at the same position.
     */
    override fun onItemClicked(position: Int, item: ForwardListItem) {
        when (item.getType()) {
            ForwardInfo.ForwardItemType.CREATE_CONTACT_TYPE -> listener?.get()?.onCreateContact()

            ForwardInfo.ForwardItemType.FAVORITE_TYPE, ForwardInfo.ForwardItemType.CONTACT_TYPE -> handleItemCheck(position, item, items[position])

            ForwardInfo.ForwardItemType.PERSONAL_TYPE -> handleItemCheck(position, item, items[position])

            ForwardInfo.ForwardItemType.CHAT_TYPE -> handleItemCheck(position, item, items[position])
            else -> {}
        }
    }

    fun handleItemCheck(position: Int, item: ForwardListItem, info: ForwardInfo) {
        if (item.getType() == ForwardInfo.ForwardItemType.CONTACT_TYPE || item.getType() == ForwardInfo.ForwardItemType.FAVORITE_TYPE) {
            // A contact with several numbers: clear all when all are selected, pick the only
            // remaining one when just one is missing, otherwise let the user choose in a dialog
            if (info.getContact()?.numbers != null && info.getContact()!!.numbers!!.size > 1) {
                // Example: a contact with 3 numbers and all 3 selected has every number cleared.
                // The copy is needed because deselectNumber removes entries from the list being
                // iterated.
                if (info.getContact()!!.numbers!!.size == info.getSelectedNumbers().size) {
                    ArrayList(info.getSelectedNumbers()).forEach { deselectNumber(it) }
                    listener?.get()?.onItemChecked(position, item.isChecked())
                    return
                }
                // With nothing selected, the row is unchecked first and then falls through to the
                // number-picking dialog.
                if (info.getSelectedNumbers().size == 0) {
                    info.setChecked(false)
                    item.setChecked(false)
                } else {
                    // Example: 3 numbers with 2 selected. Numbers already selected are skipped,
                    // the first unselected one is selected, and the method returns without a
                    // dialog.
                    if (info.getSelectedNumbers().size + 1 == info.getContact()!!.numbers!!.size) {
                        info.getContact()!!.numbers!!.forEach { number ->
                            val fullNumber = number.getFullNumber()
                            var selected = true
                            info.getSelectedNumbers().forEach { selectedNumber -> if (fullNumber == selectedNumber) selected = false }
                            if (!selected) {
                                return@forEach
                            }
                            selectByNumber(fullNumber, item, info)
                            listener?.get()?.onItemChecked(position, item.isChecked())
                            return
                        }
                        // Reached only when every number was already found among the selected
                        // ones.
                        return
                    }
                }

                // Lists all of the contact's numbers. The tapped index `which` is used directly to
                // index numbers, so the dialog rows must follow the same order.
                val alert = DialogUtils.createBuilder(activity)
                alert.setTitle(R.string.indicator_messages)
                val adapter = activity.let {
                    info.getContact()?.let { contact ->
                        AlertDialogAdapter(it, contact, AlertDialogAdapter.DialogFilterMode.ALL)
                    }
                }
                alert.setAdapter(adapter, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        if (info.getContact()!!.numbers!![which].getFullNumber() != null) {
                            selectByNumber(info.getContact()!!.numbers!![which].getFullNumber(), item, info)
                        }
                        // The listener is told even when the chosen number had no full number and
                        // nothing changed.
                        listener?.get()?.onItemChecked(position, item.isChecked())
                    }
                })
                val alertDialog = alert.create()
                alertDialog.show()
                val window = alertDialog.window
                // The width can only be set after create and show, once the dialog has a window.
                window!!.setLayout(AppConstants.ALERT_DIALOG_WIDTH, WindowManager.LayoutParams.WRAP_CONTENT)
                return
            }
            // A single-number contact never opens a dialog. In SMS mode (the row's checked state
            // before this tap, see ForwardInfo.isSmsMode) it deselects that number, otherwise it
            // selects it.
            if (info.getContact()!!.numbers != null && info.getContact()!!.numbers!!.size == 1) {
                if (info.isSmsMode()) {
                    info.getContact()!!.numbers!![0].getFullNumber()?.let {
                        deselectNumber(it)
                    }
                } else {
                    selectByNumber(info.getContact()!!.numbers!![0].getFullNumber(), item, info)
                }
                listener?.get()?.onItemChecked(position, item.isChecked())
            }
            return
        }
        // Conversation rows copy the checked state from the view. In SMS mode (that new checked
        // state) they select the conversation address, otherwise they deselect it.
        info.setChecked(item.isChecked())
        if (info.isSmsMode()) {
            selectByNumber(info.getConversation()?.getAddress(), item, info)
        } else {
            deselectNumber(info.getConversation()?.getAddress())
        }
        listener?.get()?.onItemChecked(position, item.isChecked())
    }

    /**
     * Works out whether the number belongs to a Zangi user. If it does, it marks every row that
     * shares the number. If it does not, it reverts the tapped row when that row has nothing
     * selected.
     */
    private fun selectByNumber(number: String?, item: ForwardListItem, info: ForwardInfo) {
        if (number == null) return
        if (info.getConversation() != null) {
            // Conversations are checked by their contact number. Contacts are checked only when
            // the contact is Zangi, using the number formatted for the default region.
            isZangi = SmsHelper.checkZangi(info.getConversation()!!.getContactNumber(), activity)
        } else if (info.getContact()!!.isZangi()) {
            val formatedNumber = PhoneNumberUtils.format(number, PhoneNumberUtils.defaultRegion(), false)
            isZangi = SmsHelper.checkZangi(formatedNumber, activity)
        }

        if (isZangi!!) {
            items.forEach { row ->
                if (row.getContact() != null) {
                    if (row.getContact()?.numbers != null && row.getContact()!!.numbers!!.size > 0) {
                        val zangiNumbers = row.getContact()!!.numbers!!
                        zangiNumbers.forEach { zangiNumber ->
                            if (zangiNumber.getFullNumber() == number) {
                                row.setChecked(true)
                                var addedMobile = true
                                // Adds the number only once, even if the same row matches again.
                                row.getSelectedNumbers().forEach { selectedNumber -> if (selectedNumber == number) addedMobile = false }
                                if (addedMobile) {
                                    row.getSelectedNumbers().add(number)
                                }
                                val index = items.indexOf(row)
                                // Position 0 is looked up at view position 2
                                val itemindex = if (index == 0) 2 else index
                                // Rows that are off screen return null here and are not touched;
                                // only their model flag changes.
                                val currentItem = layoutManagerRef?.get()?.findViewByPosition(itemindex) as ForwardListItem?
                                currentItem?.setChecked(true)
                                // A row whose number is already held by another selected row is
                                // not added again, see addSelectedItem.
                                addSelectedItem(row)
                            }
                        }
                    }
                } else if (row.getConversation()?.getAddress() == number) {
                    row.setChecked(true)
                    var addedMobile = true
                    row.getSelectedNumbers().forEach { selectedNumber -> if (selectedNumber == number) addedMobile = false }
                    if (addedMobile) {
                        row.getSelectedNumbers().add(number)
                    }
                    val index = items.indexOf(row)
                    val itemindex = if (index == 0) 2 else index
                    val currentItem = layoutManagerRef?.get()?.findViewByPosition(itemindex) as ForwardListItem?
                    currentItem?.setChecked(true)
                    addSelectedItem(row)
                }
            }
        } else {
            // The number was rejected, so a row left with no numbers goes back to unchecked.
            if (info.getSelectedNumbers().size == 0) {
                info.setChecked(false)
                item.setChecked(false)
            }
        }
    }

    /**
     * Removes the number from every row that has it. A row is unchecked and dropped from
     * selectedItems only once its selected set is empty, so a contact with other picked numbers
     * stays checked.
     */
    private fun deselectNumber(number: String?) {
        if (number == null) return

        items.forEach { information ->
            if (information.getContact() != null) {
                if (information.getContact()?.numbers != null && information.getContact()!!.numbers!!.size > 0) {
                    val zangiNumbers = information.getContact()!!.numbers!!
                    zangiNumbers.forEach { zangiNumber ->
                        if (zangiNumber.getFullNumber() == number) {
                            information.getSelectedNumbers().remove(number)
                            if (information.getSelectedNumbers().size == 0) {
                                information.setChecked(false)
                                val index = items.indexOf(information)
                                val itemindex = if (index == 0) 2 else index
                                val currentItem = layoutManagerRef?.get()?.findViewByPosition(itemindex) as ForwardListItem?
                                currentItem?.setChecked(false)
                                selectedItems.remove(information)
                            }
                        }
                    }
                }
            } else if (information.getConversation()?.getAddress() == number) {
                information.getSelectedNumbers().remove(number)
                if (information.getSelectedNumbers().size == 0) {
                    information.setChecked(false)
                    val index = items.indexOf(information)
                    val itemindex = if (index == 0) 2 else index
                    val currentItem = layoutManagerRef?.get()?.findViewByPosition(itemindex) as ForwardListItem?
                    currentItem?.setChecked(false)
                    selectedItems.remove(information)
                }
            }
        }
    }

    /**
     * The position indexes selectedItems, not the adapter list. The numbers are copied because
     * deselectNumber shrinks that row's set while the loop runs.
     */
    fun deselectItemAt(position: Int) {
        val oldNumbers = ArrayList(selectedItems[position].getSelectedNumbers())
        oldNumbers.forEach { deselectNumber(it) }
        notifyItemChanged(position)
    }

    /**
     * Skips rows already present, and rows that share any selected number with a row already
     * present. Example: contact A holding X is selected, then the chat with address X matches; the
     * chat row is not added, so X appears in one entry only.
     */
    fun addSelectedItem(info: ForwardInfo) {
        var added = true
        selectedItems.forEach { itemSelected ->
            if (itemSelected == info) {
                added = false
                return@forEach
            }
            // return@forEach above ends only that one comparison, not the whole scan.
            info.getSelectedNumbers().forEach { number -> if (itemSelected.getSelectedNumbers().contains(number)) added = false }
        }
        if (added) {
            selectedItems.add(info)
        }
    }

    /**
     * Reports row changes (position, new checked state) and taps on the create-contact row.
     */
    interface SelectionListener {
        fun onItemChecked(position: Int, selected: Boolean)
        fun onCreateContact()
    }
}
