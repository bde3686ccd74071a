// Stand-in for Google Play services location, which is not on Maven Central. It hands on to
// Android's LocationManager and has only the members this project calls.
package com.google.android.gms.common.api;

/**
 * A result that is already known. The callback gets it at once.
 */
public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // Runs the callback on the calling thread before setResultCallback returns, unlike the
        // library, which posts it through a handler to the main looper.
        callback.onResult(result);
    }
}
