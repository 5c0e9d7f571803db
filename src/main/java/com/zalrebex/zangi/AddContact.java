package com.zalrebex.zangi;

/**
 * The screen that creates or edits a contact. The contact data to start from is handed over in
 * ContactAvatarHelper.currentItem.
 */
public class AddContact extends AbstractZangiActivity {
    // TODO(contact-info)
}
