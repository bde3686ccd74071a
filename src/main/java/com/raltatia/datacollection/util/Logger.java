/*
 * Offers static logging entry points for info, warning, error and general messages, but every path
 * ends in an empty method body, so no call writes or records anything. Callers still build their
 * arguments, such as concatenated strings, before the call, and each fixed-arity log overload also
 * allocates the varargs array it passes to logInternal.
 */
package com.raltatia.datacollection.util;

/**
 * Logging wrapper class for the SDK.
 */
public class Logger {

    // No-op
    private static void logInternal(Object tag, Object... logContent) {
    }


    // No-op
    private static void logInternalWithThrowable(Object tag, Throwable t, Object... logContent) {
    }

    // No-op
    public static void logInfo(String tag, Object... logContent) {
    }


    // No-op
    public static void logWarning(String tag, Object... logContent) {
    }

    /**
     * Each logError overload hands the throwable and its content pieces to
     * logInternalWithThrowable, whose body is empty, so the error is dropped.
     */
    public static void logError(String tag, Throwable t) {
        logInternalWithThrowable(tag, t);
    }


    public static void logError(String tag, Throwable t, Object logContent) {
        logInternalWithThrowable(tag, t, logContent);
    }


    public static void logError(String tag, Throwable t, Object logContentBit1, Object logContentBit2) {
        logInternalWithThrowable(tag, t, logContentBit1, logContentBit2);
    }


    /**
     * The log overloads take one, two, three, four or seven content pieces and forward them
     * unchanged to logInternal; there is no overload for five or six pieces, so such a call does
     * not compile.
     */
    public static void log(Object tag, Object logContentBit1) {
        logInternal(tag, logContentBit1);
    }


    public static void log(Object tag, Object logContentBit1, Object logContentBit2) {
        logInternal(tag, logContentBit1, logContentBit2);
    }


    public static void log(Object tag, Object logContentBit1, Object logContentBit2, Object logContentBit3) {
        logInternal(tag, logContentBit1, logContentBit2, logContentBit3);
    }


    public static void log(Object tag, Object logContentBit1, Object logContentBit2, Object logContentBit3, Object logContentBit4) {
        logInternal(tag, logContentBit1, logContentBit2, logContentBit3, logContentBit4);
    }


    public static void log(Object tag, Object logContentBit1, Object logContentBit2, Object logContentBit3, Object logContentBit4, Object logContentBit5, Object logContentBit6, Object logContentBit7) {
        logInternal(tag, logContentBit1, logContentBit2, logContentBit3, logContentBit4, logContentBit5, logContentBit6, logContentBit7);
    }
}
