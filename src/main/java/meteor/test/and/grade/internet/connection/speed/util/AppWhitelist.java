/*
 * Holds a fixed list of package names as an unmodifiable list and returns that same list on every
 * call.
 */
package meteor.test.and.grade.internet.connection.speed.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Package names of common apps that may be offered as default choices.
 */
public class AppWhitelist {
    /**
     * Wrapping Arrays.asList in unmodifiableList makes set, add and remove throw, so callers can't
     * change the shared list.
     */
    private static final List<String> PACKAGES = Collections.unmodifiableList(Arrays.asList(
            "com.google.android.youtube",
            "com.facebook.katana",
            "com.whatsapp",
            "com.instagram.android",
            "com.twitter.android",
            "com.spotify.music",
            "com.netflix.mediaclient",
            "com.skype.raider",
            "com.snapchat.android",
            "com.google.android.apps.maps"));

    private AppWhitelist() {
    }

    public static List<String> getWhitelistedPackages() {
        return PACKAGES;
    }
}
