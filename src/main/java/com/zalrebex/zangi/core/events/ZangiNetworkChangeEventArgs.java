package com.zalrebex.zangi.core.events;

import android.net.ConnectivityManager;
import android.os.Parcel;

/**
 * A change of network connectivity, broadcast with ACTION_NETWORK_CHANGE: the system's
 * connectivity broadcast, which only a receiver registered at run time gets (NativeService's).
 */
public class ZangiNetworkChangeEventArgs extends ZangiEventArgs {

    public static final String ACTION_NETWORK_CHANGE = ConnectivityManager.CONNECTIVITY_ACTION;

    private final boolean connected;

    public ZangiNetworkChangeEventArgs(boolean connected) {
        this.connected = connected;
    }

    protected ZangiNetworkChangeEventArgs(Parcel in) {
        super(in);
        connected = in.readByte() != 0;
    }

    public static final Creator<ZangiNetworkChangeEventArgs> CREATOR = new Creator<ZangiNetworkChangeEventArgs>() {
        @Override
        public ZangiNetworkChangeEventArgs createFromParcel(Parcel in) {
            return new ZangiNetworkChangeEventArgs(in);
        }

        @Override
        public ZangiNetworkChangeEventArgs[] newArray(int size) {
            return new ZangiNetworkChangeEventArgs[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (connected ? 1 : 0));
    }

    /** True when the device is connected after the change. */
    public boolean isConnected() {
        return connected;
    }
}
