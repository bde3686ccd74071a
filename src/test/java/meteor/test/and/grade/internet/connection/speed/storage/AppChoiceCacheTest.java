/*
 * Robolectric tests of AppChoiceCache, which keeps chosen app names each with an order and is
 * mostly used through static calls. Each test clears its static instance, helper and database
 * handle, and SettingsStore's instance, by reflection, so the first getInstance seeds choices
 * again. Installed apps are faked through Robolectric's PackageManager shadow.
 */
package meteor.test.and.grade.internet.connection.speed.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.raltatia.datacollection.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.model.ChosenApp;
import meteor.test.and.grade.internet.connection.speed.settings.SettingsStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppChoiceCacheTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.freshContext();
        // Without this the static singleton and open database from an earlier test would carry its
        // choices and its spent reset flag into this one.
        TestSupport.clear(AppChoiceCache.class, "instance");
        TestSupport.clear(AppChoiceCache.class, "dbHelper");
        TestSupport.clear(AppChoiceCache.class, "database");
        TestSupport.clear(SettingsStore.class, "instance");
    }

    /**
     * Registers a fake installed package; the expectations below look choices up by its label
     * text, not by its package name.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void resetPicksInstalledWhitelistedAppsThenFallbacks() {
        install("com.whatsapp", "WhatsApp");
        install("com.example.notes", "Notes");
        install("com.spotify.music", "Spotify");

        // The first getInstance runs the reset: installed whitelisted apps take the first orders,
        // then fallbacks such as Youtube fill later ones (2 here).
        AppChoiceCache cache = AppChoiceCache.getInstance();
        assertEquals(0, cache.getChoiceOrder("WhatsApp"));
        assertEquals(1, cache.getChoiceOrder("Spotify"));
        assertEquals(2, cache.getChoiceOrder("Youtube"));
        // -1 means not chosen: Notes is installed but not picked.
        assertEquals(-1, cache.getChoiceOrder("Notes"));
        assertFalse(AppChoiceCache.containsChoice("Facebook"));
        // Seeding is one-shot: SettingsStore stops asking for a reset once it is done.
        assertFalse(SettingsStore.getInstance().shouldResetAppChoices());
    }

    @Test
    public void choicesAreSavedInOrderAddedAndCleared() {
        AppChoiceCache cache = AppChoiceCache.getInstance();
        // With nothing installed the reset still seeds fallbacks.
        assertTrue(AppChoiceCache.containsChoice("Youtube"));

        // Saving replaces all earlier choices; the null slot takes no place, so Skype gets order
        // 1, not 2.
        AppChoiceCache.saveChoices(new ChosenApp[]{new ChosenApp("Maps"), null, new ChosenApp("Skype")});
        assertEquals(0, cache.getChoiceOrder("Maps"));
        assertEquals(1, cache.getChoiceOrder("Skype"));
        assertEquals(-1, cache.getChoiceOrder("Youtube"));
        assertTrue(AppChoiceCache.containsChoice("Skype"));
        assertFalse(AppChoiceCache.containsChoice("Youtube"));

        AppChoiceCache.addChoice("Netflix", 2);
        // Maps, saved at 0, now reads 5, so adding a name already chosen changes its order.
        AppChoiceCache.addChoice("Maps", 5);
        assertTrue(AppChoiceCache.containsChoice("Netflix"));
        assertEquals(2, cache.getChoiceOrder("Netflix"));
        assertEquals(5, cache.getChoiceOrder("Maps"));

        AppChoiceCache.clearChoices();
        assertEquals(-1, cache.getChoiceOrder("Maps"));
        assertFalse(AppChoiceCache.containsChoice("Maps"));
    }

    @Test
    public void choicesSavedFirstInANewProcessReplaceTheStoredOnes() throws Exception {
        AppChoiceCache.getInstance();
        // A new process: the stored default choices stay, the open database is gone.
        TestSupport.clear(AppChoiceCache.class, "instance");
        TestSupport.clear(AppChoiceCache.class, "database");

        // Called before any getInstance, so it opens the database itself, and the later
        // getInstance must not seed the defaults back over it.
        AppChoiceCache.saveChoices(new ChosenApp[]{new ChosenApp("Maps")});
        AppChoiceCache cache = AppChoiceCache.getInstance();
        assertEquals(0, cache.getChoiceOrder("Maps"));
        assertEquals(-1, cache.getChoiceOrder("Youtube"));
        assertFalse(AppChoiceCache.containsChoice("Youtube"));
    }
}
