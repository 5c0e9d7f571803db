package com.zalrebex.zangi.screens;

import com.zalrebex.zangi.AbstractZangiActivity;

/**
 * The screen of a contact's details.
 */
public class ContactInfoActivity extends AbstractZangiActivity {
    // TODO(contact-info)
}
