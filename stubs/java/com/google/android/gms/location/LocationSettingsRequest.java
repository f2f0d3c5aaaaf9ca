// Stand-in for Google Play services (location): a client of a separate host app on the device, which Robolectric has not.
// The stand-in's settings check looks at no request, so none is kept.
package com.google.android.gms.location;

public class LocationSettingsRequest {

    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
