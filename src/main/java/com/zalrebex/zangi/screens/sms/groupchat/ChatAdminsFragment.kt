/*
 * Builds a group-chat screen in code: a heading, a row with a label and a switch, and a list of
 * the group's members, stacked under the app bar into the root layout. onCreateView builds the
 * views first, then wires the switch, loads the members for the group's JID from the conversation
 * manager into allMembers, and binds them to the adapter. allMembers stays the full set, and
 * filterMembers hands the adapter either a narrowed copy or allMembers again. Tapping a member
 * flips its admin flag and stores it through the conversation manager, while turning the switch on
 * hides the list and the search.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.os.Build
import android.os.Bundle
import android.content.res.ColorStateList
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.bibimessenger.bibi.R
import com.zalrebex.zangi.core.model.sms.GroupMember
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.ToolbarScreenFragment
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.screens.LayoutParamsUtils

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class ChatAdminsFragment : ToolbarScreenFragment() {

    /**
     * Shows either allMembers itself or a filtered copy of it, as set by filterMembers.
     */
    private var membersAdapter: GroupMembersAdapter? = null
    private var membersList: RecyclerView? = null
    private var allMembersText: TextView? = null
    private var switchRow: RelativeLayout? = null
    private var switchLabel: TextView? = null
    private var switcher: SwitchCompat? = null

    /**
     * The unfiltered member set; filterMembers always searches this, so it must not be replaced by
     * a filtered list.
     */
    private val allMembers = ArrayList<GroupMember>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        setSearchEnabled(true)
        // Set before initViews so the views created with this context take the theme's attributes.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)
        initViews()
        initToolbar()
        setStatusBarPosition(ToolbarScreenFragment.StatusBarPosition.STATUS_BAR_BOTTOM)
        getToolbar().title = "Chat Admins"
        setBackButtonVisible(true)

        // On hides the member list and the search; off shows both again. Nothing changes if the
        // list was never built.
        switcher?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (membersList != null) {
                    membersList!!.visibility = View.GONE
                    setSearchVisible(false)
                }
            } else {
                if (membersList != null) {
                    membersList!!.visibility = View.VISIBLE
                    setSearchVisible(true)
                }
            }
        }

        // The group's members, read again each time the screen is built.
        val jid = arguments!!.getString(GroupMembersActivity.JID)
        // The field outlives a single view, so clearing it first keeps members from being added
        // twice when the view is built again.
        allMembers.clear()
        allMembers.addAll(GroupInfoFragment.getConversationManager().getGroupMembers(jid))

        // The adapter starts on the allMembers list itself, not a copy.
        membersAdapter = GroupMembersAdapter(context, allMembers)
        membersList?.adapter = membersAdapter
        membersAdapter?.notifyDataSetChanged()
        // A tap on a member makes it an admin, or no longer one.
        membersAdapter?.setOnMemberClickListener { member ->
            member.isAdmin = !member.isAdmin
            // Passes the value after the flip, so the stored admin state matches what the list
            // shows.
            GroupInfoFragment.getConversationManager().setGroupAdmin(jid, member.phone, member.isAdmin)
            membersAdapter?.notifyDataSetChanged()
        }
        return getRootLayout()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater) {
        // Items already in the menu are removed before the base class gets it.
        menu?.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Order matters: each view is placed BELOW the one added before it, and the later methods
     * dereference allMembersText and switchRow with !!, so changing the order throws.
     */
    private fun initViews() {
        addAllMembersText()
        addSwitchRow()
        addMembersList()
    }

    private fun addAllMembersText() {
        allMembersText = TextView(context)
        // The switch row's BELOW rule refers to this id.
        allMembersText?.id = R.id.chat_admin_all_members_tv
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        params.addRule(RelativeLayout.BELOW, getAppBar().id)
        allMembersText?.layoutParams = params
        allMembersText?.setPadding(25.dpToPx(), 25.dpToPx(), 25.dpToPx(), 5.dpToPx())
        allMembersText?.text = "All Members are Admins"
        allMembersText?.textSize = 16f
        allMembersText?.textColor = ContextCompat.getColor(context!!, R.color.primary_text_color_in_settings_page)
        getRootLayout().addView(allMembersText)
    }

    private fun addSwitchRow() {
        switchRow = RelativeLayout(context)
        // The member list's BELOW rule refers to this id.
        switchRow?.id = R.id.chat_admin_all_members_switch_rl

        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        params.addRule(RelativeLayout.BELOW, allMembersText!!.id)
        params.rightMargin = 25.dpToPx()
        // setMarginStart is only available from API 17
        val marginStart = 25.dpToPx()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = marginStart
        } else {
            params.leftMargin = marginStart
        }
        params.leftMargin = 25.dpToPx()
        LayoutParamsUtils.setMarginEnd(params, 25.dpToPx())
        switchRow?.layoutParams = params

        switchLabel = TextView(context)
        switchLabel?.id = R.id.chat_admin_switcher_tv
        val labelParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // Both rules pin the label to the starting side: LEFT for older platforms and START, which
        // exists from API 17, for layout direction.
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        // The 50 dp end gap keeps a long label from running under the switch, which sits at the
        // opposite edge.
        labelParams.rightMargin = 50.dpToPx()
        LayoutParamsUtils.setMarginEnd(labelParams, 50.dpToPx())
        switchLabel?.layoutParams = labelParams
        switchLabel?.text = "All Members can add new members, edit name and the group avatar"
        switchLabel?.textSize = 14f
        switchLabel?.textColor = ContextCompat.getColor(context!!, R.color.additional_text_color_in_settings_page)
        switchRow?.addView(switchLabel)

        switcher = SwitchCompat(context)
        switcher?.id = R.id.chat_admin_switcher
        val switchParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        switchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        switchParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        switcher?.layoutParams = switchParams

        // A negative attribute matches a view where that state is off, so the first entry means
        // unchecked and the second checked; ColorStateList uses the first entry that matches.
        val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
        val thumbColors = intArrayOf(resources.getColor(R.color.color_white), resources.getColor(R.color.app_main_color))
        val trackColors = intArrayOf(resources.getColor(R.color.app_gray_4),
            resources.getColor(R.color.app_main_color_transparent_50))

        val thumbDrawable = switcher?.thumbDrawable

        // Thumb: white when unchecked, main app color when checked. The !! requires the switch to
        // have a thumb drawable.
        DrawableCompat.setTintList(DrawableCompat.wrap(thumbDrawable!!), ColorStateList(states, thumbColors))
        val trackDrawable = switcher?.trackDrawable

        // Track: gray when unchecked, half-transparent main color when checked.
        DrawableCompat.setTintList(DrawableCompat.wrap(trackDrawable!!), ColorStateList(states, trackColors))

        switchRow?.addView(switcher)

        getRootLayout().addView(switchRow)
    }

    private fun addMembersList() {
        membersList = RecyclerView(context!!)
        val layoutManager = LinearLayoutManager(context)
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        params.addRule(RelativeLayout.BELOW, switchRow!!.id)
        params.topMargin = 25.dpToPx()
        params.rightMargin = 25.dpToPx()
        // setMarginStart is only available from API 17
        val marginStart = 25.dpToPx()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = marginStart
        } else {
            params.leftMargin = marginStart
        }
        params.leftMargin = 25.dpToPx()
        LayoutParamsUtils.setMarginEnd(params, 25.dpToPx())
        membersList?.layoutParams = params
        membersList?.layoutManager = layoutManager
        membersList?.isNestedScrollingEnabled = false
        getRootLayout().addView(membersList)
    }

    /**
     * A null query leaves the adapter as it is, an empty one restores the full list, and any other
     * query keeps members whose name or phone contains it, ignoring case.
     */
    override fun filterMembers(searchText: String?) {
        if (searchText != null && searchText.isNotEmpty()) {
            var searchTextLowerCase = searchText.toLowerCase()
            // Every '+' is removed, so '+12' is searched as '12' in both names and phones.
            if (searchTextLowerCase.contains("+")) {
                searchTextLowerCase = searchTextLowerCase.replace("+", "")
            }

            val filteredList: ArrayList<GroupMember> = ArrayList()
            for (member in allMembers) {
                // The phone is checked only when the name does not match, so a member matching on
                // both is added once.
                if (member.name.toLowerCase().contains(searchTextLowerCase)) {
                    filteredList.add(member)
                } else {
                    if (member.phone.toLowerCase().contains(searchTextLowerCase)) {
                        filteredList.add(member)
                    }
                }
            }
            membersAdapter?.setMembers(filteredList)
            membersAdapter?.notifyDataSetChanged()
        } else {
            // Reached for null or empty input; only the empty case resets the list.
            if (searchText != null && searchText.isEmpty()) {
                membersAdapter?.setMembers(allMembers)
                membersAdapter?.notifyDataSetChanged()
            }
        }
    }

}
