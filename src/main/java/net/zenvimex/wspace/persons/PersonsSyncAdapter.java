/*
 * Pulls the persons JSON feed over HTTP and merges it into the local persons content provider
 * whenever the sync framework runs this adapter. onPerformSync opens the feed with downloadUrl,
 * hands the stream to updateLocalFeedData, and maps each failure type onto the SyncResult it was
 * given. updateLocalFeedData parses the feed with PersonParser and reads every local row through
 * PROJECTION. It then schedules updates for changed rows, deletes for rows absent from the feed
 * and inserts for new ids, writing them in chunks of ten inserts plus a final flush. The COLUMN_
 * constants must keep matching the positions of PROJECTION.
 */
package net.zenvimex.wspace.persons;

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

/**
 * Syncs persons from the JSON feed into the local persons provider, including any
 * networking required to update the local database.
 */

public class PersonsSyncAdapter extends AbstractThreadedSyncAdapter {
    public static final String TAG = "PersSyncAdapter";

    /**
     * URL to fetch content from during a sync.
     */
    private static final String FEED_URL = "https://feed-api.example/persons";

    /**
     * Network connection timeout, in milliseconds.
     */
    private static final int NET_CONNECT_TIMEOUT_MILLIS = 5000;

    /**
     * Network read timeout, in milliseconds.
     */
    private static final int NET_READ_TIMEOUT_MILLIS = 30000;
    /**
     * Content resolver, for performing database operations.
     */
    private final ContentResolver mContentResolver;

    /**
     * Keeps the context's resolver for the batch, bulk-insert and notify calls in
     * updateLocalFeedData; autoInitialize is passed to the framework superclass unchanged.
     */
    public PersonsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContentResolver = context.getContentResolver();
    }

    /**
     * Same as the two-argument form, but also tells the superclass whether several syncs may run
     * on this adapter at once.
     */
    public PersonsSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContentResolver = context.getContentResolver();
    }

    /**
     * Runs on the framework's sync thread; the account, extras, authority and provider arguments
     * are not used because the feed address is fixed. Every caught exception is logged, recorded
     * in syncResult and ends the sync early, so the completion log line runs only when the whole
     * merge returned normally.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.i(TAG, "Beginning network synchronization");
        try {
            URL location = new URL(FEED_URL);
            InputStream stream = null;

            try {
                Log.i(TAG, "Streaming data from network: " + location);
                // downloadUrl returns as soon as the connection is open and reading happens inside
                // updateLocalFeedData, so network errors during parsing also arrive here as
                // IOException.
                stream = downloadUrl(location);
                updateLocalFeedData(stream, syncResult);
                // Makes sure that the InputStream is closed after the app is
                // finished using it.
            } finally {
                // stream is still null when downloadUrl itself threw, so close is only called on a
                // stream that was opened; an IOException from close lands in the I/O catch below.
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (MalformedURLException e) {
            Log.wtf(TAG, "Feed URL is malformed", e);
            syncResult.stats.numParseExceptions++;
            return;
        } catch (IOException e) {
            Log.e(TAG, "Error reading from network: " + e.toString());
            // numIoExceptions makes this a soft error, which the sync framework treats as
            // retryable, unlike the parse and database errors recorded below.
            syncResult.stats.numIoExceptions++;
            return;
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing feed: " + e.toString());
            syncResult.stats.numParseExceptions++;
            return;
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing feed: " + e.toString());
            syncResult.stats.numParseExceptions++;
            return;
        } catch (RemoteException e) {
            Log.e(TAG, "Error updating database: " + e.toString());
            // databaseError marks a hard error, so the framework does not retry it the way it
            // retries network failures.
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
     * Given a JSON stream, merges each person into the persons provider: existing entries
     * are updated when their update date differs, missing ones are deleted and new ones inserted.
     *
     * @param stream      json stream
     * @param syncResult  Object to write stats to
     * @throws IOException
     * @throws JSONException
     * @throws RemoteException
     * @throws OperationApplicationException
     * @throws ParseException
     */
    public void updateLocalFeedData(InputStream stream, SyncResult syncResult)
        throws IOException, JSONException, RemoteException, OperationApplicationException, ParseException {

        PersonParser personParser = new PersonParser();
        // Reads in this method go through this resolver, while all writes go through
        // mContentResolver; both are taken from the adapter's context.
        ContentResolver contentResolver = getContext().getContentResolver();

        Log.i(TAG, "Parsing json");

        try {
            List<Person> entries = personParser.parse(stream);
            Log.i(TAG, "Parsing complete. Found " +entries.size() + " entries");

            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

            // Build hash table of incoming entries
            HashMap<String, Person> entryMap = new HashMap<String, Person>();
            for (Person e : entries) {
                // Keyed by id, so if the feed holds the same id twice the later entry replaces the
                // earlier one and only it is merged.
                entryMap.put(e.id, e);
            }

            Log.i(TAG, "Fetching local entries for merge");
            Uri uri = PersonsContract.PersonCol.CONTENT_URI; // Get all entries
            Cursor c = null;
            try {
                // No selection or sort order is given, so every local person row comes back with
                // its columns in PROJECTION order.
                c = contentResolver.query(uri, PROJECTION, null, null, null);
            } catch (SQLiteDatabaseLockedException e) {
                // A locked database leaves c null, which the check below turns into a database
                // error before anything is written.
                Log.i("SYNCSTAT", "DB locked persons");
            }

            assert c != null;
            if (c == null) {
                syncResult.databaseError = true;
                return;
            }
            Log.i(TAG, "Found " + c.getCount() + " local entries. Computing merge solution...");

            // Find stale data
            while (c.moveToNext()) {
                // numEntries counts local rows examined, not feed entries.
                syncResult.stats.numEntries++;
                String id = c.getString(COLUMN_ID);
                String updateDate = c.getString(COLUMN_NAME_UPDATE);
                // Example: a local row and a feed entry both with id 7 are compared by update date
                // and 7 is removed from entryMap; a local id 9 missing from the feed gets a
                // delete; whatever is left in entryMap afterwards, say id 12, is inserted below.
                Person match = entryMap.get(id);
                if (match != null) {
                    // Entry exists. Remove from entry map to prevent insert later.
                    entryMap.remove(id);
                    // Check to see if the entry needs to be updated
                    Uri existingUri = PersonsContract.PersonCol.CONTENT_URI.buildUpon().appendPath(id).build();
                    Log.i(TAG, "match.updateDate: " + match.updateDate);
                    Log.i(TAG, "updateDate: " + updateDate);
                    // Only the updateDate text is compared, so a feed entry with other changed
                    // fields but identical date text is left alone; when the dates differ, every
                    // column except the id is rewritten.
                    if (!match.updateDate.equals(updateDate)) {
                        // Update existing record
                        Log.i(TAG, "Scheduling update: " + existingUri);
                        batch.add(ContentProviderOperation.newUpdate(existingUri)
                            .withValue("firstname",match.firstname)
                            .withValue("lastname",match.lastname)
                            .withValue("content",match.content)
                            .withValue("contenten",match.contenten)
                            .withValue("tags",match.tags)
                            .withValue("events",match.events)
                            .withValue("places",match.places)
                            .withValue("updateDate",match.updateDate)
                            .withValue("image",match.image)
                            .withValue("dateofbirth",match.dateofbirth)
                            .withValue("dateofdeath",match.dateofdeath)
                            .withValue("caption",match.caption)
                            .withValue("captionen",match.captionen)
                            .build());
                        syncResult.stats.numUpdates++;
                    } else {
                        Log.i(TAG, "No action: " + existingUri);
                    }
                } else {
                    // Entry doesn't exist. Remove it from the database.
                    Uri deleteUri = PersonsContract.PersonCol.CONTENT_URI.buildUpon()
                        .appendPath(id).build();
                    Log.i(TAG, "Scheduling delete: " + deleteUri);
                    // Updates and deletes only accumulate in batch here; they are applied during
                    // the insert loop or at the end.
                    batch.add(ContentProviderOperation.newDelete(deleteUri).build());
                    syncResult.stats.numDeletes++;
                }

            }
            // The cursor is closed before any scheduled write is applied.
            c.close();

            // Add new items
            int l = 0; // count

            // New rows are gathered as ContentValues for bulkInsert, kept apart from batch because
            // applyBatch takes operations while bulkInsert takes value sets.
            ArrayList<ContentValues> bInsertValues = new ArrayList<ContentValues>();
            for (Person e : entryMap.values()) {
                Log.i(TAG, "Scheduling insert persons: entry_id=" + e.id);
                ContentValues initialValues = new ContentValues();
                // The feed id becomes the row key, so the next sync finds this row again through
                // COLUMN_ID.
                initialValues.put("_ID", e.id);
                initialValues.put("firstname", e.firstname);
                initialValues.put("lastname", e.lastname);
                initialValues.put("content", e.content);
                initialValues.put("contenten", e.contenten);
                initialValues.put("tags", e.tags);
                initialValues.put("events", e.events);
                initialValues.put("places", e.places);
                initialValues.put("updateDate", e.updateDate);
                initialValues.put("image", e.image);
                initialValues.put("dateofbirth", e.dateofbirth);
                initialValues.put("dateofdeath", e.dateofdeath);
                initialValues.put("caption", e.caption);
                initialValues.put("captionen", e.captionen);

                bInsertValues.add(initialValues);

                syncResult.stats.numInserts++;
                l += 1;

                // Every 10 inserts, flush pending updates/deletes and inserts
                if (l % 10 == 0 && batch.size() > 0) {
                    // Blocks this sync thread for 100 ms before each chunk is written.
                    SystemClock.sleep(100);
                    try {
                        // The authority string must name the provider that serves PersonsContract
                        // URIs, or the batch cannot reach it.
                        mContentResolver.applyBatch("net.zenvimex.wspace.persons", batch);
                    } catch (SQLiteDatabaseLockedException e1) {
                        Log.i("SYNCSTAT", "DB locked persons");
                        syncResult.databaseError = true;
                    }
                    // Passing false for syncToNetwork tells the framework this local change should
                    // not request an upload sync, so notifying observers does not start another
                    // sync.
                    mContentResolver.notifyChange(PersonsContract.PersonCol.CONTENT_URI, null, false);
                    batch.clear();
                }
                if (l % 10 == 0 && bInsertValues.size() > 0) {
                    SystemClock.sleep(100);
                    // Copied into an array because bulkInsert takes ContentValues[].
                    ContentValues[] bInsertValuesItems = new ContentValues[bInsertValues.size()];
                    for (int tt = 0; tt < bInsertValues.size(); tt++) {
                        bInsertValuesItems[tt] = bInsertValues.get(tt);
                    }
                    try {
                        mContentResolver.bulkInsert(PersonsContract.PersonCol.CONTENT_URI, bInsertValuesItems);
                        mContentResolver.notifyChange(PersonsContract.PersonCol.CONTENT_URI, null, false);
                    } catch (SQLiteDatabaseLockedException e1) {
                        Log.i("SYNCSTAT", "DB locked persons");
                        syncResult.databaseError = true;
                    }catch(SQLiteException ex){
                        // Other SQLite errors are only logged; the chunk is still cleared below,
                        // so those rows are not retried in this sync.
                        Log.i("SYNCSTAT", "DB error: "+ex.getMessage());
                    }
                    bInsertValues.clear();
                }
            }

            // Writes the remainder left when the number of new persons is not a multiple of ten,
            // for example the last 5 of 25.
            if (bInsertValues.size() > 0) {
                ContentValues[] bInsertValuesItems = new ContentValues[bInsertValues.size()];
                for (int tt = 0; tt < bInsertValues.size(); tt++) {
                    bInsertValuesItems[tt] = bInsertValues.get(tt);
                }
                mContentResolver.bulkInsert(
                    PersonsContract.PersonCol.CONTENT_URI,
                    bInsertValuesItems
                );
                mContentResolver.notifyChange(PersonsContract.PersonCol.CONTENT_URI, null, false);
            }

            // Apply and flush

            if (batch.size() != 0) {
                // Reached only when there were updates or deletes but fewer than ten new persons,
                // since otherwise the first in-loop flush already applied and cleared batch.
                Log.i(TAG, "Merge solution ready. Applying batch update");
                try {
                    mContentResolver.applyBatch("net.zenvimex.wspace.persons", batch);
                    mContentResolver.notifyChange(PersonsContract.PersonCol.CONTENT_URI, null, false);
                } catch (SQLiteDatabaseLockedException e) {
                    Log.i("SYNCSTAT", "DB locked persons");
                    syncResult.databaseError = true;
                }
            }

        } catch (JSONException e) {
            // JSON errors are rethrown unchanged so onPerformSync records them as parse
            // exceptions.
            throw e;
        }
    }

    /**
     * Given a URL, sets up a connection and gets an input stream.
     *
     * @param url
     * @return
     * @throws IOException
     */
    private InputStream downloadUrl(URL url) throws IOException {
        // Only opens the connection; the caller owns the returned stream and must close it.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Connecting may wait up to 5 s and each read up to 30 s; exceeding either raises a
        // SocketTimeoutException, which onPerformSync counts as an I/O error.
        conn.setReadTimeout(NET_READ_TIMEOUT_MILLIS /* milliseconds */);
        conn.setConnectTimeout(NET_CONNECT_TIMEOUT_MILLIS /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        // For an HTTP error status getInputStream throws an IOException instead of returning the
        // response body.
        return conn.getInputStream();
    }

    // Constants
    // Content provider query cursor column indices.

    /**
     * Projection for querying the content provider.
     */
    private static final String[] PROJECTION = new String[]{
        "_ID",
        "firstname",
        "lastname",
        "contenten",
        "content",
        "events",
        "tags",
        "places",
        "image",
        "dateofbirth",
        "dateofdeath",
        "caption",
        "updateDate",
        "captionen"
    };

    // Column indexes. The index of a column in the Cursor is the same as its relative
    // position in the projection.

    /**
     * Column index for _ID.
     */
    public static final int COLUMN_ID = 0;
    /**
     * Column index for first name.
     */
    public static final int COLUMN_FIRSTNAME = 1;
    /**
     * Column index for last name.
     */
    public static final int COLUMN_LASTNAME = 2;
    /**
     * Column index for content en.
     */
    public static final int COLUMN_CONTENTEN = 3;
    /**
     * Column index for content.
     */
    public static final int COLUMN_CONTENT = 4;
    /**
     * Column index for events.
     */
    public static final int COLUMN_NAME_EVENTS = 5;
    /**
     * Column index for tags.
     */
    public static final int COLUMN_NAME_TAGS = 6;
    /**
     * Column index for places.
     */
    public static final int COLUMN_NAME_PLACES = 7;
    /**
     * Column index for image.
     */
    public static final int COLUMN_NAME_IMAGE = 8;
    /**
     * Column index for update date.
     */
    public static final int COLUMN_NAME_UPDATE = 12;

    private static final String PERSONS_LOADED = "PERSONS_LOADED";
}
