/*
 * Holds a package name, which identifies the app, and its user-facing label, both fixed at
 * construction; AppListLoader creates one for each installed application.
 */
package meteor.test.and.grade.internet.connection.speed.model.apps;

public class InstalledApp {
    private final String packageName;
    private final String appName;

    public InstalledApp(String packageName, String appName) {
        this.packageName = packageName;
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * The label shown to the user, for example "YouTube".
     */
    public String getAppName() {
        return appName;
    }
}
