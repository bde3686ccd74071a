/*
 * Holds a user's quality-of-experience report and writes it as database columns defined by
 * ReportKey. getReportValue maps each key to one field and boxes primitives on the way.
 * ReportBuilder, an inner class obtained from newBuilder, collects the inputs, and its commit
 * copies them into the AppQoE v2 fields of the enclosing report. The static schema helpers pass
 * the keys and their versions to DbUtils.
 */
package com.raltatia.datacollection.collectors;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.ResultType;
import com.raltatia.datacollection.reports.source.ContentSource;
import com.raltatia.datacollection.reports.source.DataRecord;
import com.raltatia.datacollection.schedules.RoutineEvent;
import com.raltatia.datacollection.util.ColumnDefinition;
import com.raltatia.datacollection.util.DbUtils;
import com.raltatia.datacollection.util.Logger;

import java.util.List;

public class ReportData implements DataRecord, ContentSource {

    /*
     * App qoe fields
     */
    private String problemType;
    /**
     * Primitive fields default to 0, false or 0.0, so their columns store those values rather than
     * null when unset, while unset String fields store null.
     */
    private int problemTypeInt;
    private String problemSubtype;
    private int problemSubtypeInt;
    private String sentiment;
    private int sentimentInt;
    private boolean sentimentAdj;
    private String detail;
    private boolean detailAdj;
    private boolean locationAdj;
    private double manualLat;
    private double manualLng;
    /**
     * Null is allowed and leaves the RP_MAN_LOC_CONTEXT column null rather than storing UNKNOWN's
     * code.
     */
    private LocationContext locationContext;

    /**
     * The stored value is each constant's code, not its ordinal, so reordering the constants does
     * not change what lands in the column.
     */
    public enum LocationContext {
        UNKNOWN(-1), INDOORS(0), OUTDOORS(1);
        /**
         * The -1 initializer is always replaced by the constructor argument.
         */
        private int code = -1;

        LocationContext(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    /*
     * Col def
     */
    public enum ReportKey implements ColumnDefinition {
        /* App qoe */
        RP_PROBLEM_TYPE(3000000, String.class),
        RP_PROBLEM_TYPE_INT(3000000, Integer.class),
        RP_PROBLEM_SUBTYPE(3000000, String.class),
        RP_PROBLEM_SUBTYPE_INT(3000000, Integer.class),
        RP_SENTIMENT_ADJ(3000000, Boolean.class),
        RP_SENTIMENT(3000000, String.class),
        RP_SENTIMENT_INT(3000000, Integer.class),
        RP_DETAIL_ADJ(3000000, Boolean.class),
        RP_DETAIL(3000000, String.class),
        RP_LOC_ADJ(3000000, Boolean.class),
        RP_MAN_LAT(3000000, Double.class),
        RP_MAN_LNG(3000000, Double.class),
        /**
         * Keys added later carry higher version numbers (3019000, 3022000, 3024000). DbUtils
         * receives these together with newVersion and oldVersion when building alter statements.
         */
        RP_MAN_LOC_CONTEXT(3019000, Integer.class),

        /** App QoE v2 fields */
        RP_APPQOE_PACKAGE(3022000, String.class),
        RP_APPQOE_ACTIVITY(3022000, String.class),
        RP_APPQOE_LAST_USED(3022000, Integer.class),
        RP_APPQOE_EXPERIENCE(3022000, String.class),
        RP_APPQOE_COMMENT(3022000, String.class),

        /* Custom question and response */
        RP_CUST_QUESTION_ID(3024000, String.class),
        RP_CUST_QUESTION_TXT(3024000, String.class),
        RP_CUST_RESPONSE_ID(3024000, String.class),
        RP_CUST_RESPONSE_TXT(3024000, String.class);

        /**
         * Column types must match what getReportValue returns for each key; for example,
         * RP_APPQOE_LAST_USED is Integer and receives the boxed appqoeLastUsed.
         */
        Class valueClass;
        int version;

        ReportKey(int version, Class valueClass) {
            this.valueClass = valueClass;
            this.version = version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueClass;
        }

        @Override
        public int getVersion() {
            return version;
        }
    }

    /*
     * AppQoe v2
     */
    private String appqoePackage;
    private String appqoeActivity;
    /**
     * Boxed, so it stays null until commit; commit then stores the builder's problemTypeInt, which
     * is 0 if it was never set.
     */
    private Integer appqoeLastUsed;
    private String appqoeExperience;
    private String appqoeComment;

    /**
     * Custom question and response
     */
    private String custQuestionId;
    private String custQuestionText;
    private String custResponseId;
    private String custResponseText;

    @Override
    public ContentValues toContentValues(ContentValues cv) {
        // Passes all 22 keys to DbUtils.putValue in declaration order, null values included; cv is
        // filled in place and returned.
        for (ReportKey key : ReportKey.values()) {
            DbUtils.putValue(cv, key.getName(), getReportValue(key));
        }
        return cv;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv,
            ResultType.SessionBoundary boundary) {
        // Appends boundary.getSuffix() to each key name, so one record's values can go to the
        // columns of a given session boundary.
        for (ReportKey key : ReportKey.values()) {
            DbUtils.putValue(cv, key.getName() + boundary.getSuffix(),
                    getReportValue(key));
        }
        return cv;
    }

    @Override
    public RoutineEvent.EventType getEventType() {
        // Returns null, where the sensor classes in this package return EMPTY, so callers must
        // handle a null event type.
        return null;
    }

    public static List<String> getReportNames(int newVersion, int oldVersion, String tableName,
            DbUtils.SessionSuffixMode suffixMode) {
        return DbUtils.buildAlterStatements(newVersion, oldVersion, tableName,
                ReportKey.values(), suffixMode);
    }

    public static String getReportName(DbUtils.SessionSuffixMode suffixMode) {
        return DbUtils.buildColumnDefinitions(ReportKey.values(), suffixMode);
    }

    private Object getReportValue(ColumnDefinition key) {
        // Starts as null and the switch has no default, so RP_MAN_LOC_CONTEXT with no context set
        // returns null. Primitives are boxed here; for example, problemTypeInt 3 becomes Integer
        // 3.
        Object value = null;
        // A key of another ColumnDefinition type throws ClassCastException at this cast.
        switch ((ReportKey) key) {
            /* AppQoe v1 */
            case RP_PROBLEM_TYPE:
                value = problemType;
                break;
            case RP_PROBLEM_TYPE_INT:
                value = problemTypeInt;
                break;
            case RP_PROBLEM_SUBTYPE:
                value = problemSubtype;
                break;
            case RP_PROBLEM_SUBTYPE_INT:
                value = problemSubtypeInt;
                break;
            case RP_SENTIMENT_ADJ:
                value = sentimentAdj;
                break;
            case RP_SENTIMENT:
                value = sentiment;
                break;
            case RP_SENTIMENT_INT:
                value = sentimentInt;
                break;
            case RP_DETAIL_ADJ:
                value = detailAdj;
                break;
            case RP_DETAIL:
                value = detail;
                break;
            case RP_LOC_ADJ:
                value = locationAdj;
                break;
            case RP_MAN_LAT:
                value = manualLat;
                break;
            case RP_MAN_LNG:
                value = manualLng;
                break;
            case RP_MAN_LOC_CONTEXT:
                // Writes the enum's code rather than its ordinal, so OUTDOORS stores 1 and UNKNOWN
                // stores -1.
                if (locationContext != null) {
                    value = locationContext.getCode();
                }
                break;
            /* AppQoe v2 */
            case RP_APPQOE_PACKAGE:
                value = appqoePackage;
                break;
            case RP_APPQOE_ACTIVITY:
                value = appqoeActivity;
                break;
            case RP_APPQOE_LAST_USED:
                value = appqoeLastUsed;
                break;
            case RP_APPQOE_EXPERIENCE:
                value = appqoeExperience;
                break;
            case RP_APPQOE_COMMENT:
                value = appqoeComment;
                break;
            /* Custom question */
            case RP_CUST_QUESTION_ID:
                value = custQuestionId;
                break;
            case RP_CUST_QUESTION_TXT:
                value = custQuestionText;
                break;
            case RP_CUST_RESPONSE_ID:
                value = custResponseId;
                break;
            case RP_CUST_RESPONSE_TXT:
                value = custResponseText;
                break;
        }
        return value;
    }

    /*
     * AppQoe v2
     */

    public class ReportBuilder {
        private final String tag = ReportBuilder.class.getSimpleName();

        /**
         * These fields shadow the outer fields of the same names, so the setters change only the
         * builder, and commit leaves the outer problemType, problemSubtype, problemTypeInt,
         * sentiment and detail as they were.
         */
        String problemType;
        String problemSubtype;
        int problemTypeInt;
        String sentiment;
        String detail;

        /**
         * ReportBuilder is an inner class, so each builder is tied to an enclosing ReportData, as
         * newBuilder provides, and commit writes into that instance.
         */
        public ReportBuilder() {
        }

        public ReportBuilder setProblemType(String problemType) {
            this.problemType = problemType;
            return this;
        }

        public ReportBuilder setProblemSubtype(String problemSubtype) {
            this.problemSubtype = problemSubtype;
            return this;
        }

        public ReportBuilder setProblemTypeInt(int problemTypeInt) {
            this.problemTypeInt = problemTypeInt;
            return this;
        }

        public ReportBuilder setSentiment(String sentiment) {
            this.sentiment = sentiment;
            return this;
        }

        public ReportBuilder setDetail(String detail) {
            this.detail = detail;
            return this;
        }

        /**
         * Valid needs non-empty problemType, problemSubtype and sentiment, plus problemTypeInt
         * above 0; detail is not checked. For example, problemTypeInt 0 with every string set is
         * invalid.
         */
        boolean isValid() {
            return !(problemType == null || problemType.isEmpty())
                    && !(problemSubtype == null || problemSubtype.isEmpty())
                    && problemTypeInt > 0
                    && !(sentiment == null || sentiment.isEmpty());
        }

        /**
         * After setting the inputs, copies them into the enclosing report data.
         */
        public void commit() {
            // An invalid report is only logged; the copy below runs either way.
            if (!isValid()) {
                Logger.logInfo(tag, "Report missing a parameter, store anyway");
            }
            // Calling commit again overwrites all five fields with the builder's current values,
            // including null for any string left unset.
            appqoePackage = problemType;
            appqoeActivity = problemSubtype;
            appqoeLastUsed = problemTypeInt;
            appqoeExperience = sentiment;
            appqoeComment = detail;
        }
    }

    /**
     * Return a builder to convert user inputs to report data object.
     *
     * @return ReportBuilder
     */
    public ReportBuilder newBuilder() {
        // Each call gives a fresh builder with empty fields, bound to this report.
        return new ReportBuilder();
    }
}
