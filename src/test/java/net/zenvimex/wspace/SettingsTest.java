/*
 * Drives the settings screen's two preference fragments and checks what each change does to the
 * app: the language of shown titles, the periodic syncs of the five feeds, a sync run on demand,
 * clearing the files directory, and an offline mode that saves images and map tiles. Changes go
 * through change(), which calls each preference's listener as the screen would, so the code under
 * test runs without touching the views. Several changes open a confirmation dialog, which the test
 * then answers with clickDialog.
 */
package net.zenvimex.wspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileProvider;

import net.zenvimex.wspace.accounts.GenericAccountService;
import net.zenvimex.wspace.events.EventsActivity;
import net.zenvimex.wspace.places.PlacesActivity;
import net.zenvimex.wspace.tags.TagListActivity;
import net.zenvimex.wspace.tags.TagListActivityFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {
    /**
     * Feed names; each sync authority is the package name, a dot, then one of these.
     */
    private static final String[] AUTHORITIES = {"events", "persons", "places", "routes", "tags"};

    /** The settings screen showing one of its two fragments. */
    private static PreferenceFragment settings(Class<? extends PreferenceFragment> fragment) {
        // EXTRA_SHOW_FRAGMENT together with EXTRA_NO_HEADERS opens the activity straight on the
        // given fragment instead of the header list.
        Intent intent = new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // That fragment is the first one the framework fragment manager holds, at index 0.
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** What the preference screen does when the user picks a value or flips a switch. */
    private static void change(PreferenceFragment fragment, String key, Object value) {
        Preference preference = fragment.findPreference(key);
        // The value is stored only when the listener accepts it, as a preference does. A switch
        // takes a Boolean; every other key used here is a ListPreference taking a String, so any
        // other preference type would fail the cast.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            if (preference instanceof SwitchPreference) {
                ((SwitchPreference) preference).setChecked((Boolean) value);
            } else {
                ((android.preference.ListPreference) preference).setValue((String) value);
            }
        }
        // Lets work the listener posted to the main thread, such as a dialog, run before the
        // caller checks anything.
        waitUntil(() -> true);
    }

    @Test
    public void languageChoiceSwitchesTheTitlesScreensShow() {
        change(settings(SettingsActivity.LanguagePreferenceFragment.class), "language_set", "pl");
        // The value is stored because the listener accepted it.
        assertEquals("pl", prefs().getString("language_set", null));

        // Syncs after the change, so the tag list is filled while Polish is the chosen language.
        syncAll();
        TagListActivity tags = Robolectric.buildActivity(TagListActivity.class).setup().get();
        ListView list = ((TagListActivityFragment) tags.getSupportFragmentManager()
                .findFragmentById(R.id.tag_list_container)).getListView();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        String[] titles = {"Historia", "Nauka", "Sztuka"};
        for (int i = 0; i < titles.length; i++) {
            // The titles are read from each row's text1_pl view, in the list's order.
            assertEquals(titles[i], ((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.text1_pl)).getText().toString());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The module buttons' descriptions are in Polish too, on the main screen and on a module
        // screen.
        assertEquals("Wydarzenia", main.findViewById(R.id.menu_event).getContentDescription());
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        assertEquals("Miejsca", events.findViewById(R.id.menu_place).getContentDescription());
    }

    @Test
    public void syncFrequencyReschedulesOrStopsTheFiveSyncs() {
        PreferenceFragment fragment = settings(SettingsActivity.DataSyncPreferenceFragment.class);
        Account account = GenericAccountService.GetAccount();

        // 3600 seconds: each of the five authorities must end with exactly one periodic sync of
        // that period.
        change(fragment, "sync_frequency", "3600");
        for (String authority : AUTHORITIES) {
            List<android.content.PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(
                    account, "net.zenvimex.wspace." + authority);
            assertEquals(1, syncs.size());
            assertEquals(3600, syncs.get(0).period);
        }

        // -1 turns automatic sync off for every authority, and the value itself is still stored.
        change(fragment, "sync_frequency", "-1");
        for (String authority : AUTHORITIES) {
            assertFalse(ContentResolver.getSyncAutomatically(account, "net.zenvimex.wspace." + authority));
        }
        assertEquals("-1", prefs().getString("sync_frequency", null));

        // Picking a period again turns automatic sync back on.
        change(fragment, "sync_frequency", "3600");
        for (String authority : AUTHORITIES) {
            assertTrue(ContentResolver.getSyncAutomatically(account, "net.zenvimex.wspace." + authority));
        }
    }

    @Test
    public void syncNowRunsAFullSyncAndTurnsItselfOff() {
        PreferenceFragment fragment = settings(SettingsActivity.DataSyncPreferenceFragment.class);
        change(fragment, "sync_now", true);
        // last_sync_int leaves its default of 0 only once the sync has run.
        waitUntil(() -> prefs().getLong("last_sync_int", 0) > 0);

        assertEquals(3, count("tags"));
        assertEquals(2, count("routes"));
        // The switch acts as a button: after the run it is unchecked again.
        assertFalse(((SwitchPreference) fragment.findPreference("sync_now")).isChecked());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_data_now4), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearingEmptiesTheFilesDirectory() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "nowak.png");
        // A file to be cleared; createNewFile returns true only when the file did not exist
        // before.
        assertTrue(file.createNewFile());
        PreferenceFragment fragment = settings(SettingsActivity.DataSyncPreferenceFragment.class);
        change(fragment, "clear_all_files", true);
        // The clear waits for confirmation in a dialog.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The toast comes at the end of the clear, so the file check below runs after it.
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertFalse(file.exists());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.clear_all_files4), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineModeSavesImagesAndTilesForTheMapAndSwitchesBack() {
        PreferenceFragment fragment = settings(SettingsActivity.DataSyncPreferenceFragment.class);
        change(fragment, "offline_switch", true);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The confirmation starts the downloads; offline_ennabled turns true once they end.
        waitUntil(() -> prefs().getBoolean("offline_ennabled", false));

        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertTrue(new File(files, "nowak.png").exists());
        assertTrue(new File(files, "mini_nowak.png").exists());
        assertTrue(new File(files, "history.png").exists());
        // Tile files are named tile_zoom_x_y; these are one tile at zoom 6 and one at zoom 18.
        assertTrue(new File(files, "tile_6_35_21.jpg").exists());
        assertTrue(new File(files, "tile_18_145616_88896.jpg").exists());
        // Offline mode stops syncing: the frequency is set to -1 and automatic sync of the places
        // feed is off.
        assertEquals("-1", prefs().getString("sync_frequency", null));
        assertFalse(ContentResolver.getSyncAutomatically(GenericAccountService.GetAccount(), "net.zenvimex.wspace.places"));

        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class).setup().get();
        GoogleMap map = map(places);
        // The tile overlay is added after the map is handed out, so the test waits for it.
        waitUntil(() -> !map.getTileOverlays().isEmpty());
        // MAP_TYPE_NONE leaves only the overlay's saved tiles to be drawn.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        TileProvider tiles = map.getTileOverlays().get(0).getTileProvider();
        // getTile takes x, y and zoom, so this reads the saved tile_6_35_21 file.
        assertTrue(tiles.getTile(35, 21, 6).data.length > 0);
        // A tile with no saved file gives NO_TILE.
        assertSame(TileProvider.NO_TILE, tiles.getTile(0, 0, 1));

        // Turning offline mode off needs no dialog. It restores a sync frequency of 86400 seconds,
        // which is one day, and reschedules the places sync at that period.
        change(fragment, "offline_switch", false);
        assertFalse(prefs().getBoolean("offline_ennabled", true));
        assertEquals("86400", prefs().getString("sync_frequency", null));
        assertEquals(86400, ContentResolver.getPeriodicSyncs(GenericAccountService.GetAccount(),
                "net.zenvimex.wspace.places").get(0).period);
    }
}
