/*
 * Marker DatabaseProvider type, used as a ReportSource's upload target.
 */
package com.raltatia.datacollection.reports.source;

import com.raltatia.datacollection.util.DatabaseProvider;

public interface ReportSink extends DatabaseProvider {
}
