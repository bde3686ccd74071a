/*
 * Resets static state so that the SDK sees each Robolectric test's own application.
 */
package com.raltatia.datacollection;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.raltatia.datacollection.config.ConfigManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Gives each test a fresh application: the SDK's singletons outlive a Robolectric test, so they
 * are cleared here.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static Context freshContext() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Sets the SDK's static context first, then clears ConfigManager and LocalBroadcastManager
        // so they are rebuilt for this application.
        AppContext.context = context;
        clear(ConfigManager.class, "instance");
        clear(LocalBroadcastManager.class, "mInstance");
        return context;
    }

    public static void clear(Class<?> type, String staticField) throws Exception {
        // Reflection reaches private static fields, and a wrong field name throws
        // NoSuchFieldException.
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }
}
