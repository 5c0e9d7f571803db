package com.zalrebex.zangi.core.events;

/**
 * Outcome of a registration attempt with the server.
 */
public enum RegistrationEvent {
    REGISTRATION_OK,
    REGISTRATION_NOK,
    CONNECTION_NOK
}
