// Stand-in for Google Play services (location): a client of a separate host app on the device, which Robolectric has not.
package com.google.android.gms.location;

public class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
}
