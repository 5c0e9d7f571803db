package com.zalrebex.zangi.screens.avatar;

import android.content.Context;
import android.widget.ImageView;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

/**
 * Puts a letter avatar into an image view: the initials of a name (or of a jid) on a colour picked
 * from the name. Without any letters the placeholder image is shown.
 */
public class AvatarInitialLoader {

    private static final int SIZE = 96;

    private final AvatarLoader letterAvatars;
    private final int defaultImage;

    public AvatarInitialLoader(Context context, int defaultImage) {
        this.letterAvatars = new AvatarLoader(context, true);
        this.defaultImage = defaultImage;
    }

    public void load(String name, ImageView imageView, int placeholder) {
        String initials = initials(name);
        if (initials.isEmpty()) {
            imageView.setImageResource(placeholder != 0 ? placeholder : defaultImage);
        } else {
            imageView.setImageBitmap(letterAvatars.createLetterAvatar(initials, (long) name.hashCode(), SIZE));
        }
    }

    public void load(ZangiContact contact, ImageView imageView, int placeholder) {
        load(contact != null ? contact.getDisplayName() : null, imageView, placeholder);
    }

    /** The avatar of the phone contact with the id, from the contact's name. */
    public void loadAvatar(Long contactExtId, ImageView imageView, int placeholder) {
        ZangiContact contact = contactExtId != null ? ZangiEngine.getInstance().getContactService().getContactById(contactExtId) : null;
        load(contact, imageView, placeholder);
    }

    /** "Alice Brown" gives "AB", "alice" gives "AL", a jid its first two characters. */
    static String initials(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "";
        }
        String[] words = name.trim().split("\\s+");
        if (words.length > 1) {
            return words[0].substring(0, 1) + words[1].substring(0, 1);
        }
        return words[0].length() > 2 ? words[0].substring(0, 2) : words[0];
    }
}
