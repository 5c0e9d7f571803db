/*
 * Builds a reply-preview bar in code with Anko: a clickable relative layout holding a thin line at
 * the left, a bold title row at the top and a single-line message row at the bottom. Assigning
 * message starts a worker-thread lookup of the sender's display name for the title and switches
 * the bar's height depending on whether the message text has a smile. The message row is filled
 * separately through setMessageText. Clicks reach the listener only while a message is set, and
 * all view properties are assigned once init has run.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatService
import com.zalrebex.zangi.core.services.impl.ServiceRegistry
import com.zalrebex.zangi.utils.ConversationUtils
import com.bibimessenger.bibi.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view

class ReplyView(_context: Context) {
    /**
     * Callback for taps on the bar; it receives this ReplyView, not the message itself.
     */
    interface OnReplyViewClickListener {
        fun onReplyViewClick(reply: ReplyView)
    }

    var listener: OnReplyViewClickListener? = null
    var replyLayout: RelativeLayout? = null
        private set
    var blueLine: View? = null
        private set
    var titleView: TextView? = null
        private set
    var messageView: TextView? = null
        private set
    /**
     * Written by the message setter and used only there, to choose between the two height
     * dimensions.
     */
    private var hasSmile = false
    var message: ZangiMessage? = null
        set(message) {
            // A non-null message triggers the name lookup and the resize, while null only clears
            // the title and leaves the message row and height untouched.
            if (message != null) {
                showSenderName(message, titleView!!)
                // The StringBuilder is created just for this call; only the boolean result is
                // kept.
                hasSmile = ConversationUtils.hasSmile(message.msg, StringBuilder())
                // Only the height of the existing layout params is replaced, with the taller smile
                // dimension when the text has a smile.
                replyLayout?.layoutParams?.apply {
                    height = ServiceRegistry.getContext()!!.resources
                        .getDimension(if (hasSmile) R.dimen.reply_view_height_for_smile else R.dimen.reply_view_height).toInt()
                }
            } else {
                titleView!!.text = ""
            }
            // The field is stored after the lookup thread starts. When the setter runs on the UI
            // thread, any posted result runs after this assignment, so its identity check sees
            // this message.
            field = message
        }

    fun setMessageText(text: CharSequence?) {
        messageView!!.text = text
    }

    /**
     * This is declared above the init block because Kotlin runs initializers and init blocks in
     * source order, so context is already set when buildViews is called.
     */
    val context: Context? = _context

    init {
        buildViews(context!!)
    }

    fun buildViews(context: Context) {
        replyLayout = context.relativeLayout {
            isClickable = true
            backgroundColor = resources.getColor(R.color.color_dark_gray_full_trans)
            // The starting height is the plain reply height, which the message setter may later
            // replace.
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                dimen(R.dimen.reply_view_height)
            ).apply {
                minimumHeight = dimen(R.dimen.reply_view_height)
                topMargin = dip(7)
                bottomMargin = dip(0)
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                // This rule places the bar to the right of the parent's child that has the
                // mic_background id.
                addRule(RelativeLayout.RIGHT_OF, R.id.mic_background)
            }
            rightPadding = dip(5)
            leftPadding = dip(5)
            bottomPadding = dip(4)
            // A tap with no message set does nothing, so listeners always see a bar that holds a
            // message.
            setOnClickListener {
                if (message != null) {
                    listener?.onReplyViewClick(this@ReplyView)
                }
            }
            blueLine = view {
                id = R.id.blue_line
                setBackgroundResource(R.drawable.reply_line_shape)
            }.lparams(dip(2), RelativeLayout.LayoutParams.MATCH_PARENT) { addRule(RelativeLayout.ALIGN_PARENT_LEFT) }
            titleView = textView {
                id = R.id.reply_title
                gravity = Gravity.CENTER_VERTICAL
                maxLines = 1
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_text_size))
                typeface = Typeface.DEFAULT_BOLD
                ellipsize = TextUtils.TruncateAt.END
                textColor = resources.getColor(R.color.app_main_color)
            }.lparams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT) {
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                val startMargin = dip(7)
                // marginStart exists only from API 17, so older devices use leftMargin for the
                // same 7dp gap.
                if (Build.VERSION.SDK_INT >= 17) marginStart = startMargin else leftMargin = startMargin
                topMargin = dip(-3)
                addRule(RelativeLayout.RIGHT_OF, R.id.blue_line)
            }
            messageView = textView {
                id = R.id.reply_message
                // The is_rtl resource flips the text to the end side for right-to-left layouts.
                gravity = if (resources.getBoolean(R.bool.is_rtl)) Gravity.BOTTOM or Gravity.END else Gravity.BOTTOM or Gravity.START
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_text_size))
                ellipsize = TextUtils.TruncateAt.END
                setSingleLine(true)
            }.lparams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT) {
                val startMargin = dip(7)
                if (Build.VERSION.SDK_INT >= 17) marginStart = startMargin else leftMargin = startMargin
                LayoutParamsUtils.setMarginEnd(this, dip(7))
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.RIGHT_OF, R.id.blue_line)
                bottomMargin = dip(-1)
            }
        }
    }

    // Resolves the sender's display name off the UI thread, then shows it on the UI thread.
    private fun showSenderName(message: ZangiMessage, textView: TextView) {
        // Profile and contact lookups run on a worker thread. Every branch posts the result back
        // to the UI thread because the TextView may only be changed there, and shows it only while
        // this message is still the view's.
        Thread {
            val from = message.from
            // The normalized number is the key for both lookups and is also the last fallback
            // shown.
            var senderDisplayName = PhoneNumberUtils.normalizeNumber(from)
            val profile = Engine.getInstance().zangiProfileService.getProfileByNumber(senderDisplayName)
            val myProfile = Engine.getInstance().zangiProfileService.myProfile
            // When the sender's profile number equals the user's own, the title shows the
            // localized "you" string instead of a name.
            if (profile != null && myProfile != null && profile.number == myProfile.number) {
                senderDisplayName = context!!.resources.getString(R.string.you)
                context!!.runOnUiThread { if (this@ReplyView.message === message) textView.text = senderDisplayName }
                return@Thread
            }
            // A contact name wins over any profile-derived name.
            val contact = Engine.getInstance().contactService.getContactByNumber(senderDisplayName)
            if (contact != null) {
                senderDisplayName = contact.name
                context!!.runOnUiThread { if (this@ReplyView.message === message) textView.text = senderDisplayName }
            } else if (profile != null) {
                val from = profile.number
                // If the profile gives no display name, the profile number is shown instead.
                val name = ChatService.getDisplayName(profile, from)
                if (name != null) {
                    senderDisplayName = name
                    context!!.runOnUiThread { if (this@ReplyView.message === message) textView.text = senderDisplayName }
                } else {
                    senderDisplayName = from
                    context!!.runOnUiThread { if (this@ReplyView.message === message) textView.text = senderDisplayName }
                }
            } else {
                // When there is neither a contact nor a profile, the normalized sender number is
                // shown.
                context!!.runOnUiThread { if (this@ReplyView.message === message) textView.text = senderDisplayName }
            }
        }.start()
    }

    /**
     * This may only be read while message is set; otherwise the !! throws a NullPointerException.
     */
    val messageId: Long
        get() = message!!.id
}
