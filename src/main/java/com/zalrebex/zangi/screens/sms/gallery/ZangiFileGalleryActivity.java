package com.zalrebex.zangi.screens.sms.gallery;

import com.zalrebex.zangi.AbstractZangiActivity;

/**
 * The gallery that picks files to send in a chat.
 */
public class ZangiFileGalleryActivity extends AbstractZangiActivity {
}
