package com.zalrebex.zangi.screens.sms;

import android.view.KeyEvent;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.ConnectionService;
import com.zalrebex.zangi.core.services.impl.StorageService;

/**
 * The base of the app's screens that reach the signalling, contact and storage services. A key
 * press goes to processKeyDown first; the default handling runs only when it returns false.
 */
public abstract class AppModeNotifierActivity extends AbstractZangiActivity {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (processKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean processKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected ConnectionService getSignallingService() {
        return getEngine().getSignallingService();
    }

    protected ContactService getContactService() {
        return getEngine().getContactService();
    }

    protected StorageService getStorageService() {
        return getEngine().getStorageService();
    }

    protected StickerService getZangiStickerService() {
        return getEngine().getStickerService();
    }
}
