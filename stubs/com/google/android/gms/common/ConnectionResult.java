// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: only the status
// codes that GooglePlayServicesUtil (also a stand-in) returns.
//
// Why a stand-in rather than com.google.android.gms:play-services-base:17.6.0 (type aar), which Maven
// Central serves: it brings androidx AARs (core 1.2.0, fragment, coordinatorlayout 1.0.0, ...) whose
// resources redefine support-library 28 attributes with other formats, so aapt stops ("Attribute
// "fontStyle" already defined with incompatible format", also fontProviderFetchStrategy,
// layout_anchorGravity, ...). Leaving those androidx AARs out lets aapt pass, but then
// GooglePlayServicesUtil.getErrorDialog fails at run time with NoClassDefFoundError
// androidx/core/app/NotificationCompat$Style, and the library also needs a com.google.android.gms.version
// meta-data entry in the manifest.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    /** Google Play services is not installed on the device. */
    public static final int SERVICE_MISSING = 1;
}
