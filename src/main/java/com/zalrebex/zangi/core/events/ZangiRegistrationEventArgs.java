/*
 * Carries a RegistrationEvent through a Parcel as its ordinal, with -1 standing for a null event
 * type. writeToParcel and the Parcel constructor must keep the same order: the base part first
 * (which is empty), then the ordinal.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;

/**
 * A registration event: whether registration succeeded, failed or could not connect.
 */
public class ZangiRegistrationEventArgs extends ZangiEventArgs {

    private final RegistrationEvent eventType;

    public ZangiRegistrationEventArgs(RegistrationEvent eventType) {
        this.eventType = eventType;
    }

    protected ZangiRegistrationEventArgs(Parcel in) {
        super(in);
        int ordinal = in.readInt();
        // The ordinal indexes values(), so 1 reads back as REGISTRATION_NOK; reordering the
        // RegistrationEvent constants changes which event a given number means.
        eventType = ordinal < 0 ? null : RegistrationEvent.values()[ordinal];
    }

    public static final Creator<ZangiRegistrationEventArgs> CREATOR = new Creator<ZangiRegistrationEventArgs>() {
        @Override
        public ZangiRegistrationEventArgs createFromParcel(Parcel in) {
            return new ZangiRegistrationEventArgs(in);
        }

        @Override
        public ZangiRegistrationEventArgs[] newArray(int size) {
            return new ZangiRegistrationEventArgs[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(eventType == null ? -1 : eventType.ordinal());
    }

    public RegistrationEvent getEventType() {
        return eventType;
    }

    /** The same value as getEventType(). */
    public RegistrationEvent getType() {
        return eventType;
    }
}
