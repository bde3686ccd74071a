// Stand-in for Google Play services location, which is not on Maven Central. It hands on to
// Android's LocationManager and has only the members this project calls.
package com.google.android.gms.common;

/**
 * Why a connection failed.
 */
public class ConnectionResult {

    /**
     * Unlike the library's class, this stub has no getErrorCode(), so the code is seen only
     * through toString().
     */
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
