/*
 * The boundary picks the column suffix, as the implementations here append boundary.getSuffix() to
 * each column name.
 */
package com.raltatia.datacollection.reports.source;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.ResultType;

/**
 * A record that writes its values into a session row, under the columns of one boundary.
 */
public interface ContentSource {
    ContentValues toContentValues(ContentValues values, ResultType.SessionBoundary boundary);
}
