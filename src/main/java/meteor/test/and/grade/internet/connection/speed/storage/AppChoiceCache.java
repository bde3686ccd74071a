/*
 * Keeps the user's chosen app names in a one-table SQLite database and mirrors them in an
 * in-memory list. getInstance and ensureOpen lazily create the singleton and open the shared
 * static database. On that first open, ensureOpen assigns sequential order values to rows that
 * have none, then on every call either rebuilds the choices from defaults (when SettingsStore asks
 * for a reset) or reloads them from the table. saveChoices replaces all rows with the given apps
 * in array order, while addChoice and clearChoices write one row or empty the table.
 * containsChoice reads the reloaded list, and getChoiceOrder reads the table directly.
 */
package meteor.test.and.grade.internet.connection.speed.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.util.DbUtils;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.model.ChosenApp;
import meteor.test.and.grade.internet.connection.speed.model.apps.AppListLoader;
import meteor.test.and.grade.internet.connection.speed.model.apps.InstalledApp;
import meteor.test.and.grade.internet.connection.speed.settings.SettingsStore;
import meteor.test.and.grade.internet.connection.speed.util.AppWhitelist;
import meteor.test.and.grade.internet.connection.speed.util.ErrorLogger;

public class AppChoiceCache {
    private static AppChoiceCache instance;
    private static AppChoiceDbHelper dbHelper;
    private static SQLiteDatabase database;
    /**
     * Names in KEY_ORDER order as last read by loadChoices, plus any appended by addChoice; a
     * reset replaces the whole list with pickDefaultChoices.
     */
    private List<String> choices = new ArrayList();
    /**
     * Null until the first sync, then read once from SettingsStore; after a reset it stays false,
     * so later syncs only reload.
     */
    private Boolean rebuildPending = null;

    /**
     * Each constant carries its value type and a per-column version number, which DbUtils receives
     * together with the old and new database versions when it builds the creation and migration
     * SQL.
     */
    public enum AppChoiceColumn implements com.raltatia.datacollection.util.ColumnDefinition {
        KEY_NAME(String.class, 1),
        KEY_ORDER(Integer.class, 2);
        
        final Class valueType;
        final int version;

        private AppChoiceColumn(Class valueType, int version) {
            this.valueType = valueType;
            this.version = version;
        }

        private static String getColumnsSql() {
            return DbUtils.buildColumnDefinitions(values(), DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES);
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public int getVersion() {
            return this.version;
        }

        @Override
        public Class getType() {
            return this.valueType;
        }

        public static List<String> getMigrationSql(int newVersion, int oldVersion, String tableName) {
            return DbUtils.buildAlterStatements(newVersion, oldVersion, tableName, values(), DbUtils.SessionSuffixMode.NO_SESSION_SUFFIXES);
        }
    }

    private static class AppChoiceDbHelper extends SQLiteOpenHelper {
        AppChoiceDbHelper(Context context) {
            // Schema version 2; opening a file with another version routes through onUpgrade or
            // onDowngrade below.
            super(context, "app_choice_cache", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(AppChoiceCache.createTableSql());
        }

        @Override
        public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Downgrades reuse the upgrade path, so DbUtils is handed an oldVersion greater than
            // newVersion.
            onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            for (String sql : AppChoiceColumn.getMigrationSql(newVersion, oldVersion, "app_choice_cache")) {
                sqLiteDatabase.execSQL(sql);
            }
        }
    }

    private AppChoiceCache() {
        // Only the helper is built here; ensureOpen opens the database afterwards.
        dbHelper = new AppChoiceDbHelper(Application.getContext());
    }

    /**
     * Instance creation and opening happen once under the class lock, while the sync and load at
     * the end run on every call, so each getInstance refreshes the list from the table.
     */
    private static void ensureOpen() {
        if (instance == null || database == null) {
            synchronized (AppChoiceCache.class) {
                if (instance == null) {
                    instance = new AppChoiceCache();
                }
                if (database == null) {
                    database = dbHelper.getWritableDatabase();
                    // Runs before the first load so that rows which all share order 0 get distinct
                    // orders before they are sorted.
                    normalizeOrder();
                }
            }
        }
        instance.syncChoices();
        instance.loadChoices();
    }

    /**
     * The list is cleared, then refilled with the rows in KEY_ORDER order. A failure is logged
     * and keeps whatever was read before it.
     */
    private void loadChoices() {
        Cursor cursor = null;
        synchronized (database) {
            this.choices.clear();
            try {
                // getString(0) takes the first column, which is KEY_NAME in the table built by
                // createTableSql.
                cursor = database.rawQuery("select * from app_choice_cache order by " + AppChoiceColumn.KEY_ORDER.getName(), null);
                if (cursor.moveToFirst()) {
                    do {
                        this.choices.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            } catch (SQLiteCantOpenDatabaseException e) {
                ErrorLogger.logException("AppChoiceCache", e);
            } catch (Exception e) {
                ErrorLogger.logException("AppChoiceCache", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public static AppChoiceCache getInstance() {
        ensureOpen();
        return instance;
    }

    public int getChoiceOrder(String appName) {
        // Stays -1 when no row has this name or the query fails.
        int result = -1;
        ensureOpen();
        String sql = "select " + AppChoiceColumn.KEY_ORDER.getName() + " from app_choice_cache where " + AppChoiceColumn.KEY_NAME.getName() + "=? limit 1";
        // String.valueOf turns a null name into the text "null", so the query still runs.
        Cursor c = database.rawQuery(sql, new String[]{String.valueOf(appName)});
        try {
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }
        } catch (Exception e) {
            ErrorLogger.logException("AppChoiceCache", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * A null array leaves the table untouched, and null entries are skipped without using up an
     * order number: [A, null, B] stores A at 0 and B at 1.
     */
    public static void saveChoices(ChosenApp[] chosenApps) {
        if (chosenApps != null) {
            clearChoices();
            int nextAppId = 0;
            for (int i = 0; i < chosenApps.length; i++) {
                if (chosenApps[i] != null) {
                    addChoice(chosenApps[i].getName(), nextAppId);
                    nextAppId++;
                }
            }
        }
    }

    private static String createTableSql() {
        // The unique name constraint keeps at most one row per name; inserting the same name again
        // replaces the earlier row.
        return "create table app_choice_cache (" + AppChoiceColumn.getColumnsSql() + ", UNIQUE(" + AppChoiceColumn.KEY_NAME + ") ON CONFLICT REPLACE )";
    }

    // Assigns a sequential order to stored choices when none of them has one yet.
    private static void normalizeOrder() {
        List<String> appNames = new ArrayList();
        synchronized (database) {
            Cursor c = database.rawQuery("select * from app_choice_cache", null);
            try {
                if (c.moveToFirst()) {
                    int sum = 0;
                    do {
                        appNames.add(c.getString(0));
                        // The sum is 0 when every row has order 0, for example three rows all at
                        // 0, which are rewritten as 0, 1 and 2 in cursor order.
                        sum += c.getInt(1);
                    } while (c.moveToNext());
                    if (sum == 0) {
                        int i = 0;
                        for (String appName : appNames) {
                            String sql = "update app_choice_cache set " + AppChoiceColumn.KEY_ORDER.getName() + "=? where " + AppChoiceColumn.KEY_NAME.getName() + "=?";
                            database.execSQL(sql, new Object[]{i, appName});
                            i++;
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException("AppChoiceCache", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * The in-memory list is updated before the row is written. With CONFLICT_REPLACE an existing
     * row for the name takes the new order.
     */
    public static void addChoice(String appName, int pickOrder) {
        // getInstance reloads the list from the table before the name is appended, so the list and
        // the table agree once the row is written.
        getInstance().choices.add(appName);
        ContentValues cv = new ContentValues();
        cv.put(AppChoiceColumn.KEY_NAME.getName(), appName);
        cv.put(AppChoiceColumn.KEY_ORDER.getName(), pickOrder);
        synchronized (database) {
            getInstance();
            database.insertWithOnConflict("app_choice_cache", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static void clearChoices() {
        try {
            // Opens the database first so the synchronized block has an object to lock; any
            // failure, including a failed open, is logged rather than thrown, and the in-memory
            // list is left as it is.
            if (database == null) {
                getInstance();
            }
            synchronized (database) {
                if (database != null) {
                    database.execSQL("delete from app_choice_cache");
                }
            }
        } catch (Exception e) {
            ErrorLogger.logExceptionWithContext("AppChoiceCache", "deleteAllData", e);
        }
    }

    public static boolean containsChoice(String appName) {
        // getInstance reloads from the table first, so this reflects the stored rows.
        return getInstance().choices.contains(appName);
    }

    /**
     * A pending reset replaces stored choices with defaults and writes them back; otherwise the
     * list is reloaded from the table.
     */
    private void syncChoices() {
        if (this.rebuildPending == null) {
            this.rebuildPending = SettingsStore.getInstance().shouldResetAppChoices();
        }
        if (this.rebuildPending) {
            clearChoices();
            this.choices = pickDefaultChoices();
            writeChoices();
            // The flag is cleared both in settings and here, so the reset runs once even though
            // syncChoices runs on every getInstance.
            SettingsStore.getInstance().setResetAppChoices(false);
            this.rebuildPending = false;
            return;
        }
        loadChoices();
    }

    private void writeChoices() {
        // Order in which we write/read choices from db is only defined by the sequence in
        // which we add them in instance list.
        int pickOrder = 0;
        for (String choice : choices) {
            ContentValues dbRow = new ContentValues();
            dbRow.put(AppChoiceColumn.KEY_NAME.getName(), choice);
            String orderColumn = AppChoiceColumn.KEY_ORDER.getName();
            // Orders follow list position: three defaults are stored as 0, 1 and 2.
            int nextPickOrder = pickOrder + 1;
            dbRow.put(orderColumn, pickOrder);
            synchronized (database) {
                if (database != null) {
                    database.insertWithOnConflict("app_choice_cache", null, dbRow, SQLiteDatabase.CONFLICT_REPLACE);
                }
                pickOrder = nextPickOrder;
            }
        }
    }

    /**
     * Walks installed apps in loader order and takes the display names of up to three whose
     * package is whitelisted, then pads with fixed names. With one whitelisted app X installed,
     * the result is [X, "Youtube", "Facebook"].
     */
    private List<String> pickDefaultChoices() {
        List<String> top3Installed = new ArrayList();
        List<InstalledApp> installedApps = AppListLoader.getInstalledApps(Application.getContext());
        List<String> installedPackageNames = new ArrayList();
        for (InstalledApp installedApp : installedApps) {
            installedPackageNames.add(installedApp.getPackageName());
        }
        int pickedApps = 0;
        List<String> whitelist = AppWhitelist.getWhitelistedPackages();
        int i = 0;
        while (i < installedPackageNames.size()) {
            String installedPackageName = installedPackageNames.get(i);
            if (whitelist.contains(installedPackageName)) {
                // The package is mapped back to its InstalledApp so that the display name, not the
                // package name, is stored.
                top3Installed.add(installedApps.get(installedPackageNames.indexOf(installedPackageName)).getAppName());
                pickedApps++;
                if (pickedApps == 3) {
                    break;
                }
            }
            i++;
        }
        if (pickedApps < 3) {
            List<String> appNames = new ArrayList();
            appNames.add("Youtube");
            appNames.add("Facebook");
            appNames.add("WhatsApp");
            for (i = 0; i < 3 - pickedApps; i++) {
                top3Installed.add(appNames.get(i));
            }
        }
        return top3Installed;
    }
}
