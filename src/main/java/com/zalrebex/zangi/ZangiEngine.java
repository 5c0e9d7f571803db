/*
 * Builds one instance of each app service and exposes them through getters, many of which are
 * aliases that return the same object. The engine is reached through
 * NotificationEngine.getInstance(). start() boots the native wrapper, starts NativeService and
 * waits for its state broadcast before signing in. stop() stops registration and the wrapper. The
 * constructor reads ZangiApplication's context, so the engine must not be built before the
 * application's onCreate.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;

import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.MuteService;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.services.impl.BlockContactService;
import com.zalrebex.zangi.core.services.impl.CallManager;
import com.zalrebex.zangi.core.services.impl.ConnectionService;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.ConversationService;
import com.zalrebex.zangi.core.services.impl.KeypadService;
import com.zalrebex.zangi.core.services.impl.MessageStorage;
import com.zalrebex.zangi.core.services.impl.NetworkService;
import com.zalrebex.zangi.core.services.impl.NotificationService;
import com.zalrebex.zangi.core.services.impl.PresenceService;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.services.impl.RingtoneService;
import com.zalrebex.zangi.core.services.impl.SessionManager;
import com.zalrebex.zangi.core.services.impl.SmsRepository;
import com.zalrebex.zangi.core.services.impl.SoundService;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;
import com.zalrebex.zangi.core.services.impl.StorageService;
import com.zalrebex.zangi.core.services.impl.TransferService;
import com.zalrebex.zangi.core.services.impl.VoiceRecordService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The service hub: NotificationEngine extends it, and the code reaches it through
 * NotificationEngine.getInstance(), ZangiEngine.getInstance() and Engine.getInstance().
 */
public class ZangiEngine {

    private static final String TAG = "ZangiEngine";

    /**
     * getInstance below does not read this field; it defers to NotificationEngine.
     */
    protected static ZangiEngine instance;

    /**
     * True only after ZangiWrapper.start() succeeded, and until stop() clears it.
     */
    protected boolean started;
    protected boolean active;
    protected final NotificationManager notificationManager;
    protected final StorageService storageService;
    protected final ContactService contactService;
    protected final SessionManager sessionManager = new SessionManager();

    private final ConfigurationService configurationService = new ConfigurationService();
    private final ProfileService profileService = new ProfileService();
    private final MessageStorage messageStorage;
    private final TransferService transferService = new TransferService();
    private final CallManager callService = new CallManager();
    private final PresenceService presenceService = new PresenceService();
    private final SoundService soundService = new SoundService();
    private final KeypadService keypadService = new KeypadService();
    /**
     * Field initializers run in textual order, so soundService is already built when it is passed
     * in here.
     */
    private final RingtoneService ringtoneService = new RingtoneService(soundService);
    private final ConnectionService connectionService = new ConnectionService();
    private final NotificationService notificationService = new NotificationService();
    private final SmsRepository smsRepository = new SmsRepository();
    private final VoiceRecordService recordService = new VoiceRecordService();
    private final NetworkService networkService = new NetworkService();
    private final MuteService muteService = new MuteService();
    private final ConversationService conversationService;
    private final BlockContactService blockContactService = new BlockContactService();
    private Activity mainActivity;

    /**
     * The fields initialized inline above already exist when this body runs. storageService is
     * assigned before conversationService and messageStorage because both take it as an argument.
     */
    protected ZangiEngine() {
        // Null before ZangiApplication.onCreate, in which case the getSystemService call on the
        // next line throws a NullPointerException.
        Context context = ZangiApplication.getContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        storageService = new StorageService(context);
        conversationService = new ConversationService(storageService);
        contactService = new ContactService();
        messageStorage = new MessageStorage(storageService);
    }

    public static ZangiEngine getInstance() {
        // Defers to the subclass's singleton, so both getInstance methods return the same object.
        return NotificationEngine.getInstance();
    }

    /** Copies the bundled assets into the native core's data directory. */
    public static void copyAssets(String dir, AssetManager assets) {
        // An IOException while listing the asset root ends the whole copy and is only logged.
        try {
            // Only the top level of the assets is listed; subdirectories are not descended into.
            for (String name : assets.list("")) {
                File target = new File(dir, name);
                // A file already present in dir is skipped even if its content differs, so each
                // name is copied at most once.
                if (target.exists()) {
                    continue;
                }
                // Resources open in order: if assets.open fails, as it does for a directory name,
                // the output file is never created. Both streams are closed on exit.
                try (InputStream in = assets.open(name); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // Copies in 8 KiB chunks; read returns -1 at the end of the stream, which ends
                    // the loop.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    // A failure here skips only this name, and the loop carries on with the rest.
                    Logger.d(TAG, "not a file asset: " + name);
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "copyAssets " + e.getMessage());
        }
    }

    /**
     * Synchronized so that two callers cannot start the wrapper twice; once started, later calls
     * return true at once.
     */
    public synchronized boolean start() {
        if (started) {
            return true;
        }
        // If the wrapper fails, started stays false and a later call tries again.
        started = ZangiWrapper.start();
        if (started) {
            // The long-running service that holds the app's receivers runs while the engine does.
            // The sign-in waits until it is up, so that its RegistrationReceiver hears the outcome.
            getAppContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver removes itself on the first broadcast, so onLogin runs once per
                    // successful start.
                    getAppContext().unregisterReceiver(this);
                    onLogin();
                }
            }, new IntentFilter(NativeService.ACTION_STATE_EVENT));
            // The service is started only after the receiver is registered, so its first state
            // broadcast cannot arrive unheard.
            getAppContext().startService(new Intent(getAppContext(), NativeService.class));
            // Runs as soon as startService returns, without waiting for the broadcast.
            getStickerService().initDefaultBoxes();
        }
        return started;
    }

    public boolean start(AssetManager assets) {
        ((NotificationEngine) getInstance()).initAssets(assets);
        return getInstance().start();
    }

    /**
     * Registration stops before the wrapper, and clearing started lets a later start() boot the
     * wrapper again; the method always returns true.
     */
    public boolean stop() {
        RegistrationService.INSTANCE.stopService();
        ZangiWrapper.stop();
        started = false;
        return true;
    }

    public boolean isStarted() {
        return started;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    /** Signs the stored identity in with the server (RegistrationService); without one it stays signed out. */
    public void onLogin() {
        RegistrationService.INSTANCE.register();
    }

    public boolean isCallInProgress() {
        // Reads the native session state directly, not the engine's own flags.
        return AvSession.hasActiveSession();
    }

    public Activity getMainActivity() {
        // Null until setMainActivity is called; the engine then holds the activity until it is
        // replaced.
        return mainActivity;
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public Context getAppContext() {
        return ZangiApplication.getContext();
    }

    /**
     * Called by the home screen when no missed call is left; the engine keeps nothing that
     * depends on that count.
     */
    public void refresh() {
    }

    public ConnectionService getSignallingService() {
        // getSignallingService and getConnectionService return the same ConnectionService.
        return connectionService;
    }

    public MuteService getMuteService() {
        return muteService;
    }

    public ConversationService getMessagingService() {
        // getMessagingService, getConversationManager, getMessageManager, getMessageMarker and
        // getMessengerService all return the same conversationService.
        return conversationService;
    }

    public ConversationService getConversationManager() {
        return conversationService;
    }

    public ConversationService getMessageManager() {
        return conversationService;
    }

    public ConversationService getMessageMarker() {
        return conversationService;
    }

    public StickerService getStickerService() {
        // Not a field: the sticker service is StickerServiceImpl's own singleton, looked up on
        // each call.
        return StickerServiceImpl.getInstance();
    }

    public ConversationService getMessengerService() {
        return conversationService;
    }

    public NetworkService getNetworkService() {
        return networkService;
    }

    public ConfigurationService getConfigurationService() {
        // getConfigurationService, getConfigService, getPreferences, getSettings and
        // getPreferencesService all return configurationService.
        return configurationService;
    }

    public ConfigurationService getConfigService() {
        return configurationService;
    }

    public ConfigurationService getPreferences() {
        return configurationService;
    }

    public StorageService getStorageService() {
        return storageService;
    }

    public ContactService getContactService() {
        // getContactService, getContactsStorage and getContactStore share one ContactService.
        return contactService;
    }

    public ProfileService getProfileService() {
        return profileService;
    }

    public ProfileService getZangiProfileService() {
        return profileService;
    }

    public MessageStorage getMessageStorage() {
        return messageStorage;
    }

    public TransferService getTransferService() {
        return transferService;
    }

    public CallManager getCallService() {
        return callService;
    }

    public PresenceService getPresenceService() {
        return presenceService;
    }

    public SoundService getSoundService() {
        // getSoundService, getSoundManager, getAudioService and getCallSoundManager all return
        // soundService, the same object that ringtoneService was built with.
        return soundService;
    }

    public SoundService getSoundManager() {
        return soundService;
    }

    public SoundService getAudioService() {
        return soundService;
    }

    public KeypadService getKeypadService() {
        return keypadService;
    }

    public RingtoneService getRingtoneService() {
        return ringtoneService;
    }

    public ConnectionService getConnectionService() {
        return connectionService;
    }

    public SoundService getCallSoundManager() {
        return soundService;
    }

    public ConfigurationService getSettings() {
        return configurationService;
    }

    public ConfigurationService getPreferencesService() {
        return configurationService;
    }

    public BlockContactService getBlockService() {
        return blockContactService;
    }

    public ContactService getContactsStorage() {
        return contactService;
    }

    public ContactService getContactStore() {
        return contactService;
    }

    public NotificationService getNotificationService() {
        return notificationService;
    }

    public SmsRepository getSmsRepository() {
        // This is separate from conversationService, even though Engine.getSmsRepository returns
        // the conversation service and not this one.
        return smsRepository;
    }

    public VoiceRecordService getRecordService() {
        return recordService;
    }
}
