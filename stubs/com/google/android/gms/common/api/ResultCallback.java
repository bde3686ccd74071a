// Stand-in for Google Play services location, which is not on Maven Central. It hands on to
// Android's LocationManager and has only the members this project calls.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
