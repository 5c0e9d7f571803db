/*
 * Builds a group chat's info screen entirely in code when the view is created, looking the group
 * up by its jid through the engine's conversation manager. The notifications row's value view is
 * kept in muteValue and refreshed by showMuteState at creation, on each resume, and on each
 * mute-changed broadcast while the screen is resumed. Adding members goes through a checklist
 * dialog whose OK stores the new participants and reloads the member list from the manager. The
 * admins screen replaces this one in the activity's content and is put on the back stack.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bibimessenger.bibi.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.MultiSelectContactAdapter
import com.zalrebex.zangi.core.model.sms.GroupMember
import com.zalrebex.zangi.items.MultiSelectItem
import com.zalrebex.zangi.core.model.mute.MuteInfo
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.services.impl.ConversationService
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.ToolbarScreenFragment
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.utils.ConversationUtils

/**
 * The info screen of a group chat (the one the argument GroupMembersActivity.JID names), built in
 * code below the app bar: the notifications row, whose value is the group's mute state and whose
 * tap offers the mute choices; the row that opens the group's admins; the members; and the row
 * that adds checked contacts to them.
 */
class GroupInfoFragment : ToolbarScreenFragment() {

    /**
     * The group found at creation; while it is null, showMuteState does nothing.
     */
    private var conversation: SmsConversation? = null
    /**
     * Value view of the notifications row; null until onCreateView has built it.
     */
    private var muteValue: TextView? = null

    /**
     * Ignores the intent's contents and only re-reads the mute state; it is registered only
     * between onResume and onPause.
     */
    private val muteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            showMuteState()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // arguments!! throws if the fragment was created without arguments; getString can still
        // return null for the jid.
        val jid = arguments!!.getString(GroupMembersActivity.JID)
        val group = getConversationManager().getConversationByJid(jid)
        conversation = group
        initToolbar()
        setStatusBarPosition(ToolbarScreenFragment.StatusBarPosition.STATUS_BAR_BOTTOM)
        // The jid becomes the title when the group has no display name.
        activity!!.title = ConversationUtils.getDisplayName(context, group) ?: jid
        setBackButtonVisible(true)

        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        // The BELOW rule has effect only if the root layout is a RelativeLayout; it keeps the rows
        // under the app bar.
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.BELOW, getAppBar().id)
        content.layoutParams = params
        content.setPadding(25.dpToPx(), 10.dpToPx(), 25.dpToPx(), 0)

        val muteRow = addRow(content, R.string.notification_settings)
        // Child 1 is the value view because addRow adds the label first and the value second;
        // changing that order breaks this cast.
        muteValue = muteRow.getChildAt(1) as TextView
        // The list holds the group found at creation, not one looked up at tap time.
        muteRow.setOnClickListener { showMuteDialog(listOf(group)) }
        addRow(content, R.string.chat_admins).setOnClickListener { openAdmins(jid) }

        val members = RecyclerView(context!!)
        members.layoutManager = LinearLayoutManager(context)
        // The adapter gets its own copy of the members, so it is refilled only through setMembers.
        members.adapter = GroupMembersAdapter(context, ArrayList(getConversationManager().getGroupMembers(jid)))
        content.addView(members, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // jid!! is checked at tap time, so a missing jid throws only when the row is tapped.
        addRow(content, R.string.add_members).setOnClickListener { pickMembers(jid!!, members) }
        getRootLayout().addView(content)
        // Fills the value at once, before the first onResume shows it again.
        showMuteState()
        return getRootLayout()
    }

    override fun onResume() {
        super.onResume()
        // onPause undoes this registration, so the receiver is registered at most once per resume;
        // unregistering a receiver that is not registered would throw.
        activity!!.registerReceiver(muteReceiver, IntentFilter("com.bibimessenger.bibi.MUTE_CHANGED"))
        showMuteState()
    }

    override fun onPause() {
        super.onPause()
        activity!!.unregisterReceiver(muteReceiver)
    }

    /** A row with a label and, at its end, a value (empty until set). */
    private fun addRow(content: LinearLayout, label: Int): LinearLayout {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.setPadding(0, 15.dpToPx(), 0, 15.dpToPx())
        val labelView = TextView(context)
        labelView.setText(label)
        labelView.textSize = 16f
        labelView.setTextColor(ContextCompat.getColor(context!!, R.color.primary_text_color_in_settings_page))
        row.addView(labelView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val valueView = TextView(context)
        valueView.textSize = 14f
        valueView.setTextColor(ContextCompat.getColor(context!!, R.color.additional_text_color_in_settings_page))
        row.addView(valueView)
        content.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return row
    }

    private fun showMuteState() {
        // Nothing is shown until a conversation with a jid is known.
        val jid = conversation?.getJid() ?: return
        // Any state other than NOT_MUTED counts as muted.
        val muted = ZangiEngine.getInstance().getMuteService().getMuteState(jid) != MuteInfo.MuteState.NOT_MUTED
        muteValue?.setText(if (muted) R.string.notifications_muted else R.string.on)
    }

    /** The contacts' app numbers not in the group yet, to check; OK adds the checked ones. */
    private fun pickMembers(jid: String, members: RecyclerView) {
        // Member phones are read fresh on each tap, so members added earlier are left out.
        val phones = getConversationManager().getGroupMembers(jid).map { it.phone }
        // Example: a contact with flagged number A already in the group, flagged number B and
        // unflagged number C lists only B. The contact's name is written into each listed number
        // so the member built on OK can carry it. A number stored under two contacts is listed
        // twice.
        val items = ZangiEngine.getInstance().getContactService().getContacts().flatMap { contact ->
            contact.numbers.filter { it.isZangi && it.number !in phones }.map { it.name = contact.name; MultiSelectItem(it, false) }
        }
        val adapter = MultiSelectContactAdapter(context!!)
        adapter.setItems(items)
        adapter.setOnItemClickListener(object : MultiSelectContactAdapter.OnItemClickListener {
            override fun onItemClick(checkBox: CheckBox, position: Int) {
                // Flips the checked flag on the item in this list, which the OK handler later
                // reads, and redraws only that row.
                items[position].isChecked = !items[position].isChecked
                adapter.notifyItemChanged(position)
            }
        })
        val list = RecyclerView(context!!)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        // Cancel only closes the dialog. OK turns each checked item into a non-admin member, using
        // an empty name when it has none, then reloads the members from the manager.
        AlertDialog.Builder(context!!).setTitle(R.string.add_members).setView(list).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok) { _, _ ->
                    getConversationManager().addParticipants(jid, items.filter { it.isChecked }.map { GroupMember(it.zangiNumber.number, it.zangiNumber.name ?: "", "", false) })
                    (members.adapter as GroupMembersAdapter).setMembers(ArrayList(getConversationManager().getGroupMembers(jid)))
                    // A full refresh is needed because setMembers does not notify the list itself.
                    members.adapter!!.notifyDataSetChanged()
                }.show()
    }

    /** The group's admins, over this screen; back returns here. */
    private fun openAdmins(jid: String?) {
        // The jid is passed under the same argument key that this screen reads its own jid from.
        val admins = ChatAdminsFragment()
        val args = Bundle()
        args.putString(GroupMembersActivity.JID, jid)
        admins.arguments = args
        // The tag is the admins class's canonical name, so the fragment can be found by that tag.
        activity!!.supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, admins, ChatAdminsFragment::class.java.canonicalName)
                .addToBackStack(null)
                .commit()
    }

    companion object {
        /** The engine's conversation manager, which mutes and unmutes conversations. */
        @JvmStatic
        fun getConversationManager(): ConversationService = ZangiEngine.getInstance().getConversationManager()
    }
}
