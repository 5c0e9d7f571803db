package com.zalrebex.zangi;

import android.content.Context;

import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.ConversationService;
import com.zalrebex.zangi.core.services.impl.ProfileService;

/**
 * The engine's services under the names that the avatar code uses; each getter hands the same
 * instance as ZangiEngine's.
 */
public class Engine {

    private static final Engine instance = new Engine();

    public static Engine getInstance() {
        return instance;
    }

    public Context getMainContext() {
        return ZangiApplication.getContext();
    }

    public ProfileService getProfileService() {
        return ZangiEngine.getInstance().getProfileService();
    }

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
        return ZangiEngine.getInstance().getMessagingService();
    }

    public ConversationService getSmsRepository() {
        return ZangiEngine.getInstance().getMessagingService();
    }

    public com.zalrebex.zangi.core.services.impl.StorageService getStorageService() {
        return ZangiEngine.getInstance().getStorageService();
    }

    public com.zalrebex.zangi.core.services.impl.StorageService getChatService3() {
        return ZangiEngine.getInstance().getChatService3();
    }

    public com.zalrebex.zangi.core.services.impl.ChatService getChatService() {
        return com.zalrebex.zangi.core.services.impl.ChatService.getInstance();
    }

    public com.zalrebex.zangi.core.services.impl.BlockContactService getBlockContactService() {
        return ZangiEngine.getInstance().getBlockService();
    }

    public com.zalrebex.zangi.core.services.CallService getConfigurationService() {
        return ZangiEngine.getInstance().getConfigurationService();
    }

    public com.zalrebex.zangi.core.services.impl.NetworkService getNetworkService() {
        return ZangiEngine.getInstance().getNetworkService();
    }

    /** The sticker packs: the sticker service. */
    public com.zalrebex.zangi.core.services.StickerService getStickerStorage() {
        return ZangiEngine.getInstance().getStickerService();
    }

    public com.zalrebex.zangi.core.services.impl.ConnectionService getConnectionService() {
        return ZangiEngine.getInstance().getConnectionService();
    }

    /** The contact store (NotificationEngine's getContactRepository() is the screen navigator). */
    public ContactService getContactRepository() {
        return ZangiEngine.getInstance().getContactService();
    }
}
