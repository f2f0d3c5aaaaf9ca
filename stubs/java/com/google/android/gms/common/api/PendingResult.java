// Stand-in for Google Play services (common.api): a client of a separate host app on the device, which Robolectric has not.
// The stand-in knows each result when the call returns, so the callback gets it at once.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
