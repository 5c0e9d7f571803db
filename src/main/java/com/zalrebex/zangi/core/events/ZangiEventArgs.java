/*
 * Gives the event types a Parcelable base that writes and reads nothing of its own; subclasses
 * call super first when writing and when reading, then handle their own fields in the same order
 * on both sides.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the event arguments the engine broadcasts. An event travels in an Intent under
 * EXTRA_ARGS.
 */
public class ZangiEventArgs implements Parcelable {

    public static final String EXTRA_ARGS = "com.bibimessenger.bibi.EXTRA_ARGS";

    public ZangiEventArgs() {
    }

    protected ZangiEventArgs(Parcel in) {
    }

    public static final Creator<ZangiEventArgs> CREATOR = new Creator<ZangiEventArgs>() {
        @Override
        public ZangiEventArgs createFromParcel(Parcel in) {
            return new ZangiEventArgs(in);
        }

        @Override
        public ZangiEventArgs[] newArray(int size) {
            return new ZangiEventArgs[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        // Zero, because none of the events shown puts a file descriptor into its parcel.
        return 0;
    }
}
