// Stand-in for Google Play services (location): a client of a separate host app on the device, which Robolectric has not.
// Each request is handed on to the framework LocationManager of the client's context, with the
// provider that its priority names, so the fixes come from the device's (or Robolectric's) providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FusedLocationProviderApi {
    private static final int SUCCESS = 0;

    private final Map<LocationListener, android.location.LocationListener> registered = new ConcurrentHashMap<>();

    FusedLocationProviderApi() {
    }

    /** Replaces any earlier request of the same listener. Fixes arrive on the main looper. */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        LocationListener listener) {
        removeLocationUpdates(client, listener);
        String provider;
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (request.getPriority() == LocationRequest.PRIORITY_NO_POWER) {
            provider = LocationManager.PASSIVE_PROVIDER;
        } else {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        android.location.LocationListener forward = listener::onLocationChanged;
        // The client's connection is not checked here, while Play services throws
        // IllegalStateException for a client that is not yet connected.
        locationManager(client).requestLocationUpdates(provider, request.getInterval(),
                request.getSmallestDisplacement(), forward, Looper.getMainLooper());
        registered.put(listener, forward);
        return new PendingResult<>(new Status(SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = registered.remove(listener);
        if (forward != null) {
            locationManager(client).removeUpdates(forward);
        }
        return new PendingResult<>(new Status(SUCCESS));
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
