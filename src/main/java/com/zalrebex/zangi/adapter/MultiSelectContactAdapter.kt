/*
 * Shows contact numbers in a RecyclerView whose rows are built in code: createRootLayout nests a
 * RelativeLayout of avatar, name and number texts, check box and a hidden label in a LinearLayout,
 * and ContactViewHolder finds those views again by small integer ids. setItems copies the list and
 * redraws, and bindItem styles each row by the multiSelect flag, either as a check-box row with
 * name and formatted number or as a name-only row showing the label for zangi numbers. In
 * multi-select mode a row tap stores the contact found by its formatted number, with the item, in
 * ContactAvatarHelper before calling the listener.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.widget.CompoundButtonCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.ContactAvatarHelper
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.services.impl.ServiceRegistry
import com.zalrebex.zangi.items.MultiSelectItem
import com.zalrebex.zangi.screens.avatar.AvatarInitialLoader
import com.zalrebex.zangi.utils.DisplayUtils
import com.bibimessenger.bibi.R

/**
 * The constructor context only feeds the avatar loader; every row view is built from
 * ServiceRegistry.context instead.
 */
class MultiSelectContactAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Backing list; the positions passed to bindItem and to the click listener index into it.
     */
    private val items = ArrayList<MultiSelectItem>()
    /**
     * Picks the row style in bindItem; since setting it does not notify, rows already on screen
     * keep their style until they are bound again.
     */
    private var multiSelect = false

    /**
     * Read when a tap happens, so a listener set after binding still receives clicks; while it is
     * null, taps do nothing.
     */
    private var onItemClickListener: OnItemClickListener? = null
    private val avatarLoader: AvatarInitialLoader = AvatarInitialLoader(context, R.drawable.chat_default_avatar)


    fun setOnItemClickListener(onItemClick: OnItemClickListener) {
        this.onItemClickListener = onItemClick
    }

    /**
     * Copies the elements, so later changes to the caller's list do not reach the adapter until
     * setItems is called again.
     */
    fun setItems(list: List<MultiSelectItem>) {
        items.clear()
        items += list
        notifyDataSetChanged()
    }

    /**
     * Visible rows switch style only after a rebind, for example through setItems.
     */
    fun setMultiSelect(multiSelect: Boolean) {
        this.multiSelect = multiSelect
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because every holder comes from createContactViewHolder.
        bindItem(holder as ContactViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createContactViewHolder(parent, viewType)
    }

    /**
     * viewType is ignored because there is only one kind of row.
     */
    fun createContactViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val layout = createRootLayout()
        return ContactViewHolder(layout)
    }

    /**
     * Each branch sets every visibility, padding and gravity that the other branch changes,
     * because a recycled holder may last have been bound in the other mode. The formatted number
     * computed here is captured by the click lambda below.
     */
    fun bindItem(holder: ContactViewHolder, position: Int) {
        val contactNumber: String?
        if (multiSelect) {
            holder.checkBox.visibility = View.GONE
            val zangiNumber = items[position].zangiNumber
            contactNumber = DisplayUtils.formatNumber(zangiNumber.number)
            holder.contactNameView.text = zangiNumber.name
            // Measuring with zero specs, which are UNSPECIFIED, gives the check box its natural
            // width even though it is GONE; if that width is 48px, the name gets 96px of right
            // padding.
            holder.checkBox.measure(0, 0)
            holder.contactNameView.setPadding(0, 0, 2 * holder.checkBox.measuredWidth, 0)
            holder.contactNumberView.visibility = View.GONE
            holder.contactNameView.gravity = Gravity.CENTER_VERTICAL
            // The checked state is still kept on the hidden check box, which the click listener
            // receives.
            holder.checkBox.isChecked = items[position].isChecked
            avatarLoader.loadAvatar(zangiNumber.contactExtId, holder.avatarView, R.drawable.chat_default_avatar)
            // The label view shares the check box's spot at the right, which is free here because
            // the check box is GONE.
            if (items[position].zangiNumber.isZangi) {
                holder.iconView.visibility = View.VISIBLE
            } else {
                holder.iconView.visibility = View.GONE
            }
        } else {
            holder.checkBox.tag = position
            val zangiNumber = items[position].zangiNumber
            contactNumber = DisplayUtils.formatNumber(zangiNumber.number)
            holder.contactNameView.text = zangiNumber.name
            holder.contactNumberView.text = contactNumber
            // A holder last bound in multi-select mode gets back the normal row's views and layout.
            holder.checkBox.visibility = View.VISIBLE
            holder.contactNumberView.visibility = View.VISIBLE
            holder.iconView.visibility = View.GONE
            holder.contactNameView.setPadding(0, 0, 0, 0)
            holder.contactNameView.gravity = Gravity.TOP or Gravity.START
            holder.checkBox.isChecked = items[position].isChecked
            avatarLoader.loadAvatar(zangiNumber.contactExtId, holder.avatarView, R.drawable.chat_default_avatar)
        }

        // The lambda captures this bind's position and number, and each rebind replaces it with a
        // new one.
        holder.containerView.setOnClickListener {
            if (onItemClickListener != null) {
                if (multiSelect) {
                    // If the lookup by formatted number finds nothing, ContactAvatarHelper keeps
                    // whatever item and contact it held before.
                    if (Engine.getInstance().contactRepository.getContactByNumber(contactNumber) != null) {
                        val contact = Engine.getInstance().contactRepository.getContactByNumber(contactNumber)
                        ContactAvatarHelper.listItem = items[position]
                        ContactAvatarHelper.contact = contact
                    }
                }
                if (onItemClickListener != null) {
                    // The check box itself is not clickable, so any toggling of its state is left
                    // to the listener.
                    onItemClickListener!!.onItemClick(holder.checkBox, position)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The outer LinearLayout carries containerId, which is the view that receives the row's click
     * listener.
     */
    private fun createRootLayout(): LinearLayout {
        val context = ServiceRegistry.context

        val layout = LinearLayout(context)
        layout.id = ContactViewHolder.containerId
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        addChildViews(layout)

        return layout
    }

    /**
     * The RelativeLayout rules refer to sibling ids, so the text container can be added before the
     * check box it is anchored to.
     */
    private fun addChildViews(layout: LinearLayout) {
        val root = createAvatarContainer()
        root.addView(createTextContainer())
        root.addView(createCheckBox())
        root.addView(createLabelView())
        layout.addView(root)
    }

    /**
     * Starts GONE; only the multi-select branch of bindItem shows it, and only for zangi numbers.
     */
    private fun createLabelView(): TextView {
        val context = ServiceRegistry.context
        val view = TextView(context)
        view.id = ContactViewHolder.iconId
        val lparams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        // From API 17 an END rule is added for right-to-left layouts; below that the RIGHT rule is
        // added again.
        if (Build.VERSION.SDK_INT >= 17) {
            lparams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        lparams.addRule(RelativeLayout.CENTER_IN_PARENT)

        view.layoutParams = lparams
        view.setBackgroundDrawable(context!!.resources.getDrawable(R.drawable.app_lable_border_bg))
        view.gravity = Gravity.CENTER
        view.text = context.resources.getString(R.string.titel_zangi_lowCase)
        view.setTextColor(context.resources.getColor(R.color.app_lable_text_color))
        view.textSize = 10f
        view.visibility = View.GONE
        return view
    }

    /**
     * The check box is made non-clickable and non-focusable so that taps fall through to the
     * container's listener; the initial checked value is overwritten by bindItem.
     */
    private fun createCheckBox(): CheckBox {
        val context = ServiceRegistry.context

        val view = CheckBox(context)
        view.id = ContactViewHolder.checkBoxId
        val lparams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lparams.addRule(RelativeLayout.CENTER_IN_PARENT)
        lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        if (Build.VERSION.SDK_INT >= 17) {
            lparams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }

        view.layoutParams = lparams
        view.isChecked = true
        view.isClickable = false
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.visibility = View.VISIBLE
        setCheckBoxTint(view)
        return view
    }

    fun setCheckBoxTint(checkBox: CheckBox) {
        // ColorStateList uses the first state set that matches, and the empty set matches every
        // state, so it must stay last as the unchecked colour.
        val states = arrayOf(
                intArrayOf(android.R.attr.state_checked), // checked
                intArrayOf() // unchecked
        )
        val colors = intArrayOf(
                ContextCompat.getColor(ServiceRegistry.context!!, R.color.app_main_color),
                ContextCompat.getColor(ServiceRegistry.context!!, R.color.color_black_sub_text_color)
        )
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList(states, colors))
    }


    /**
     * Holds the name and number lines between the avatar and the check box, each kept to one line
     * and ellipsized at the end.
     */
    private fun createTextContainer(): LinearLayout {
        val context = ServiceRegistry.context

        val layout = LinearLayout(context)
        val lparams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val avatarId = ContactViewHolder.avatarId
        if (Build.VERSION.SDK_INT >= 17) {
            lparams.addRule(RelativeLayout.END_OF, avatarId)
        } else {
            lparams.addRule(RelativeLayout.RIGHT_OF, avatarId)
        }
        // These absolute LEFT_OF and RIGHT_OF rules are added on every API level, so on API 17 and
        // above the container has both absolute and start/end anchors.
        lparams.addRule(RelativeLayout.LEFT_OF, ContactViewHolder.checkBoxId)
        lparams.addRule(RelativeLayout.RIGHT_OF, ContactViewHolder.avatarId)
        val checkBoxId = ContactViewHolder.checkBoxId
        if (Build.VERSION.SDK_INT >= 17) {
            lparams.addRule(RelativeLayout.START_OF, checkBoxId)
        } else {
            lparams.addRule(RelativeLayout.LEFT_OF, checkBoxId)
        }
        lparams.addRule(RelativeLayout.CENTER_VERTICAL)

        layout.layoutParams = lparams
        layout.orientation = LinearLayout.VERTICAL

        val nameView = TextView(context)
        nameView.id = ContactViewHolder.contactNameId
        nameView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        nameView.setTextColor(context!!.resources.getColor(R.color.primary_text_color_in_settings_page))
        nameView.textSize = 16f
        nameView.maxLines = 1
        nameView.ellipsize = TextUtils.TruncateAt.END

        layout.addView(nameView)

        val numberView = TextView(context)
        numberView.id = ContactViewHolder.contactNumberId
        numberView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        numberView.setTextColor(context.resources.getColor(R.color.additional_text_color_in_settings_page))
        numberView.textSize = 14f
        numberView.maxLines = 1
        numberView.ellipsize = TextUtils.TruncateAt.END

        layout.addView(numberView)

        return layout
    }

    /**
     * Builds the row's RelativeLayout, padded on all four sides by one dimension, with a fixed
     * square avatar centred vertically that shows the default image until the loader replaces it.
     */
    private fun createAvatarContainer(): RelativeLayout {
        val context = ServiceRegistry.context

        val layout = RelativeLayout(context)
        layout.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layout.setPadding(context!!.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt(),
                context.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt(),
                context.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt(),
                context.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt())

        val imgView = ImageView(context)
        imgView.id = ContactViewHolder.avatarId

        val parms = RelativeLayout.LayoutParams(
                context.resources.getDimension(R.dimen.multiselect_item_avatar).toInt(),
                context.resources.getDimension(R.dimen.multiselect_item_avatar).toInt()
        )
        parms.addRule(RelativeLayout.CENTER_VERTICAL)
        parms.rightMargin = context.resources.getDimension(R.dimen.settings_pages_style_7_row_right_margin).toInt()

        imgView.layoutParams = parms
        imgView.isClickable = false
        imgView.isSaveEnabled = true
        imgView.scaleType = ImageView.ScaleType.CENTER_CROP
        imgView.setImageDrawable(context.resources.getDrawable(R.drawable.chat_default_avatar))

        layout.addView(imgView)

        return layout
    }

    /**
     * The ids only need to differ from each other, because findViewById searches just this row's
     * own tree.
     */
    class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Ids given to the views of the row built in code
        companion object {
            const val containerId = 1
            const val avatarId = 2
            const val contactNameId = 3
            const val contactNumberId = 4
            const val checkBoxId = 5
            const val iconId = 6
        }

        /**
         * Each view is found once per holder rather than at every bind.
         */
        val avatarView: ImageView = itemView.findViewById(avatarId)
        val contactNameView: TextView = itemView.findViewById(contactNameId)
        val contactNumberView: TextView = itemView.findViewById(contactNumberId)
        val checkBox: CheckBox = itemView.findViewById(checkBoxId)
        val iconView: TextView = itemView.findViewById(iconId)
        /**
         * findViewById also checks the view it is called on, so this returns the itemView itself,
         * which was given containerId in createRootLayout.
         */
        val containerView: LinearLayout = itemView.findViewById(containerId)
    }

    /**
     * Receives the tapped row's check box and the position it had when it was last bound.
     */
    interface OnItemClickListener {
        fun onItemClick(checkBox: CheckBox, position: Int)
    }
}
