/*
 * Runs as a sticky background service that owns the app's broadcast receivers and notification
 * sounds, and asks for a restart when its task is removed. onCreate registers the unread-message
 * and missed-push receivers and loads the sound resources. onStartCommand registers the
 * registration, invite and network receivers the first time it runs, hands invite extras to the
 * invite receiver, and broadcasts ACTION_STATE_EVENT. onDestroy unregisters all five receivers and
 * nulls their fields, so a later instance starts clean.
 */
package com.zalrebex.zangi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.receivers.InviteReceiver;
import com.zalrebex.zangi.receivers.MissedPushNotificationReceiver;
import com.zalrebex.zangi.receivers.NetworkReceiver;
import com.zalrebex.zangi.receivers.RegistrationReceiver;
import com.zalrebex.zangi.receivers.UnreadSmsReceiver;
import com.zalrebex.zangi.utils.ContextHelper;
import com.bibimessenger.bibi.R;

public class NativeService extends ZangiNativeService {

    private final static String TAG = NativeService.class.getCanonicalName();

    public final static String ACTION_STATE_EVENT = TAG + ".ACTION_STATE_EVENT";
    private RegistrationReceiver mRegistrationReceiver;
    private UnreadSmsReceiver mUnreadSmsReceiver;
    private InviteReceiver mInviteReceiver;
    private NetworkReceiver mNetworkReceiver;
    private MissedPushNotificationReceiver mMissedPushNotify;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.d(TAG, "SVC-Taskremoved");
        // schedule a restart of this service after the task has been removed
        Intent intent = new Intent(getApplicationContext(),NativeService.class);
        // Request code 1001 identifies this pending intent, and FLAG_ONE_SHOT lets it be sent only
        // once, so each task removal arms a single restart.
        PendingIntent service = PendingIntent.getService(getApplicationContext(), 1001, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager)getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
        // For example, if elapsedRealtime() is 50000, the service is started at 51000.
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, service);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(TAG, "onCreate()");
        // These two receivers are registered in onCreate, which runs once per service instance, so
        // unlike those in onStartCommand they need no null guard.
        mUnreadSmsReceiver = new UnreadSmsReceiver();
        registerReceiver(mUnreadSmsReceiver, new IntentFilter("com.bibimessenger.bibi.XMPP_NOTIFICATION_UNREAD_MSG"));
        mMissedPushNotify = new MissedPushNotificationReceiver();
        registerReceiver(mMissedPushNotify, new IntentFilter(AppConstants.missedPushNotifyAction));
        NotificationEngine.getInstance().getSoundManager().setDeleteSound(R.raw.delete);
        NotificationEngine.getInstance().getSoundManager().setSmsSound(R.raw.sms);
        NotificationEngine.getInstance().getSoundManager().setRingtone(R.raw.rington);
        NotificationEngine.getInstance().getSoundManager().setInCallRingtone(R.raw.in_call_ringtone);
        NotificationEngine.getInstance().getCallSoundManager().setInCallRingtone(R.raw.in_call_ringtone);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.log(TAG, "onStart()");
        // onStartCommand can run many times for one instance. The null checks register each of
        // these three receivers only once, until unregisterReceivers nulls them again.
        if (mRegistrationReceiver == null) {
            Logger.log(TAG, "!!!!!Register receiver");
            mRegistrationReceiver = new RegistrationReceiver();
            registerReceiver(mRegistrationReceiver, new IntentFilter("com.bibimessenger.bibi.ACTION_REGISTRATION_CHANGED"));
        }
        if (mInviteReceiver == null) {
            Logger.log(TAG, "!!!!!Register Invite receiver");
            mInviteReceiver = new InviteReceiver(this);
            registerReceiver(mInviteReceiver, new IntentFilter("com.bibimessenger.bibi.ACTION_INVITE_EVENT"));
        }

        if (mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkReceiver();
            registerReceiver(mNetworkReceiver, new IntentFilter(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGE));
        }

        // This must come after the invite receiver is created above, because it dereferences
        // mInviteReceiver. Only starts that carry a ZangiEventArgs parcel are treated as invite
        // events; a sticky restart can deliver a null intent and skips this step.
        if (intent != null && intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS) != null) {
            mInviteReceiver.handleInviteEvent(intent, getApplicationContext());
        }

        // The started flag is broadcast on every start command, not only on the first one.
        Intent stateIntent = new Intent(ACTION_STATE_EVENT);
        stateIntent.putExtra("com.bibimessenger.bibi.started", true);
        sendBroadcast(stateIntent);
        ContextHelper.init(ZangiApplication.getContext());

        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand then runs again with the same lazy registration.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy()");
        // Receivers are removed before super.onDestroy so none keeps delivering to a destroyed
        // service.
        unregisterReceivers();
        super.onDestroy();
    }

    /**
     * Each field is nulled after unregistering, so the null checks in onStartCommand would
     * register fresh receivers if the service is started again.
     */
    private void unregisterReceivers() {
        safeUnregisterReceiver(mRegistrationReceiver);
        mRegistrationReceiver = null;
        safeUnregisterReceiver(mUnreadSmsReceiver);
        mUnreadSmsReceiver = null;
        safeUnregisterReceiver(mInviteReceiver);
        mInviteReceiver = null;
        safeUnregisterReceiver(mNetworkReceiver);
        mNetworkReceiver = null;
        safeUnregisterReceiver(mMissedPushNotify);
        mMissedPushNotify = null;
    }

    /**
     * unregisterReceiver throws when a receiver was never registered, for example the three
     * onStartCommand receivers if no start command ran. Swallowing the exception lets the
     * remaining receivers still be unregistered.
     */
    private void safeUnregisterReceiver(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }
}
