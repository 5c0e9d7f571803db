package com.zalrebex.zangi.core.model.mute;

/**
 * The mute state of a conversation and the time the mute ends.
 */
public class MuteInfo {

    /**
     * The choices of the mute dialog.
     */
    public enum MuteState {
        NOT_MUTED,
        MUTED_15_MIN,
        MUTED_60_MIN,
        MUTED_8_HRS,
        MUTED_24_HRS,
        MUTED_FOREVER
    }

    private MuteState muteState = MuteState.NOT_MUTED;
    private long muteTime;

    public MuteInfo() {
    }

    public MuteInfo(MuteState muteState, long muteTime) {
        this.muteState = muteState;
        this.muteTime = muteTime;
    }

    public MuteState getMuteState() {
        return muteState;
    }

    public void setMuteState(MuteState muteState) {
        this.muteState = muteState;
    }

    /** When the mute ends, in milliseconds since the epoch (0 when not muted or muted forever). */
    public long getMuteTime() {
        return muteTime;
    }

    public void setMuteTime(long muteTime) {
        this.muteTime = muteTime;
    }
}
