package com.raltatia.datacollection.util;

public class RequiredLibrariesChecker {

    public static boolean isRequiredLibrariesAvailable() {
        try {
            // Any Exception or linkage error (a missing library throws NoClassDefFoundError)
            // thrown while constructing this class counts as the library being unavailable.
            new com.fasterxml.jackson.core.JsonFactory();
        } catch (Exception | LinkageError e) {
            Logger.logError(RequiredLibrariesChecker.class.getSimpleName(), e);
            return false;//dependency missing, stop.
        }
        return true;
    }
}
