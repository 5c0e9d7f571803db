package com.zalrebex.zangi.core.services.impl;

import android.content.Context;

import com.zalrebex.zangi.ZangiApplication;

/**
 * Where services and views that hold no context of their own take the application context from.
 * Kotlin callers read it both as the field and through the getter.
 */
public final class ServiceRegistry {

    public static Context context = ZangiApplication.getContext();

    private ServiceRegistry() {
    }

    public static Context getContext() {
        if (context == null) {
            context = ZangiApplication.getContext();
        }
        return context;
    }
}
