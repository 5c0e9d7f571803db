package com.zalrebex.zangi.screens.sms;

import android.os.Bundle;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.ContactAvatarHelper;
import com.zalrebex.zangi.ZangiEngine;

/**
 * The forward screen: it hosts ForwardFragment, which reads the messages to forward from this
 * activity's intent (AppConstants.forwardMessageObjectIdsListKey) and finishes it when sent.
 */
public class ForwardActivity extends AbstractZangiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The contacts that the fragment offers.
        ContactAvatarHelper.instance.setContacts(ZangiEngine.getInstance().getContactService().getContacts());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ForwardFragment(), ForwardFragment.class.getCanonicalName())
                    .commitNow();
        }
    }
}
