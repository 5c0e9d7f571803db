/*
 * Holds the process-wide statics that the rest of the code reads: the application as context, a
 * main-thread handler, one cached thread pool and a count of started activities. onCreate has to
 * run before any static getter is used, since it sets instance and mainHandler. The lifecycle
 * callbacks keep the count up to date and pass the foreground or background state on to
 * RegistrationService.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.services.impl.ZangiCommonStorageService;

public class ZangiApplication extends Application {

    private static ZangiApplication instance;
    private static Handler mainHandler;
    /**
     * A single cached pool backs getAppExecutor, getMainExecutorService and getMainTaskExecutor,
     * so work sent through any of them shares the same threads. The pool adds threads on demand.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Goes up on each activity start and down on each stop; the lifecycle callbacks change it on
     * the main thread.
     */
    private static int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        ContactAvatarHelper.INSTANCE.register(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { startedActivities++; RegistrationService.INSTANCE.setInBackground(false); }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            // Background is reported only once no started activity is left. When activity A opens
            // B, B's start comes before A's stop, so the count goes 1 to 2 to 1 and never reads as
            // background.
            @Override public void onActivityStopped(Activity a) { startedActivities--; RegistrationService.INSTANCE.setInBackground(isAppInBackground()); }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    public static ZangiApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * One per application object, unlike the static fields above.
     */
    private final ZangiCommonStorageService commonStorageService = new ZangiCommonStorageService();

    public ZangiCommonStorageService getZangiCommonStorageService() {
        return commonStorageService;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static Executor getAppExecutor() {
        return executor;
    }

    public static ExecutorService getMainExecutorService() {
        return executor;
    }

    public static Executor getMainTaskExecutor() {
        return executor;
    }

    public static Executor getMainThreadExecutor() {
        // Commands are always posted to the main looper, never run inline, even when the caller is
        // already on the main thread.
        return command -> mainHandler.post(command);
    }

    public static boolean isAppInBackground() {
        // The <= means the app also counts as in the background before any activity has started,
        // when the count is 0.
        return startedActivities <= 0;
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Returns false when there is no active network, and also when one exists but is not
        // connected.
        return info != null && info.isConnected();
    }

    public static void acquirePartialWakeLock(int timeout) {
        PowerManager powerManager = (PowerManager) instance.getSystemService(Context.POWER_SERVICE);
        // The system releases the lock after timeout milliseconds; no reference is kept, so it
        // cannot be released sooner.
        powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bibi:notification").acquire(timeout);
    }
}
