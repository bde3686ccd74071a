/*
 * Stores the application context in a static field when the process's Application starts, so code
 * with no context at hand can fetch it from anywhere.
 */
package meteor.test.and.grade.internet.connection.speed;

import android.content.Context;

/**
 * Keeps the application context so that singletons such as the databases and the settings store
 * can reach it without being handed one.
 */
public class Application extends android.app.Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
