package net.zenvimex.wspace.events;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.zenvimex.wspace.events.EventsContract.EventCol;

import org.json.JSONException;

/**
 * Define a sync adapter for the app.
 * <p/>
 * <p>This class is instantiated in {@link EventsService}, which also binds EventsSyncAdapter to the system.
 * EventSyncAdapter should only be initialized in EventsService, never anywhere else.
 * <p/>
 * <p>The system calls onPerformSync() via an RPC call through the IBinder object supplied by
 * EventsService.
 */
public class EventsSyncAdapter extends AbstractThreadedSyncAdapter {
    public static final String TAG = "EventsSyncAdapter";

    /**
     * URL to fetch content from during a sync.
     */
    private static final String FEED_URL = "https://wspaceapi.example/events";

    /**
     * Network connection timeout, in milliseconds.
     */
    private static final int NET_CONNECT_TIMEOUT_MILLIS = 5000;  // 5 seconds

    /**
     * Network read timeout, in milliseconds.
     */
    private static final int NET_READ_TIMEOUT_MILLIS = 30000;  // 30 seconds

    // Constants representing column positions from PROJECTION.
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_TITLE = 1;
    public static final int COLUMN_TITLEEN = 2;
    public static final int COLUMN_CONTENTEN = 4;
    public static final int COLUMN_CONTENT = 3;
    public static final int COLUMN_NAME_CERTAINDATE = 5;
    public static final int COLUMN_NAME_PERSONS = 6;
    public static final int COLUMN_NAME_TAGS = 7;
    public static final int COLUMN_NAME_PLACES = 8;
    public static final int COLUMN_NAME_UPDATE = 11;
    public static final int COLUMN_NAME_IMAGE = 9;

    /**
     * Projection array of interesting columns from the local table.
     */
    private static final String[] PROJECTION = new String[]{
            EventsContract.EventCol.COLUMN_NAME_ID,
            EventsContract.EventCol.COLUMN_NAME_TITLE,
            EventsContract.EventCol.COLUMN_NAME_TITLEEN,
            EventsContract.EventCol.COLUMN_NAME_CONTENTEN,
            EventsContract.EventCol.COLUMN_NAME_CONTENT,
            EventsContract.EventCol.COLUMN_NAME_CERTAINDATE,
            EventsContract.EventCol.COLUMN_NAME_PERSONS,
            EventsContract.EventCol.COLUMN_NAME_TAGS,
            EventsContract.EventCol.COLUMN_NAME_PLACES,
            EventsContract.EventCol.COLUMN_NAME_IMAGE,
            EventsContract.EventCol.COLUMN_NAME_STRINGDATE,
            EventsContract.EventCol.COLUMN_NAME_UPDATE,
    };

    /**
     * Content resolver, for performing database operations.
     */
    private final ContentResolver mContentResolver;

    /**
     * Constructor. Obtains handle to content resolver for later use.
     */
    public EventsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        mContentResolver = context.getContentResolver();
    }

    /**
     * Constructor. Obtains handle to content resolver for later use.
     */
    public EventsSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);

        mContentResolver = context.getContentResolver();
    }

    /**
     * Called by the Android system in response to a request to run the sync adapter. The work
     * required to read data from the network, parse it, and store it in the content provider is
     * done here. Extending AbstractThreadedSyncAdapter ensures that all methods within SyncAdapter
     * run on a background thread. For this reason, blocking I/O and other long-running tasks can be
     * run <em>in situ</em>, and you don't have to set up a separate thread for them.
     * .
     * <p/>
     * <p>This is where we actually perform any work required to perform a sync.
     * {@link AbstractThreadedSyncAdapter} guarantees that this will be called on a non-UI thread,
     * so it is safe to peform blocking I/O here.
     * <p/>
     * <p>The syncResult argument allows you to pass information back to the method that triggered
     * the sync.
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
                stream = downloadUrl(location);
                updateLocalFeedData(stream, syncResult);
                // Makes sure that the InputStream is closed after the app is
                // finished using it.
            } finally {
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
     * Read Json from an input stream, storing it into the content provider.
     * <p/>
     * <p>This is where incoming data is persisted, committing the results of a sync. In order to
     * minimize (expensive) disk operations, we compare incoming data with what's already in our
     * database, and compute a merge. Only changes (insert/update/delete) will result in a database
     * write.
     * <p/>
     * <p>Updates and deletes are applied as batch operations, inserts as bulk inserts, both in
     * chunks.
     * <p/>
     * <p>Merge strategy:
     * 1. Get cursor to all items in feed<br/>
     * 2. For each item, check if it's in the incoming data.<br/>
     * a. YES: Remove from "incoming" list. Check if data has mutated, if so, perform
     * database UPDATE.<br/>
     * b. NO: Schedule DELETE from database.<br/>
     * (At this point, incoming database only contains missing items.)<br/>
     * 3. For any items remaining in incoming list, ADD to database.
     */
    public void updateLocalFeedData(final InputStream stream, final SyncResult syncResult)
            throws IOException, JSONException,
            RemoteException, OperationApplicationException, ParseException {
        final EventsParser eventParser = new EventsParser();
        final ContentResolver contentResolver = getContext().getContentResolver();

        Log.i(TAG, "Parsing json");
        try {

            final List<Event> entries = eventParser.parse(stream);

            Log.i(TAG, "Parsing complete. Found " + entries.size() + " events");

            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

            // Build hash table of incoming entries
            HashMap<String, Event> entryMap = new HashMap<String, Event>();
            for (Event e : entries)
            {
                entryMap.put(e.id, e);
            }

            // Get list of all items
            Log.i(TAG, "Fetching local entries for merge");
            Uri uri = EventsContract.EventCol.CONTENT_URI; // Get all entries

            Cursor c = null;
            try {
                c = contentResolver.query(uri, PROJECTION, null, null, null);
            } catch (SQLiteDatabaseLockedException e) {
                Log.i("SYNCSTAT", "DB locked events");
            }

            assert c != null;
            if (c == null) {
                syncResult.databaseError = true;
                return;
            }
            Log.i(TAG, "Found " + c.getCount() + " local entries. Computing merge solution...");

            // Find stale data
            String id;
            String updateDate;

            while (c.moveToNext()) {
                syncResult.stats.numEntries++;
                id = c.getString(COLUMN_ID);
                updateDate = c.getString(COLUMN_NAME_UPDATE);
                Event match = entryMap.get(id);


                if (match != null) {
                    entryMap.remove(id);
                    Uri existingUri = EventsContract.EventCol.CONTENT_URI.buildUpon()
                            .appendPath(id).build();
                    if (!(match.updateDate.equals(updateDate))) {
                        Log.i(TAG, "Scheduling update: " + existingUri);
                        batch.add(ContentProviderOperation.newUpdate(existingUri)
                                .withValue(EventsContract.EventCol.COLUMN_NAME_TITLE, match.title)

                                .withValue(EventsContract.EventCol.COLUMN_NAME_TITLEEN, match.titleen)
                                .withValue(EventsContract.EventCol.COLUMN_NAME_CONTENT, match.content)
                                .withValue(EventsContract.EventCol.COLUMN_NAME_CONTENTEN, match.contenten)
                                .withValue(EventsContract.EventCol.COLUMN_NAME_CERTAINDATE, _extractDate(match.certainDate))
                                .withValue(EventsContract.EventCol.COLUMN_NAME_PERSONS, match.persons)
                                .withValue(EventsContract.EventCol.COLUMN_NAME_TAGS, match.tags)
                                .withValue(EventsContract.EventCol.COLUMN_NAME_PLACES, match.places)
                                .withValue(EventsContract.EventCol.COLUMN_NAME_UPDATE, match.updateDate)
                                .withValue(EventsContract.EventCol.COLUMN_NAME_IMAGE, match.image)
                                .withValue(EventsContract.EventCol.COLUMN_NAME_STRINGDATE, match.stringdate)
                                .build());
                        syncResult.stats.numUpdates++;
                    } else {
                        Log.i(TAG, "No action: " + existingUri);
                    }
                } else {
                    // Матч = нул, Удаляем
                    Uri deleteUri = EventsContract.EventCol.CONTENT_URI.buildUpon()
                            .appendPath(id).build();
                    Log.i(TAG, "Scheduling delete: " + deleteUri);
                    batch.add(ContentProviderOperation.newDelete(deleteUri).build()
                    );
                    syncResult.stats.numDeletes++;
                }
            }

            c.close();


            // Add new items
            int i = 0;

            ArrayList<ContentValues> bInsertValues = new ArrayList<ContentValues>();

            for (Event e : entryMap.values()) {
                Log.i(TAG, "Scheduling insert: entry_id=" + e.id);

                ContentValues initialValues = new ContentValues();
                initialValues.put(EventCol.COLUMN_NAME_ID, e.id);
                initialValues.put(EventCol.COLUMN_NAME_TITLE, e.title);
                initialValues.put(EventCol.COLUMN_NAME_TITLEEN, e.titleen);
                initialValues.put(EventCol.COLUMN_NAME_CONTENT, e.content);
                initialValues.put(EventCol.COLUMN_NAME_CONTENTEN, e.contenten);
                initialValues.put(EventCol.COLUMN_NAME_CERTAINDATE, _extractDate(e.certainDate));
                initialValues.put(EventCol.COLUMN_NAME_PERSONS, e.persons);
                initialValues.put(EventCol.COLUMN_NAME_TAGS, e.tags);
                initialValues.put(EventCol.COLUMN_NAME_PLACES, e.places);
                initialValues.put(EventCol.COLUMN_NAME_UPDATE, e.updateDate);
                initialValues.put(EventCol.COLUMN_NAME_IMAGE, e.image);
                initialValues.put(EventCol.COLUMN_NAME_STRINGDATE, e.stringdate);

                bInsertValues.add(initialValues);

                syncResult.stats.numInserts++;

                if (i % 10 == 0 && batch.size() > 0) {
                    SystemClock.sleep(100);
                    try {
                        mContentResolver.applyBatch(EventsContract.CONTENT_AUTHORITY, batch);
                        mContentResolver.notifyChange(
                                EventsContract.EventCol.CONTENT_URI,
                                null,
                                false);
                    } catch (SQLiteDatabaseLockedException e1) {
                        Log.i("SYNCSTAT", "DB locked persons");
                        syncResult.databaseError = true;
                    }

                    batch.clear();
                }


                if (i % 10 == 0 && bInsertValues.size() > 0) {
                    SystemClock.sleep(100);

                    ContentValues[] bInsertValuesItems = new ContentValues[bInsertValues.size()];

                    for (int j = 0; j < bInsertValues.size(); j++) {
                        bInsertValuesItems[j] = bInsertValues.get(j);
                    }

                    try {
                        mContentResolver.bulkInsert(EventsContract.EventCol.CONTENT_URI, bInsertValuesItems);
                        mContentResolver.notifyChange(
                                EventsContract.EventCol.CONTENT_URI,
                                null,
                                false);
                    } catch (SQLiteDatabaseLockedException e1) {
                        Log.i("SYNCSTAT", "DB locked persons");
                        syncResult.databaseError = true;
                    } catch (SQLiteException ex) {
                        Log.i("SYNCSTAT", "DB error: " + ex.getMessage());
                    }

                    bInsertValues.clear();
                }

                i++;
            }


            if (bInsertValues.size() > 0) {
                ContentValues[] bInsertValuesItems = new ContentValues[bInsertValues.size()];

                for (int j = 0; j < bInsertValues.size(); j++) {
                    bInsertValuesItems[j] = bInsertValues.get(j);
                }

                mContentResolver.bulkInsert(EventsContract.EventCol.CONTENT_URI, bInsertValuesItems);

                mContentResolver.notifyChange(
                        EventsContract.EventCol.CONTENT_URI,
                        null,
                        false);
            }


            // Если есть что применить
            if (batch.size() != 0) {
                Log.i(TAG, "Merge solution ready. Applying batch update");
                try {
                    mContentResolver.applyBatch(EventsContract.CONTENT_AUTHORITY, batch);
                    mContentResolver.notifyChange(
                            EventsContract.EventCol.CONTENT_URI,
                            null,
                            false);
                } catch (SQLiteDatabaseLockedException e1) {
                    Log.i("SYNCSTAT", "DB locked events");
                    syncResult.databaseError = true;
                }
            }
        } catch (JSONException e) {
            // Malformed feed data goes to onPerformSync, which counts it as a parse error
            throw e;
        }

    }


    private String _extractDate(
            String date
    ) {
        String strDate;

        if (date == null) {
            strDate = "";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

            try {
                Date aDate = sdf.parse(date);
                aDate.setTime(aDate.getTime() + 2 * 60 * 60 * 1000);
                SimpleDateFormat sdfOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                strDate = sdfOut.format(aDate);
            } catch (ParseException e) {
                strDate = null;
            }
        }

        return strDate;

    }


    /**
     * Given a URL, sets up a connection and gets an input stream.
     */
    private InputStream downloadUrl(final URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(NET_READ_TIMEOUT_MILLIS /*milliseconds*/);
        conn.setConnectTimeout(NET_CONNECT_TIMEOUT_MILLIS /*milliseconds*/);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        return conn.getInputStream();
    }


}
