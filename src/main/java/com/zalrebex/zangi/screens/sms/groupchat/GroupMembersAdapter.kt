/*
 * Lists a group's members in a RecyclerView. onCreateViewHolder builds each row as a vertical
 * stack of three text views and keeps them in the holder, and onBindViewHolder fills them from the
 * member at that position. setMembers swaps the list, and a tap on a row goes to the optional
 * listener with that row's member.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bibimessenger.bibi.R
import com.zalrebex.zangi.core.model.sms.GroupMember
import com.zalrebex.zangi.dpToPx

/**
 * The members of a group chat, one row each with the member's name and phone number, and the
 * admin mark for an admin. The rows are built in code.
 */
class GroupMembersAdapter(private val context: Context?, private var members: ArrayList<GroupMember>) : RecyclerView.Adapter<GroupMembersAdapter.MemberViewHolder>() {

    /**
     * Null until set; taps on rows then do nothing.
     */
    private var memberClickListener: ((GroupMember) -> Unit)? = null

    /** Replaces the shown list; the caller notifies the change. */
    fun setMembers(members: ArrayList<GroupMember>) {
        // Keeps the given list itself, not a copy, and does not notify.
        this.members = members
    }

    /** Told the member whose row is tapped. */
    fun setOnMemberClickListener(listener: (GroupMember) -> Unit) {
        memberClickListener = listener
    }

    override fun getItemCount(): Int = members.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        // The context passed to the constructor may be null, in which case the parent's context is
        // used.
        val rowContext = context ?: parent.context
        val row = LinearLayout(rowContext)
        row.orientation = LinearLayout.VERTICAL
        row.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        row.setPadding(0, 10.dpToPx(), 0, 10.dpToPx())
        val nameView = TextView(rowContext)
        nameView.textSize = 16f
        nameView.setTextColor(ContextCompat.getColor(rowContext, R.color.primary_text_color_in_settings_page))
        row.addView(nameView)
        val phoneView = TextView(rowContext)
        phoneView.textSize = 14f
        phoneView.setTextColor(ContextCompat.getColor(rowContext, R.color.additional_text_color_in_settings_page))
        row.addView(phoneView)
        // Each row gets an admin mark, and binding decides whether it is visible.
        val adminView = TextView(rowContext)
        adminView.textSize = 14f
        adminView.setText(R.string.group_admin)
        adminView.setTextColor(ContextCompat.getColor(rowContext, R.color.app_main_color))
        row.addView(adminView)
        return MemberViewHolder(row, nameView, phoneView, adminView)
    }

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        val member = members[position]
        holder.nameView.text = member.name
        holder.phoneView.text = member.phone
        // GONE leaves no gap for non-admins. The mark is set in both cases because a recycled
        // holder keeps the visibility from its last member.
        holder.adminView.visibility = if (member.isAdmin) View.VISIBLE else View.GONE
        // The listener is read at tap time, so one set after binding still gets the tap, together
        // with the member bound here.
        holder.itemView.setOnClickListener { memberClickListener?.invoke(member) }
    }

    /**
     * Holds the three views so that binding needs no view lookups.
     */
    class MemberViewHolder(view: View, val nameView: TextView, val phoneView: TextView, val adminView: TextView) : RecyclerView.ViewHolder(view)
}
