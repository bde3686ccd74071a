/*
 * Builds a list of package-name and label pairs from the package manager in a single pass, with
 * one entry per installed application.
 */
package meteor.test.and.grade.internet.connection.speed.model.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class AppListLoader {

    private AppListLoader() {
    }

    /**
     * Every installed application, in the order the package manager lists them.
     */
    public static List<InstalledApp> getInstalledApps(Context context) {
        List<InstalledApp> apps = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        // Flag 0 asks for no extra metadata; each app's label is then resolved separately and
        // turned into a String.
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            apps.add(new InstalledApp(info.packageName, String.valueOf(packageManager.getApplicationLabel(info))));
        }
        return apps;
    }
}
