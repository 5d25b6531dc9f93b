/*
 * Checks how a place's photo is shown: downloaded once, then read from the files directory, or
 * replaced by a placeholder when sync is off or the device is offline. Every test starts from a
 * full sync, so the place row exists.
 */
package net.zenvimex.wspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import net.zenvimex.wspace.places.PlaceDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ImagesTest extends AppTest {

    @Before
    public void sync() {
        syncAll();
    }

    private static ImageView placePhoto() {
        Intent intent = new Intent().putExtra(PlaceDetailActivity.ARG_ITEM_ID, "place-castle");
        PlaceDetailActivity activity = Robolectric.buildActivity(PlaceDetailActivity.class, intent).setup().get();
        ImageView photo = activity.findViewById(R.id.place_detail_img);
        // The test treats the view turning visible as the end of loading.
        waitUntil(() -> photo.getVisibility() == View.VISIBLE);
        return photo;
    }

    @Test
    public void anImageIsDownloadedOnceThenReadFromDisk() {
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "castle.png");
        assertTrue(placePhoto().getDrawable() instanceof BitmapDrawable);
        assertTrue(saved.exists());

        // With the network gone, the second opening can get the bitmap only from the saved file.
        disconnect();
        assertTrue(placePhoto().getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void placeholdersShowWithoutSyncOrWithoutNetwork() {
        // A sync frequency of -1 turns syncing off; with the network still up, the offline
        // placeholder shows.
        prefs().edit().putString("sync_frequency", "-1").commit();
        assertEquals(R.drawable.is_offline, shadowOf(placePhoto().getDrawable()).getCreatedFromResId());

        disconnect();
        // The setting is still -1 here, so a lost network takes precedence and shows the no-photo
        // placeholder.
        assertEquals(R.drawable.no_photo, shadowOf(placePhoto().getDrawable()).getCreatedFromResId());
    }
}
