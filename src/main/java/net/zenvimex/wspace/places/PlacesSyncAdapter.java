/*
 * Synchronizes the local places table with a JSON feed fetched over HTTP. onPerformSync opens the
 * feed through downloadUrl, hands the stream to updateLocalFeedData, closes it, and turns each
 * kind of failure into a SyncResult counter or its databaseError flag. updateLocalFeedData parses
 * the feed into Place objects and walks every local row. It schedules an update for each row whose
 * updateDate differs and a delete for each row missing from the feed, then bulk-inserts the feed
 * entries that have no local row. The SyncResult passed down is the shared record of what was
 * counted and whether the database failed.
 */
package net.zenvimex.wspace.places;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class PlacesSyncAdapter extends AbstractThreadedSyncAdapter {
    public static final String TAG = "SyncAdapter";

    /**
     * URL to fetch content from during a sync.
     */
    private static final String FEED_URL = "https://feed.example/places";

    /**
     * Network connection timeout, in milliseconds.
     */
    private static final int NET_CONNECT_TIMEOUT_MILLIS = 5000;  // 5 seconds

    /**
     * Network read timeout, in milliseconds.
     */
    private static final int NET_READ_TIMEOUT_MILLIS = 30000;  // 30 seconds

    /**
     * Content resolver, for performing database operations.
     */
    private final ContentResolver mContentResolver;

    /**
     * Project used when querying content provider. Returns all known fields.
     */
    private static final String[] PROJECTION = new String[] {
            "_ID",
            "title",
            "titleen",
            "contenten",
            "content",
            "latlang",
            "events",
            "tags",
            "routes",
            "persons",
            "image",
            "adressline",
            "caption",
            "updateDate",
            "captionen"
    };
    /**
     * Positions into PROJECTION, so each must match the array order; COLUMN_NAME_UPDATE is 13
     * because "updateDate" is the fourteenth name. Columns 11, 12 and 14 have no constant here and
     * are written but never read back by this class.
     */
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_TITLE = 1;
    public static final int COLUMN_TITLEEN = 2;
    public static final int COLUMN_CONTENTEN = 3;
    public static final int COLUMN_CONTENT= 4;
    public static final int COLUMN_LATLANG= 5;
    public static final int COLUMN_NAME_EVENTS= 6;
    public static final int COLUMN_NAME_TAGS= 7;
    public static final int COLUMN_NAME_ROUTES= 8;
    public static final int COLUMN_NAME_PERSONS= 9;
    public static final int COLUMN_NAME_IMAGE= 10;
    public static final int COLUMN_NAME_UPDATE= 13;

    /**
     * Constructor. Obtains handle to content resolver for later use.
     */
    public PlacesSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        // Used for the batch, the bulk inserts and the change notifications in
        // updateLocalFeedData; the query there uses a resolver fetched from getContext() instead,
        // which comes from the same context.
        mContentResolver = context.getContentResolver();
    }

    /**
     * Constructor. Obtains handle to content resolver for later use.
     */
    public PlacesSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        // Same as the other constructor, but passes allowParallelSyncs to the framework so syncs
        // for several accounts may run at once.
        super(context, autoInitialize, allowParallelSyncs);
        mContentResolver = context.getContentResolver();
    }

    /**
     * Runs on the framework's sync thread. account, extras, authority and provider are not used,
     * so every sync fetches the same feed and writes through the content resolver rather than the
     * given provider client. Checked errors end the sync early and are reported only through
     * syncResult, never rethrown.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Log.i(TAG, "Beginning network synchronization");
        try {
            URL location = new URL(FEED_URL);
            InputStream stream = null;

            try {
                Log.i(TAG, "Streaming data from network: " + location);
                // downloadUrl has already connected, so a connect or HTTP failure surfaces here as
                // an IOException before any parsing starts.
                stream = downloadUrl(location);
                updateLocalFeedData(stream, syncResult);
                // Makes sure that the InputStream is closed after the app is
                // finished using it.
            } finally {
                // The finally runs on both success and failure; an IOException thrown by close()
                // is caught below like a read error.
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so it must be caught first; it
            // is counted as a parse problem rather than a network one.
            Log.wtf(TAG, "Feed URL is malformed", e);
            syncResult.stats.numParseExceptions++;
            return;
        } catch (IOException e) {
            Log.e(TAG, "Error reading from network: " + e.toString());
            syncResult.stats.numIoExceptions++;
            return;
        } catch (JSONException e) {
            // JSON errors and ParseException from the feed both increment numParseExceptions and
            // stop the sync.
            Log.e(TAG, "Error parsing feed: " + e.toString());
            syncResult.stats.numParseExceptions++;
            return;
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing feed: " + e.toString());
            syncResult.stats.numParseExceptions++;
            return;
        } catch (RemoteException e) {
            // Provider-side failures set databaseError instead of a counter, which the sync
            // framework treats as a hard error.
            Log.e(TAG, "Error updating database: " + e.toString());
            syncResult.databaseError = true;
            return;
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Error updating database: " + e.toString());
            syncResult.databaseError = true;
            return;
        }
        Log.i(TAG, "Network synchronization complete");
    }

    /**
     * Read JSON from an input stream, storing it into the content provider.
     *
     * <p>This is where incoming data is persisted, committing the results of a sync. In order to
     * minimize (expensive) disk operations, we compare incoming data with what's already in our
     * database, and compute a merge. Only changes (insert/update/delete) will result in a database
     * write.
     *
     * <p>Merge strategy:
     * 1. Get cursor to all items in feed<br/>
     * 2. For each item, check if it's in the incoming data.<br/>
     *    a. YES: Remove from "incoming" list. Check if data has mutated, if so, perform
     *            database UPDATE.<br/>
     *    b. NO: Schedule DELETE from database.<br/>
     * (At this point, incoming database only contains missing items.)<br/>
     * 3. For any items remaining in incoming list, ADD to database.
     */
    public void updateLocalFeedData(final InputStream stream, final SyncResult syncResult)
            throws IOException, JSONException, RemoteException,
            OperationApplicationException, ParseException {
        // The parser is created per call. The query below uses this locally fetched resolver,
        // while all writes go through mContentResolver.
        final PlaceParser placeParser = new PlaceParser();
        final ContentResolver contentResolver = getContext().getContentResolver();

        Log.i(TAG, "Parsing json");
        try {
            final List<Place> entries = placeParser.parse(stream);
            Log.i(TAG, "Parsing complete. Found " + entries.size() + " entries");

            ArrayList<ContentProviderOperation> batch = new ArrayList<>();
            // Indexes the feed by id, so a duplicate id keeps only the last entry. Entries still
            // in this map after the cursor loop are the ones to insert.
            HashMap<String, Place> entryMap = new HashMap<>();
            for (Place e : entries) {
                entryMap.put(e.id, e);
            }

            // Get list of all items
            Log.i(TAG, "Fetching local entries for merge");
            Uri uri = PlacesContract.PlaceCol.CONTENT_URI; // Get all entries
            Cursor c = null;
            try {
                // Reads every local row with PROJECTION so the COLUMN_ constants index into it. If
                // the database is locked, the exception is only logged and c stays null.
                c = contentResolver.query(uri, PROJECTION, null, null, null);
            } catch (SQLiteDatabaseLockedException lckEx) {
                Log.i("SYNCSTAT", "DB locked places");
            }
            assert c != null;
            // With assertions disabled, as is usual on Android, this check is what stops a null
            // cursor; the sync then ends with databaseError set and no writes.
            if (c == null) {
                syncResult.databaseError = true;
                return;
            }
            Log.i(TAG, "Found " + c.getCount() + " local entries. Computing merge solution...");

            while (c.moveToNext()) {
                // numEntries counts local rows seen, not feed entries.
                syncResult.stats.numEntries++;
                String id = c.getString(COLUMN_ID);
                String updateDate = c.getString(COLUMN_NAME_UPDATE);
                Place match = entryMap.get(id);
                if (match != null) {
                    // Removing the id marks this feed entry as handled, so the insert loop below
                    // does not add it a second time.
                    entryMap.remove(id);
                    Uri existingUri = PlacesContract.PlaceCol.CONTENT_URI.buildUpon()
                            .appendPath(id).build();
                    Log.i(TAG, "match.updateDate: " + match.updateDate);
                    Log.i(TAG, "updateDate: " + updateDate);
                    // Change detection rests only on updateDate string equality. Other fields that
                    // differ while updateDate matches are left as they are, and a null local
                    // updateDate always counts as changed.
                    if (!match.updateDate.equals(updateDate)) {
                        Log.i(TAG, "Scheduling update: " + existingUri);
                        // Rewrites every feed field except _ID, which stays as the path segment of
                        // existingUri.
                        batch.add(ContentProviderOperation.newUpdate(existingUri)
                                .withValue("title", match.title)
                                .withValue("titleen", match.titleen)
                                .withValue("content", match.content)
                                .withValue("contenten", match.contenten)
                                .withValue("latlang", match.latlang)
                                .withValue("tags", match.tags)
                                .withValue("events", match.events)
                                .withValue("routes", match.routes)
                                .withValue("persons", match.persons)
                                .withValue("updateDate", match.updateDate)
                                .withValue("image", match.image)
                                .withValue("adressline", match.adressline)
                                .withValue("caption", match.caption)
                                .withValue("captionen", match.captionen)
                                .build());
                        syncResult.stats.numUpdates++;
                    } else {
                        Log.i(TAG, "No action: " + existingUri);
                    }
                } else {
                    // Entry doesn't exist. Remove it from the local database.
                    Uri deleteUri = PlacesContract.PlaceCol.CONTENT_URI.buildUpon()
                            .appendPath(id).build();
                    Log.i(TAG, "Scheduling delete: " + deleteUri);
                    // Deletes are queued in the same batch as updates and applied together with
                    // them.
                    batch.add(ContentProviderOperation.newDelete(deleteUri).build());
                    syncResult.stats.numDeletes++;
                }
            }
            c.close();

            /**
             * part of bulkInsert
             */

            int k=0;
            // Feed entries without a local row are collected here and flushed by bulkInsert every
            // tenth iteration. Because the flush test is k%10==0, the first flush happens right
            // after the first row. With 25 new entries the writes are 1 row at k=0, 10 rows at
            // k=10, 10 at k=20, and the last 4 after the loop.
            ArrayList<ContentValues> bInsertValues  = new ArrayList<ContentValues>();
            ContentValues initialValues;

            // For the items remaining in incoming entries, add them to the database in chunks
            for (Place e : entryMap.values()) {
                Log.i(TAG, "Scheduling insert: entry_id=" + e.id);

                initialValues = new ContentValues();
                initialValues.put("_ID", e.id);
                initialValues.put("title", e.title);
                initialValues.put("titleen", e.titleen);
                initialValues.put("content", e.content);
                initialValues.put("contenten", e.contenten);
                initialValues.put("latlang", e.latlang);
                initialValues.put("tags", e.tags);
                initialValues.put("events", e.events);
                initialValues.put("routes", e.routes);
                initialValues.put("persons", e.persons);
                initialValues.put("updateDate", e.updateDate);
                initialValues.put("image", e.image);
                initialValues.put("adressline", e.adressline);
                initialValues.put("caption", e.caption);
                initialValues.put("captionen", e.captionen);

                bInsertValues.add(initialValues);
                syncResult.stats.numInserts++;

                // At k=0 this also applies the queued updates and deletes, then clears the batch.
                // No later iteration adds to the batch, so with at least one insert this is the
                // only point where it is applied. On a locked database the failure is recorded,
                // but the batch is still cleared and not retried in this sync.
                if (k%10==0 && batch.size()>0) {
                    // Blocks the sync thread for 100 ms before each write; SystemClock.sleep
                    // ignores interrupts.
                    SystemClock.sleep(100);
                    try {
                        mContentResolver.applyBatch("net.zenvimex.wspace.places", batch);
                        // notifyChange with syncToNetwork false tells observers of the places URI
                        // to refresh without requesting an upload sync.
                        mContentResolver.notifyChange(PlacesContract.PlaceCol.CONTENT_URI, null, false);
                    } catch (SQLiteDatabaseLockedException lckEx) {
                        Log.i("SYNCSTAT", "DB locked persons");
                        syncResult.databaseError = true;
                    }
                    batch.clear();
                }

                if (k%10==0 && bInsertValues.size()>0) {
                    SystemClock.sleep(100);
                    // Copies the list into an array because bulkInsert takes ContentValues[].
                    ContentValues[] bInsertValuesItems = new ContentValues[bInsertValues.size()];
                    for (int t=0; t<bInsertValues.size(); t++){
                        bInsertValuesItems[t] = bInsertValues.get(t);
                    }
                    try {
                        mContentResolver.bulkInsert(PlacesContract.PlaceCol.CONTENT_URI, bInsertValuesItems);
                        mContentResolver.notifyChange(PlacesContract.PlaceCol.CONTENT_URI,null,false);
                    } catch (SQLiteDatabaseLockedException lckEx) {
                        Log.i("SYNCSTAT", "DB locked persons");
                        syncResult.databaseError = true;
                    } catch (SQLiteException dbEx) {
                        // Other SQLite errors are logged without setting databaseError, and the
                        // chunk is still cleared, so the sync can report success while some rows
                        // were not inserted.
                        Log.i("SYNCSTAT", "DB error: " + dbEx.getMessage());
                    }
                    bInsertValues.clear();
                }

                k++;
            }

            // Flushes the last partial chunk. Unlike the loop, this path has no sleep and no
            // SQLite catch, so an error here propagates out of this method.
            if (bInsertValues.size()>0) {
                ContentValues[] bInsertValuesItems = new ContentValues[bInsertValues.size()];
                for (int t=0; t<bInsertValues.size(); t++){
                    bInsertValuesItems[t] = bInsertValues.get(t);
                }
                mContentResolver.bulkInsert(PlacesContract.PlaceCol.CONTENT_URI, bInsertValuesItems);
                mContentResolver.notifyChange(PlacesContract.PlaceCol.CONTENT_URI,null,false);
            }

            /**
             * part of bulkInsert ends
             */

            if (batch.size()==0){
                // Reached when the batch was already applied during the insert loop, or when there
                // was nothing to update or delete.
                return;
            }

            Log.i(TAG, "Merge solution ready. Applying batch update");

            try {
                // Runs only when there were no inserts, so all updates and deletes go to the
                // provider authority here in one batch.
                mContentResolver.applyBatch("net.zenvimex.wspace.places", batch);
                mContentResolver.notifyChange(PlacesContract.PlaceCol.CONTENT_URI,null,false);
            } catch (SQLiteDatabaseLockedException lckEx) {
                Log.i("SYNCSTAT", "DB locked places");
                syncResult.databaseError = true;
            }

        } catch (JSONException e) {
            // Rethrows unchanged so onPerformSync counts it as a parse error.
            throw e;
        }



    }

    /**
     * Given a URL, sets up a connection and gets an input stream.
     */
    private InputStream downloadUrl(final URL url) throws IOException {
        // openConnection does no network I/O; the connect() call below does, using the timeouts
        // set first.
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(NET_READ_TIMEOUT_MILLIS /* milliseconds */);
        conn.setConnectTimeout(NET_CONNECT_TIMEOUT_MILLIS /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        // The caller owns the returned stream and must close it.
        return conn.getInputStream();
    }
}
