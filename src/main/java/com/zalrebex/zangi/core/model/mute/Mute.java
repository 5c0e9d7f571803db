package com.zalrebex.zangi.core.model.mute;

/**
 * Mute change of a conversation, as broadcast with MUTE_CHANGED (its type and the time it lasts
 * until).
 */
public class Mute {

    /**
     * How a conversation is muted. Sent as a Serializable intent extra.
     */
    public enum MuteType {
        NOT_MUTED,
        MUTED,
        MUTED_FOREVER
    }
}
