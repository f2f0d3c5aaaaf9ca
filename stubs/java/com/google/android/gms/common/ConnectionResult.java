// Stand-in for Google Play services (common): a client of a separate host app on the device, which Robolectric has not.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
