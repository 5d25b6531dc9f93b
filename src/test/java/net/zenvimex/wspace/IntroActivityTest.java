package net.zenvimex.wspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IntroActivityTest extends AppTest {

    @Test
    public void firstStartSyncsEveryFeedAndUnlocksEnter() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        View enter = intro.findViewById(R.id.enter);

        waitUntil(() -> prefs().getBoolean("setup_complete", false) && net.zenvimex.wspace.host.SyncManagerShadow.isIdle());

        assertTrue(enter.isEnabled());
        assertEquals(3, count("events"));
        assertEquals(3, count("persons"));
        assertEquals(3, count("places"));
        assertEquals(2, count("routes"));
        assertEquals(3, count("tags"));
        assertTrue(prefs().getLong("last_sync_int", 0) > 0);
    }
}
