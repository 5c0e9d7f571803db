package com.zalrebex.zangi;

import com.zalrebex.zangi.core.services.StickerService;

/**
 * The engine's services under the names that the sticker preview uses; each getter hands the same
 * instance as ZangiEngine's.
 */
public class ServiceLocator {

    private static final ServiceLocator services = new ServiceLocator();

    public static ServiceLocator getServices() {
        return services;
    }

    public StickerService getStickerManager() {
        return ZangiEngine.getInstance().getStickerService();
    }
}
