/*
 * Checks what a list screen does when its table is empty. A dialog offers to sync now: online,
 * that fills the list; offline, its buttons offer the Wi-Fi settings or a way back to the intro
 * screen. Each test opens the screen, waits for the dialog, then answers it through clickDialog.
 */
package net.zenvimex.wspace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import net.zenvimex.wspace.persons.PersonListActivity;
import net.zenvimex.wspace.tags.TagListActivity;
import net.zenvimex.wspace.tags.TagListActivityFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class EmptyDataTest extends AppTest {

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void onlineSyncNowFillsTheEmptyList() {
        TagListActivity activity = Robolectric.buildActivity(TagListActivity.class).setup().get();
        // The dialog appears through the main thread, so the test idles until one exists.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.sync_data_now),
                dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ListView list = ((TagListActivityFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.tag_list_container)).getListView();
        // The sync runs in the background; the list reaches three rows only once the tag feed has
        // been stored.
        waitUntil(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void offlineItOffersTheConnectionSettingsOrGoesBack() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PersonListActivity activity = Robolectric.buildActivity(PersonListActivity.class).setup().get();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);

        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivity takes that intent off the queue, so started() below sees only the
        // one the negative button starts.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(IntroActivity.class, started(activity));
    }
}
