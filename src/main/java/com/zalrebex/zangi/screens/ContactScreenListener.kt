package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.model.AccountInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentContact

/**
 * A screen that shows one contact: a contact, an account entry or a recent entry.
 */
interface ContactScreenListener {

    /** Asks the screen to show its data again once its view exists. */
    fun setPendingUpdate(callEnabled: Boolean)

    fun showContactInfo(contact: ZangiContact?, accountInfo: AccountInfo?, recentContact: RecentContact?, animate: Boolean)
}
