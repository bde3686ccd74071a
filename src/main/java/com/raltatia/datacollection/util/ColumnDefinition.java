/*
 * One column's name, Java type and version, consumed by DbUtils.
 */
package com.raltatia.datacollection.util;

public interface ColumnDefinition {

	String getName();

	Class getType();

    int getVersion();
}
