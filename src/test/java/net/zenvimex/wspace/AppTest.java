package net.zenvimex.wspace;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import net.zenvimex.wspace.helpers.DatabaseHelper;
import net.zenvimex.wspace.helpers.SyncUtils;
import net.zenvimex.wspace.host.ContentServer;
import net.zenvimex.wspace.host.SyncManagerShadow;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device of every test: Robolectric with the content server and sync manager stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startContentServer() throws IOException {
        ContentServer.start();
    }

    /** Idles the main thread, where syncs start and tasks deliver, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 3000) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the app's sync does: every feed fetched through the real sync adapters and stored. */
    public static void syncAll() {
        SyncUtils.CreateSyncAccountOnly(RuntimeEnvironment.getApplication());
        SyncUtils.TriggerRefresh();
        waitUntil(SyncManagerShadow::isIdle);
    }

    /** The activity class the given activity started last, or null. */
    public static Class<?> started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    public static int count(String table) {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
            db.close();
        }
    }
}
