/*
 * Describes the version columns stored with collected data and supplies their values. Column
 * definitions and upgrade ALTER statements are both built by DbUtils from the full VersionField
 * list. putVersionValues writes a value for each field into a ContentValues, taking each value
 * from getValue.
 */
package com.raltatia.datacollection.deviceinfo;

import android.content.ContentValues;
import android.os.Build;

import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.List;

public class VersionFields {

	public enum VersionField implements ColumnDefinition {
		APP_VRS_CODE(3000000, String.class),
		DC_VRS_CODE(3000000, String.class),
		DB_VRS_CODE(3003000, String.class),
		ANDROID_VRS(3000000, String.class),
		ANDROID_SDK(3000000, Integer.class);


		int minVersion;
		Class valueType;

		VersionField(int version, Class type) {
			this.valueType = type;
			this.minVersion = version;
		}

		@Override
		public String getName() {
			return name();
		}

		@Override
		public Class getType() {
			return valueType;
		}

		@Override
		public int getVersion() {
			return minVersion;
		}
	}

	public static String getStringValue(DbUtils.SessionSuffixMode sessionSuffixMode) {
		// Builds the definition text from every VersionField constant.
		return DbUtils.buildColumnDefinitions(VersionField.values(), sessionSuffixMode);
	}

	/**
	 * Passes both versions, the table name and the full VersionField list to DbUtils unchanged.
	 */
	public static List<String> getStringValues(int newVersion, int oldVersion,
					 String table, DbUtils.SessionSuffixMode sessionSuffixMode) {

		return DbUtils.buildAlterStatements(newVersion,
			oldVersion,
			table,
			VersionField.values(),
			sessionSuffixMode);
	}

	public static ContentValues putVersionValues(ContentValues cv) {
		for (ColumnDefinition versionField : VersionField.values()) {
			DbUtils.putValue(cv, versionField.getName(), getValue(versionField));
		}
		return cv;
	}

	/**
	 * The argument must be a VersionField: any other ColumnDefinition throws ClassCastException at
	 * the cast, and null throws NullPointerException. DB_VRS_CODE and ANDROID_SDK yield Integers
	 * while the rest yield Strings, so callers receive mixed types.
	 */
	public static Object getValue(ColumnDefinition versionField) {
		Object value = null;

		switch ((VersionField) versionField) {
			case APP_VRS_CODE:
				value = "61.4";
				break;
			case DC_VRS_CODE:
				value = "61.4";
				break;
			case DB_VRS_CODE:
				value = 3026000;
				break;
			case ANDROID_VRS:
				value = Build.VERSION.RELEASE;
				break;
			case ANDROID_SDK:
				value = Build.VERSION.SDK_INT;
				break;
		}

		return value;
	}
}
