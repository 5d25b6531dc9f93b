/*
 * Checks the intro screen on first and later starts: when it syncs every feed, when it skips the
 * sync, and how it unlocks the enter button or warns when offline. The tests steer it through the
 * setup_complete flag, the last_sync_int time and the network state. They read the activity's task
 * field to see whether a sync was started.
 */
package net.zenvimex.wspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.Date;

import net.zenvimex.wspace.host.SyncManagerShadow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class IntroActivityTest extends AppTest {

    private static IntroActivity start() {
        return Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    @Test
    public void firstStartSyncsEveryFeedAndUnlocksEnter() {
        IntroActivity intro = start();
        // Both conditions are awaited, so every feed has been stored before the counts are read.
        waitUntil(() -> prefs().getBoolean("setup_complete", false) && SyncManagerShadow.isIdle());

        assertTrue(intro.findViewById(R.id.enter).isEnabled());
        assertEquals(3, count("events"));
        assertEquals(3, count("persons"));
        assertEquals(3, count("places"));
        assertEquals(2, count("routes"));
        assertEquals(3, count("tags"));
        assertTrue(prefs().getLong("last_sync_int", 0) > 0);
        intro.findViewById(R.id.enter).performClick();
        assertEquals(MainActivity.class, started(intro));
    }

    @Test
    public void laterStartResyncsOnlyWhenTheLastSyncIsOverAnHourOld() {
        // 2 * 3600000 ms is two hours, past the one-hour limit, so this start must begin a sync.
        long twoHoursAgo = new Date().getTime() - 2 * 3600000;
        prefs().edit().putBoolean("setup_complete", true).putLong("last_sync_int", twoHoursAgo).commit();
        assertNotNull(start().task);
        // last_sync_int moving past the seeded value shows that the new sync has written its time.
        waitUntil(() -> prefs().getLong("last_sync_int", 0) > twoHoursAgo && SyncManagerShadow.isIdle());
        assertEquals(3, count("tags"));

        // Started again straight after, the last sync is fresh, so no task is made.
        IntroActivity intro = start();
        assertNull(intro.task);
        assertTrue(intro.findViewById(R.id.enter).isEnabled());
    }

    @Test
    public void withoutNetworkEntryUnlocksAtOnceWithAWarning() {
        disconnect();
        prefs().edit().putBoolean("setup_complete", true).commit();
        IntroActivity intro = start();
        assertNull(intro.task);
        assertTrue(intro.findViewById(R.id.enter).isEnabled());
        // Two toasts are shown; the no_connection text is the later one.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(intro.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstStartWithoutNetworkSaysSoAndHidesTheProgress() {
        disconnect();
        IntroActivity intro = start();
        assertEquals(intro.getString(R.string.lost_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, intro.findViewById(R.id.enterProgress).getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.dataload).getVisibility());
    }
}
