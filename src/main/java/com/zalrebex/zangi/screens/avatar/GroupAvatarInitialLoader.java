package com.zalrebex.zangi.screens.avatar;

import android.content.Context;
import android.widget.ImageView;

/**
 * Puts a group's letter avatar into an image view: the initials of the group name, or the group
 * placeholder when the name has no letters.
 */
public class GroupAvatarInitialLoader {

    private final AvatarInitialLoader initialLoader;

    public GroupAvatarInitialLoader(Context context, int defaultImage) {
        this.initialLoader = new AvatarInitialLoader(context, defaultImage);
    }

    public void load(String groupName, ImageView imageView, int placeholder) {
        initialLoader.load(groupName, imageView, placeholder);
    }
}
