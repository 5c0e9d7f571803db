package com.zalrebex.zangi.screens;

import android.os.Bundle;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.screens.contacts.ContactInfoFragment;

import java.lang.ref.WeakReference;

/**
 * The screen of a contact's details: it hosts ContactInfoFragment, which takes the contact from
 * ContactAvatarHelper.
 */
public class ContactInfoActivity extends AbstractZangiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActiveScreen.Refs.setContactInfo(new WeakReference<>(this));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ContactInfoFragment(), ContactInfoFragment.class.getCanonicalName())
                    .commitNow();
        }
    }
}
