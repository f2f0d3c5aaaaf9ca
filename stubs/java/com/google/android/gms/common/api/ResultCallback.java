// Stand-in for Google Play services (common.api): a client of a separate host app on the device, which Robolectric has not.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
