/*
 * Expects isRequiredLibrariesAvailable to answer false when RequiredLibrariesChecker is loaded
 * alone from the SDK's own class location.
 */
package com.raltatia.datacollection.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.net.URL;
import java.net.URLClassLoader;

public class RequiredLibrariesCheckerTest {

    @Test
    public void absentLibraryIsReportedUnavailable() throws Exception {
        // The SDK's own classes without Jackson, as in an app built without it.
        URL sdkClasses = RequiredLibrariesChecker.class.getProtectionDomain().getCodeSource().getLocation();
        // The platform loader as parent skips the application classpath, and reflection reaches
        // the static method of this second copy of the class, which is a distinct Class from the
        // one compiled against.
        try (URLClassLoader withoutJackson = new URLClassLoader(new URL[]{sdkClasses}, ClassLoader.getPlatformClassLoader())) {
            assertEquals(false, withoutJackson.loadClass(RequiredLibrariesChecker.class.getName())
                    .getMethod("isRequiredLibrariesAvailable").invoke(null));
        }
    }
}
