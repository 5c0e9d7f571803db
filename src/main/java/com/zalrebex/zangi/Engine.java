/*
 * Exposes the engine's services through a second singleton under other names, several of which are
 * aliases for the same service. Each getter looks up ZangiEngine.getInstance() on every call and
 * keeps no state of its own. The exceptions are getChatService, which goes to ChatService's own
 * singleton, and getMainContext, which returns the application object.
 */
package com.zalrebex.zangi;

import android.content.Context;

import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.services.impl.BlockContactService;
import com.zalrebex.zangi.core.services.impl.ChatService;
import com.zalrebex.zangi.core.services.impl.ConnectionService;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.ConversationService;
import com.zalrebex.zangi.core.services.impl.NetworkService;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.services.impl.StorageService;

/**
 * The engine's services under the names that the avatar code uses; each getter hands the same
 * instance as ZangiEngine's.
 */
public class Engine {

    /**
     * Created eagerly; it holds no state, so one shared instance is enough.
     */
    private static final Engine instance = new Engine();

    public static Engine getInstance() {
        return instance;
    }

    /**
     * Null until ZangiApplication.onCreate has run, because that is where the instance is set.
     */
    public Context getMainContext() {
        return ZangiApplication.getContext();
    }

    public ProfileService getProfileService() {
        return ZangiEngine.getInstance().getProfileService();
    }

    /**
     * getProfileService, getProfileRepository and getZangiProfileService all hand back the same
     * ProfileService.
     */
    public ProfileService getProfileRepository() {
        return ZangiEngine.getInstance().getProfileService();
    }

    public ProfileService getZangiProfileService() {
        return ZangiEngine.getInstance().getProfileService();
    }

    public ContactService getContactService() {
        return ZangiEngine.getInstance().getContactService();
    }

    public ConversationService getConversationService() {
        // Reached through ZangiEngine's getMessagingService. getSmsRepository below returns this
        // conversation service too, not ZangiEngine's SmsRepository.
        return ZangiEngine.getInstance().getMessagingService();
    }

    public ConversationService getSmsRepository() {
        return ZangiEngine.getInstance().getMessagingService();
    }

    public StorageService getStorageService() {
        return ZangiEngine.getInstance().getStorageService();
    }

    public ChatService getChatService() {
        // The only service getter here that skips ZangiEngine.
        return ChatService.getInstance();
    }

    public BlockContactService getBlockContactService() {
        return ZangiEngine.getInstance().getBlockService();
    }

    public ConfigurationService getConfigurationService() {
        return ZangiEngine.getInstance().getConfigurationService();
    }

    public NetworkService getNetworkService() {
        return ZangiEngine.getInstance().getNetworkService();
    }

    /** The sticker packs: the sticker service. */
    public StickerService getStickerStorage() {
        return ZangiEngine.getInstance().getStickerService();
    }

    public ConnectionService getConnectionService() {
        return ZangiEngine.getInstance().getConnectionService();
    }

    /** The contact store (NotificationEngine's getScreenNavigator() is the screen navigator). */
    public ContactService getContactRepository() {
        return ZangiEngine.getInstance().getContactService();
    }
}
