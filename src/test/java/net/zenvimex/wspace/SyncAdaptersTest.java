/*
 * Tests the five sync adapters' merge step directly, feeding each one JSON from memory, and also
 * tests one full sync over the network and how event dates are stored. Feed pairs each table with
 * its adapter's updateLocalFeedData and a one-entry template. json() fills the template with ids
 * and update stamps, sync() runs the merge and returns its SyncResult, and rows() reads back the
 * table's ids and stored dates for comparison.
 */
package net.zenvimex.wspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.zenvimex.wspace.events.EventsSyncAdapter;
import net.zenvimex.wspace.helpers.DatabaseHelper;
import net.zenvimex.wspace.persons.PersonsSyncAdapter;
import net.zenvimex.wspace.places.PlacesSyncAdapter;
import net.zenvimex.wspace.routes.RoutesSyncAdapter;
import net.zenvimex.wspace.tags.TagsSyncAdapter;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Each sync adapter merges its feed into its table: new entries inserted, entries with another
 * update date updated, rows no longer in the feed deleted, and a malformed feed changes nothing and
 * is reported. The entries leave out the links and locations that a feed may omit.
 */
public class SyncAdaptersTest extends AppTest {
    /**
     * Two update stamps that differ, so an entry seen first with V1 and then with V2 counts as
     * changed.
     */
    private static final String V1 = "2024-05-01T10:00:00.000Z";
    private static final String V2 = "2024-06-01T10:00:00.000Z";

    /**
     * Has the same shape as updateLocalFeedData, so each adapter's method can be passed as a
     * reference.
     */
    interface Merge {
        void apply(InputStream feed, SyncResult result) throws Exception;
    }

    /** One feed: its table, its adapter, and a feed entry with the fields its parser needs. */
    private static final class Feed {
        final String table;
        final Merge merge;
        /**
         * Entry template; ID and DATE are replaced for each entry.
         */
        final String entry;

        Feed(String table, Merge merge, String entry) {
            this.table = table;
            this.merge = merge;
            this.entry = entry;
        }

        /**
         * Takes ids and stamps in pairs: json("a", V1, "b", V1) gives a data array of two entries,
         * the first with _id a and the second with _id b, both stamped V1. An odd count would read
         * past the end of the array.
         */
        String json(String... idsAndDates) {
            StringBuilder data = new StringBuilder();
            for (int i = 0; i < idsAndDates.length; i += 2) {
                data.append(i == 0 ? "" : ",").append(entry.replace("ID", idsAndDates[i]).replace("DATE", idsAndDates[i + 1]));
            }
            return "{\"data\":[" + data + "]}";
        }

        SyncResult sync(String json) throws Exception {
            SyncResult result = new SyncResult();
            // The feed is given as UTF-8 bytes, as it would arrive from the network.
            merge.apply(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), result);
            return result;
        }
    }

    private static List<Feed> feeds() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        List<Feed> feeds = new ArrayList<>();
        feeds.add(new Feed("events", new EventsSyncAdapter(app, true)::updateLocalFeedData,
                "{\"_id\":\"ID\",\"title\":\"t\",\"certainDate\":\"1930-06-15T10:00:00.000Z\",\"updatedAt\":\"DATE\"}"));
        feeds.add(new Feed("persons", new PersonsSyncAdapter(app, true)::updateLocalFeedData,
                "{\"_id\":\"ID\",\"name\":{\"first\":\"a\",\"last\":\"b\"},\"updatedAt\":\"DATE\"}"));
        feeds.add(new Feed("places", new PlacesSyncAdapter(app, true)::updateLocalFeedData,
                "{\"_id\":\"ID\",\"title\":\"t\",\"updateDate\":\"DATE\"}"));
        feeds.add(new Feed("routes", new RoutesSyncAdapter(app, true)::updateLocalFeedData,
                "{\"_id\":\"ID\",\"title\":\"t\",\"updatedAt\":\"DATE\"}"));
        feeds.add(new Feed("tags", new TagsSyncAdapter(app, true)::updateLocalFeedData,
                "{\"_id\":\"ID\",\"title\":\"t\",\"updatedAt\":\"DATE\"}"));
        return feeds;
    }

    private static String rows(String table) {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // Ordered by _ID, so the result does not depend on the order in which the merge wrote
        // rows.
        Cursor c = db.rawQuery("SELECT _ID, updateDate FROM " + table + " ORDER BY _ID", null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            // Each row becomes id@date, and rows are joined by single spaces, for example
            // a@<stored V1> b@<stored V1>.
            rows.append(c.getString(0)).append('@').append(c.getString(1)).append(' ');
        }
        c.close();
        db.close();
        return rows.toString().trim();
    }

    @Test
    public void eachFeedIsMergedIntoItsTable() throws Exception {
        // The expected stored dates come from the same conversion the entities apply to feed
        // stamps.
        String v1 = new net.zenvimex.wspace.helpers.AppEntity()._extractDate(V1);
        String v2 = new net.zenvimex.wspace.helpers.AppEntity()._extractDate(V2);
        for (Feed feed : feeds()) {
            feed.sync(feed.json("a", V1, "b", V1));
            // The table name is the assertion message, so a failure names the feed.
            assertEquals(feed.table, "a@" + v1 + " b@" + v1, rows(feed.table));

            // Compared with a and b before: a is gone, b has a new stamp and c is new, so one
            // insert, one update and one delete.
            SyncResult result = feed.sync(feed.json("b", V2, "c", V1));
            assertEquals(feed.table, "b@" + v2 + " c@" + v1, rows(feed.table));
            assertEquals(feed.table, 1, result.stats.numInserts);
            assertEquals(feed.table, 1, result.stats.numUpdates);
            assertEquals(feed.table, 1, result.stats.numDeletes);

            try {
                // A truncated document fails to parse, and the check below shows the table was
                // left as it was.
                feed.sync("{\"data\": [");
                fail(feed.table);
            } catch (JSONException reportedToTheSyncResult) {
                // onPerformSync counts it as a parse error
            }
            assertEquals(feed.table, "b@" + v2 + " c@" + v1, rows(feed.table));
        }
    }

    @Test
    public void feedsAreFetchedOverHttps() throws IOException {
        String plainProxyPort = System.getProperty("http.proxyPort");
        // The socket is closed at once, so nothing listens on the port given to the plain-HTTP
        // proxy setting.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            syncAll();
        } finally {
            // Puts the earlier value back after the sync, even if the sync fails.
            System.setProperty("http.proxyPort", plainProxyPort);
        }
        // Every table is filled: routes holds two rows and the others three.
        assertEquals("3 3 3 2 3", count("events") + " " + count("persons") + " " + count("places") + " "
                + count("routes") + " " + count("tags"));
    }

    @Test
    public void eventDatesAreStoredAsLocalDateTimesForTheCalendar() throws Exception {
        Feed events = feeds().get(0);
        events.sync(events.json("a", V1));
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT certainDate FROM events", null);
        c.moveToFirst();
        // The stored value is two hours after the feed's UTC time and in another format, so this
        // expectation depends on the JVM's default time zone.
        assertEquals("1930-06-15 12:00:00", c.getString(0));
        c.close();
        db.close();
    }
}
