/*
 * A pair of calls that switches a telephony listener on and later off.
 */
package com.raltatia.datacollection.telephony;

/**
 * A listener on the telephony service that a measurement needs running.
 */
public interface Monitor {
    void start();

    void stop();
}
