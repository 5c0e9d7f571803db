// Stand-in for the Crashlytics SDK's com.crashlytics.android.Crashlytics: only the members this app
// calls (getInstance, setUserName, setUserIdentifier). The user values are kept in memory; nothing is
// reported or sent anywhere.
package com.crashlytics.android;

public class Crashlytics {

    private static final Crashlytics INSTANCE = new Crashlytics();

    private volatile String userName;
    private volatile String userIdentifier;

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void setUserName(String name) {
        INSTANCE.userName = name;
    }

    public static void setUserIdentifier(String identifier) {
        INSTANCE.userIdentifier = identifier;
    }

    /** The value last given to setUserName, for tests to read back. */
    public String getUserName() {
        return userName;
    }

    /** The value last given to setUserIdentifier, for tests to read back. */
    public String getUserIdentifier() {
        return userIdentifier;
    }
}
