/*
 * A collector that is its own record: measure clears the map, refills it from AudioManager and
 * returns this. Running measure again on the same instance therefore changes every record it
 * returned before. Results are typed CORE, and AudioField supplies DbUtils with the column names,
 * types and versions.
 */
package com.raltatia.datacollection.collectors;

import android.content.Context;
import android.media.AudioManager;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.DataSourceConfig;
import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the audio mode, ringer mode, and whether music plays or the speakerphone is on. It is its own record.
 */
public class AudioCollector extends RecordCollector implements ColumnRecord {

    private final Map<ColumnDefinition, Object> values = new HashMap<>();

    @Override
    protected DataRecord measure(DataSourceConfig config) {
        // Cleared first, so a read that throws partway leaves no values from the previous run.
        values.clear();
        // AppContext.context must already be set by one of the entry points; while it is null this
        // line throws NullPointerException.
        AudioManager manager = (AudioManager) AppContext.context.getSystemService(Context.AUDIO_SERVICE);
        // An AudioManager mode constant, for example MODE_NORMAL, or MODE_IN_CALL during a call.
        values.put(AudioField.AUDIO_MODE, manager.getMode());
        values.put(AudioField.AUDIO_RINGER_MODE, manager.getRingerMode());
        values.put(AudioField.AUDIO_MUSIC_ACTIVE, manager.isMusicActive());
        values.put(AudioField.AUDIO_SPEAKERPHONE_ON, manager.isSpeakerphoneOn());
        // Returns itself rather than a copy, so the caller holds the live map.
        return this;
    }

    @Override
    public Object getValue(ColumnDefinition column) {
        // Null for a column without an entry, and for every column before the first measure.
        return values.get(column);
    }

    @Override
    public ResultType.MeasurementType getType() {
        return ResultType.MeasurementType.CORE;
    }

    public enum AudioField implements ColumnDefinition {
        AUDIO_MODE(Integer.class),
        AUDIO_RINGER_MODE(Integer.class),
        AUDIO_MUSIC_ACTIVE(Boolean.class),
        AUDIO_SPEAKERPHONE_ON(Boolean.class);

        final Class type;

        AudioField(Class type) {
            this.type = type;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersion() {
            return 3000000;
        }
    }

    @Override
    public ColumnDefinition[] getColumns() {
        return AudioField.values();
    }

    public static String getFieldString(DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildColumnDefinitions(AudioField.values(), sessionMode);
    }

    public static List<String> getFieldValues(int newVersion, int oldVersion, String table,
                                              DbUtils.SessionSuffixMode sessionMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, table, AudioField.values(), sessionMode);
    }
}
