/*
 * Downloads the tags feed, parses it with TagsParser and brings the local tags table in line with
 * it through the content resolver in one batch. onPerformSync opens the stream, passes it to
 * updateLocalFeedData and closes it. Failures are recorded in SyncResult by kind: network, parse
 * or database. Once the batch is applied, a change notification on the tags URI lets observers of
 * the tags table reload.
 */
package net.zenvimex.wspace.tags;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zenvimex.wspace.tags.TagsContract.TagCol;

import org.json.JSONException;

/**
 * Syncs the tags table with the tags feed. TagsService hands it to the sync framework, which calls
 * onPerformSync on a background thread.
 */
public class TagsSyncAdapter extends AbstractThreadedSyncAdapter {
    public static final String TAG = "TagsSyncAdapter";

    private static final String FEED_URL = "https://api.example/tags";
    /**
     * Time allowed to open the connection, in milliseconds.
     */
    private static final int NET_CONNECT_TIMEOUT_MILLIS = 5000;
    /**
     * Time allowed between reads of the response, in milliseconds.
     */
    private static final int NET_READ_TIMEOUT_MILLIS = 30000;

    private static final String[] PROJECTION = new String[]{
            TagCol.COLUMN_NAME_ID,
            TagCol.COLUMN_NAME_UPDATE
    };
    /**
     * Column indexes into PROJECTION, so they must follow its order.
     */
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_NAME_UPDATE = 1;

    /**
     * Writes go through the app's resolver, not the ContentProviderClient passed to onPerformSync.
     */
    private final ContentResolver mContentResolver;

    public TagsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContentResolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Log.i(TAG, "Beginning network synchronization");
        try {
            // Connection failures and HTTP error responses surface as IOException from
            // getInputStream.
            InputStream stream = downloadUrl(new URL(FEED_URL));
            try {
                updateLocalFeedData(stream, syncResult);
            } finally {
                // Closes the stream even when parsing or the batch throws.
                stream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error reading from network: " + e.toString());
            // A network failure is counted as an I/O error, which the sync framework treats as a
            // soft error it may retry.
            syncResult.stats.numIoExceptions++;
            return;
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing feed: " + e.toString());
            // A malformed feed is counted as a parse error, which the framework treats as a hard
            // error.
            syncResult.stats.numParseExceptions++;
            return;
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Error updating database: " + e.toString());
            // Any failure to apply the batch sets databaseError, and the method ends without a
            // success log.
            syncResult.databaseError = true;
            return;
        }
        // Reached only when download, parsing and the batch have all succeeded.
        Log.i(TAG, "Network synchronization complete");
    }

    /**
     * Merges the feed into the tags table by _ID: a row whose updateDate differs is updated, a row
     * no longer in the feed is deleted, and a feed entry with no row is inserted.
     */
    public void updateLocalFeedData(InputStream stream, SyncResult syncResult)
            throws IOException, JSONException, RemoteException, OperationApplicationException {
        // Reads the whole stream before any database work, so a parse error changes nothing
        // locally.
        List<Tag> entries = new TagsParser().parse(stream);
        Log.i(TAG, "Parsing complete. Found " + entries.size() + " entries");

        // Keyed by feed id. If the feed repeats an id, the later entry wins.
        HashMap<String, Tag> entryMap = new HashMap<String, Tag>();
        for (Tag e : entries) {
            entryMap.put(e.id, e);
        }

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // Only ids and update dates are read; full rows are not needed for the comparison.
        Cursor c = mContentResolver.query(TagCol.CONTENT_URI, PROJECTION, null, null, null);
        try {
            while (c.moveToNext()) {
                // numEntries counts local rows looked at, not feed entries.
                syncResult.stats.numEntries++;
                String id = c.getString(COLUMN_ID);
                Uri existingUri = TagCol.CONTENT_URI.buildUpon().appendPath(id).build();
                // Removing the match means that, after the loop, the map holds only feed entries
                // with no local row. With local {1, 2} and feed {2, 3}: 1 is deleted, 2 is
                // compared, and 3 is inserted.
                Tag match = entryMap.remove(id);
                if (match == null) {
                    batch.add(ContentProviderOperation.newDelete(existingUri).build());
                    syncResult.stats.numDeletes++;
                } else if (!match.updateDate.equals(c.getString(COLUMN_NAME_UPDATE))) {
                    batch.add(ContentProviderOperation.newUpdate(existingUri)
                            .withValue(TagCol.COLUMN_NAME_TITLE, match.title)
                            .withValue(TagCol.COLUMN_NAME_TITLEEN, match.titleen)
                            .withValue(TagCol.COLUMN_NAME_ICON, match.icon)
                            .withValue(TagCol.COLUMN_NAME_UPDATE, match.updateDate)
                            .build());
                    syncResult.stats.numUpdates++;
                }
            }
        } finally {
            c.close();
        }

        // Whatever is still in the map has no local row and becomes an insert that keeps the
        // feed's id.
        for (Tag e : entryMap.values()) {
            batch.add(ContentProviderOperation.newInsert(TagCol.CONTENT_URI)
                    .withValue(TagCol.COLUMN_NAME_ID, e.id)
                    .withValue(TagCol.COLUMN_NAME_TITLE, e.title)
                    .withValue(TagCol.COLUMN_NAME_TITLEEN, e.titleen)
                    .withValue(TagCol.COLUMN_NAME_ICON, e.icon)
                    .withValue(TagCol.COLUMN_NAME_UPDATE, e.updateDate)
                    .build());
            syncResult.stats.numInserts++;
        }

        // The operations go to the tags authority in the order they were queued: deletes and
        // updates first, then inserts.
        mContentResolver.applyBatch(TagsContract.CONTENT_AUTHORITY, batch);
        // Passing false for syncToNetwork means this notification does not request another sync.
        mContentResolver.notifyChange(TagCol.CONTENT_URI, null, false);
    }

    private InputStream downloadUrl(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Caps each wait for response data at 30 seconds.
        conn.setReadTimeout(NET_READ_TIMEOUT_MILLIS);
        conn.setConnectTimeout(NET_CONNECT_TIMEOUT_MILLIS);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // getInputStream would also connect, but an explicit connect makes a connection failure
        // show up here as an IOException.
        conn.connect();
        return conn.getInputStream();
    }
}
