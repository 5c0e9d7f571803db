package com.zalrebex.zangi.screens;

import com.zalrebex.zangi.AbstractZangiActivity;

/**
 * The screen of a group chat's members.
 */
public class GroupMembersActivity extends AbstractZangiActivity {
    // TODO(group)
}
