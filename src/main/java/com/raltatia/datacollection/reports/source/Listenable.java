/*
 * Returns, as a set so each appears once, the Monitor objects that must run while this measurement
 * is active.
 */
package com.raltatia.datacollection.reports.source;

import com.raltatia.datacollection.telephony.Monitor;

import java.util.Set;

/**
 * A measurement whose values come from monitors that must be running while it is active.
 */
public interface Listenable {
    Set<Monitor> getRequiredListeners();
}
