/*
 * Sends an exception's message and stack trace to the Android error log under the caller's tag.
 */
package meteor.test.and.grade.internet.connection.speed.util;

import android.util.Log;

public class ErrorLogger {

    private ErrorLogger() {
    }

    public static void logException(String tag, Exception e) {
        // String.valueOf turns a null message into the text null.
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    /**
     * The context names the operation that failed, for example "deleteAllData".
     */
    public static void logExceptionWithContext(String tag, String context, Exception e) {
        Log.e(tag, context + ": " + e.getMessage(), e);
    }
}
