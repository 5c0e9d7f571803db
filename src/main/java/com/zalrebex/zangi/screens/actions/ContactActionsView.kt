package com.zalrebex.zangi.screens.actions

import com.zalrebex.zangi.core.model.AccountInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentContact
import com.zalrebex.zangi.screens.ContactScreenListener

/**
 * The actions offered for the contact that a contact screen shows.
 */
class ContactActionsView(
    private val listener: ContactScreenListener,
    private val contact: ZangiContact?,
    private val accountInfo: AccountInfo?,
    private val recentContact: RecentContact?,
    private val canCall: Boolean
) {
    init {
        // The screen is created before its view: it shows the contact once the view exists.
        listener.setPendingUpdate(true)
    }
}
