package com.zalrebex.zangi.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragment;

import java.lang.ref.WeakReference;

/**
 * The screen of a group chat's members: it hosts the group's info (GroupInfoFragment), which opens
 * the group's admins over it. The group is the one whose jid the extra JID holds.
 */
public class GroupMembersActivity extends AbstractZangiActivity {

    public static final String JID = "com.bibimessenger.bibi.GROUP_JID";

    public static void start(Context context, String jid) {
        context.startActivity(new Intent(context, GroupMembersActivity.class).putExtra(JID, jid));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActiveScreen.Refs.setGroupMembers(new WeakReference<>(this));
        if (savedInstanceState == null) {
            GroupInfoFragment fragment = new GroupInfoFragment();
            Bundle args = new Bundle();
            args.putString(JID, getIntent().getStringExtra(JID));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, GroupInfoFragment.class.getCanonicalName())
                    .commitNow();
        }
    }
}
