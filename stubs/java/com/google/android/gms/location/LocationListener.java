// Stand-in for Google Play services (location): a client of a separate host app on the device, which Robolectric has not.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
