package com.zalrebex.zangi.core.services;

/**
 * Whether a service is working or paused.
 */
public interface ServiceStatus {

    boolean isBusy();

    boolean isPaused();
}
