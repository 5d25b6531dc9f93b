/*
 * Tests SyncUtils and the smaller helpers in a Robolectric application. Creating the sync account
 * registers every authority for automatic, daily periodic sync and runs a first sync. Going
 * offline saves images to the files directory and turns automatic sync off. A frequency of "0" is
 * stored as a day. The tests also cover AppEntity date parsing, DownloadJsonImageTask and
 * MyCaldroidFragment. Work that runs in the background is awaited with waitUntil, and
 * SyncManagerShadow.isIdle marks the point where sync work is done.
 */
package net.zenvimex.wspace.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.roomorama.caldroid.CaldroidFragment;

import java.io.File;
import java.util.Arrays;
import java.util.TimeZone;

import net.zenvimex.wspace.AppTest;
import net.zenvimex.wspace.R;
import net.zenvimex.wspace.accounts.GenericAccountService;
import net.zenvimex.wspace.host.SyncManagerShadow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HelpersTest extends AppTest {
    /**
     * Authority suffixes, one per content provider. Each loop prefixes the package name to build
     * the full authority, so every provider's sync setup is checked.
     */
    private static final String[] AUTHORITIES = {"events", "persons", "places", "routes", "tags"};

    @Test
    public void createSyncAccountAddsTheAccountSchedulesDailySyncsAndSyncsOnce() {
        SyncUtils.CreateSyncAccount(RuntimeEnvironment.getApplication());
        Account account = GenericAccountService.GetAccount();
        assertTrue(Arrays.asList(AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType(GenericAccountService.ACCOUNT_TYPE)).contains(account));
        // 86400 is 24 × 60 × 60, one day in seconds. The preference stores it as a string, while
        // the periodic sync period below is the same number in seconds.
        assertEquals("86400", prefs().getString("sync_frequency", null));
        for (String authority : AUTHORITIES) {
            String name = "net.zenvimex.wspace." + authority;
            assertTrue(ContentResolver.getIsSyncable(account, name) > 0);
            assertTrue(ContentResolver.getSyncAutomatically(account, name));
            assertEquals(86400, ContentResolver.getPeriodicSyncs(account, name).get(0).period);
        }
        // The first sync runs in the background, so rows are counted only once the sync manager
        // shadow reports idle.
        waitUntil(SyncManagerShadow::isIdle);
        // The events table holds three rows after the first sync, and the setup_complete flag is
        // set.
        assertEquals(3, count("events"));
        assertTrue(prefs().getBoolean("setup_complete", false));
    }

    @Test
    public void goToOfflineSavesTheImagesAndStopsAutomaticSync() {
        syncAll();
        SyncUtils.goToOffline(RuntimeEnvironment.getApplication());
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Images are written in the background, so the test waits for all three files and an idle
        // sync manager before checking the sync flags.
        waitUntil(() -> new File(files, "market.png").exists() && new File(files, "nowak.png").exists()
                && new File(files, "old-town.png").exists() && SyncManagerShadow.isIdle());
        for (String authority : AUTHORITIES) {
            assertFalse(ContentResolver.getSyncAutomatically(GenericAccountService.GetAccount(),
                    "net.zenvimex.wspace." + authority));
        }
    }

    @Test
    public void changeSyncStoresADayForTheUnsetFrequency() {
        // "0" is not kept as the frequency. Both the stored preference and the tags periodic sync
        // period become 86400.
        SyncUtils.changeSync(RuntimeEnvironment.getApplication(), "0");
        assertEquals("86400", prefs().getString("sync_frequency", null));
        assertEquals(86400, ContentResolver.getPeriodicSyncs(GenericAccountService.GetAccount(),
                "net.zenvimex.wspace.tags").get(0).period);
    }

    @Test
    public void extractDateGivesTheMillisecondsOfTheUtcTimestamp() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to one that is not UTC, so a parse that ignored the
        // trailing Z would give a different number. The finally block restores the zone so later
        // tests keep their default.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        try {
            // The expected value is the instant as UTC epoch milliseconds. Read as Warsaw local
            // time (UTC+2 here), it would come out 7,200,000 ms (two hours) smaller.
            assertEquals("1714557600000", new AppEntity()._extractDate("2024-05-01T10:00:00.000Z"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void downloadJsonImageTaskSavesAndShowsTheImage() {
        ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        ProgressBar progress = new ProgressBar(RuntimeEnvironment.getApplication());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "art.png");
        // The two arguments are the source URL and the path of the file to write.
        new DownloadJsonImageTask(image, progress).execute("https://content.example/tags/art.png", file.getPath());
        waitUntil(() -> image.getDrawable() != null);
        assertTrue(file.length() > 0);
        // Once the image is shown, the progress bar is hidden with GONE, not just made invisible.
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void myCaldroidFragmentShowsTheMonthInItsOwnDateGrid() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MyCaldroidFragment calendar = new MyCaldroidFragment();
        Bundle args = new Bundle();
        args.putInt(CaldroidFragment.MONTH, 6);
        args.putInt(CaldroidFragment.YEAR, 2024);
        calendar.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, calendar).commitNow();
        waitUntil(() -> true);

        assertEquals(6, calendar.getMonth());
        // The calendar's first child fragment holds the date grid. Its 7 columns are one per
        // weekday.
        GridView grid = (GridView) calendar.getFragments().get(0).getView();
        assertEquals(7, grid.getNumColumns());
        // inflated from my_date_grid_fragment, not from Caldroid's own grid, which has an id
        assertEquals(View.NO_ID, grid.getId());
    }
}
