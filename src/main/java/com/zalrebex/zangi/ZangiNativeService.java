package com.zalrebex.zangi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The base of the app's long-running service. Nothing binds to it.
 */
public abstract class ZangiNativeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
