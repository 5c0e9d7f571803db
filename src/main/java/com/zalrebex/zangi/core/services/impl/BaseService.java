package com.zalrebex.zangi.core.services.impl;

import android.content.Context;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.services.ConfigurationService;

/**
 * The base of the engine's services: the application context, set before a subclass's
 * constructor runs, and the services they reach through the engine.
 */
public abstract class BaseService {

    protected Context context = ZangiApplication.getContext();

    protected ConfigurationService getConfigurationService() {
        return ZangiEngine.getInstance().getConfigurationService();
    }

    /** The stored messages, looked up by message id. */
    protected MessageStorage getMessageService() {
        return ZangiEngine.getInstance().getMessageStorage();
    }
}
