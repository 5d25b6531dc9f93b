/*
 * Synchronizes the local routes table with a remote JSON feed. onPerformSync downloads the feed
 * over HTTP, and updateLocalFeedData parses it with RoutesParser, compares it by id and updateDate
 * with the rows in the routes content provider, and applies inserts, updates and deletes in one
 * batch. Failures are recorded in the SyncResult instead of being thrown, so the sync framework
 * sees them.
 */
package net.zenvimex.wspace.routes;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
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

public class RoutesSyncAdapter extends AbstractThreadedSyncAdapter {

    public static final String TAG = "RoutesSyncAdapter";

    private static final String FEED_URL = "https://api.example/routes";
    /**
     * Timeouts in milliseconds: 5 s to connect and 30 s to read.
     */
    private static final int NET_CONNECT_TIMEOUT_MILLIS = 5000;
    private static final int NET_READ_TIMEOUT_MILLIS = 30000;

    /**
     * Indexes into PROJECTION below and must follow its order; for example, index 13 is
     * updateDate.
     */
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_TITLE= 1;
    public static final int COLUMN_TITLEEN= 2;
    public static final int COLUMN_CONTENTEN = 3;
    public static final int COLUMN_CONTENT= 4;
    public static final int COLUMN_NAME_DURATION = 5;
    public static final int COLUMN_NAME_NEWLOCATION = 6;
    public static final int COLUMN_NAME_TAGS = 7;
    public static final int COLUMN_NAME_PLACES = 8;
    public static final int COLUMN_NAME_IMAGE = 9;
    public static final int COLUMN_NAME_UPDATE = 13;

    /**
     * Its order defines the indexes used with localCursor; the merge reads only _ID and
     * updateDate.
     */
    private static final String[] PROJECTION = new String[]
    {
        "_ID",
        "title",
        "titleen",
        "contenten",
        "content",
        "duration",
        "newlocation",
        "tags",
        "places",
        "image",
        "icon",
        "colorfield",
        "caption",
        "updateDate",
        "captionen",
    };

    private final ContentResolver mContentResolver;


    /**
     * Both constructors keep the ContentResolver used to apply the batch; the second also lets the
     * framework run syncs for several accounts in parallel.
     */
    public RoutesSyncAdapter(Context context, boolean autoInitialize)
    {
        super(context, autoInitialize);
        mContentResolver = context.getContentResolver();
    }

    public RoutesSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs)
    {
        super(context, autoInitialize, allowParallelSyncs);
        mContentResolver = context.getContentResolver();

    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
      ContentProviderClient provider, SyncResult syncResult)
    {
        Log.i(TAG, "Beginning network synchronization");
        // The stream is closed in the finally block even when parsing or the database write
        // throws.
        try
        {
            final URL location = new URL(FEED_URL);
            InputStream stream = null;
            try
            {
                Log.i(TAG, "Streaming data from network: " + location);
                stream = downloadUrl(location);
                updateLocalFeedData(stream, syncResult);
            } finally
            {
                if (stream != null)
                {
                    stream.close();
                }
            }

        } catch (MalformedURLException e)
        {
            // MalformedURLException extends IOException, so this catch must stay ahead of the
            // IOException one; a bad feed URL is counted as a parse error.
            Log.wtf(TAG, "Feed URL is malformed", e);
            syncResult.stats.numParseExceptions++;
            return;
        } catch (IOException e)
        {
            Log.e(TAG, "Error reading from network: " + e.toString());
            syncResult.stats.numIoExceptions++;
            return;
        } catch (JSONException e)
        {
            Log.e(TAG, "Error parsing feed: " + e.toString());
            syncResult.stats.numParseExceptions++;
            return;
        } catch (ParseException e)
        {
            Log.e(TAG, "Error parsing feed: " + e.toString());
            syncResult.stats.numParseExceptions++;
            return;
        } catch (RemoteException e)
        {
            // Provider failures mark a database error instead of adding to an exception count.
            Log.e(TAG, "Error updating database: " + e.toString());
            syncResult.databaseError = true;
            return;
        } catch (OperationApplicationException e)
        {
            Log.e(TAG, "Error updating database: " + e.toString());
            syncResult.databaseError = true;
            return;
        }
        Log.i(TAG, "Network synchronization complete");
    }

    public void updateLocalFeedData(final InputStream stream, final SyncResult syncResult)
      throws IOException, JSONException, RemoteException,
      OperationApplicationException, ParseException
    {
        final RoutesParser RoutesParser = new RoutesParser();
        final ContentResolver contentResolver = getContext().getContentResolver();

        Log.i(TAG, "Parsing json");
        List<Route> entries = null;
        try
        {
            entries = RoutesParser.parse(stream);

            Log.i(TAG, "Parsing complete. Found " + entries.size() + " entries");

            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

            // Keyed by route id, so if the feed repeats an id the later entry replaces the earlier
            // one. Entries are removed as local rows match them, and whatever is left afterwards
            // is inserted.
            HashMap<String, Route> entryMap = new HashMap<String, Route>();
            for (Route e : entries)
            {
                entryMap.put(e.id, e);
            }
            Log.i(TAG, "Fetching local entries for merge");
            Uri uri = RoutesContract.RouteCol.CONTENT_URI;
            Cursor localCursor = null;
            try
            {
                // A locked database leaves localCursor null, which is reported as a database error
                // below.
                localCursor = contentResolver.query(uri, PROJECTION, null, null, null);
            } catch (SQLiteDatabaseLockedException e)
            {
                Log.i("SYNCSTAT", "DB locked");
            }

            assert localCursor != null;
            if (localCursor == null)
            {
                syncResult.databaseError = true;
                return;
            }
            Log.i(TAG, "Found " + localCursor.getCount() + " local entries. Computing merge solution...");

            // Worked example: feed ids {1, 2}, local ids {2, 3}. Row 2 is matched and updated only
            // if its updateDate string differs; row 3 has no match and is deleted; id 1 remains in
            // the map and is inserted.
            while (localCursor.moveToNext())
            {
                syncResult.stats.numEntries++;

                String id = localCursor.getString(COLUMN_ID);
                String updateDate = localCursor.getString(COLUMN_NAME_UPDATE);

                Route match = entryMap.get(id);
                if (match != null)
                {
                    entryMap.remove(id);

                    Uri existingUri = RoutesContract.RouteCol.CONTENT_URI.buildUpon().
                      appendPath(id).build();

                    Log.i(TAG, "match.updateDate: " + match.updateDate);
                    Log.i(TAG, "updateDate: " + updateDate);

                    // A plain string comparison on updateDate, so any textual difference,
                    // including a null local value, schedules an update that rewrites every
                    // column.
                    if (!match.updateDate.equals(updateDate))
                    {
                        Log.i(TAG, "Scheduling update: " + existingUri);
                        batch.add(ContentProviderOperation.newUpdate(existingUri)
                          .withValue("title", match.title)
                          .withValue("titleen", match.titleen)
                          .withValue("content", match.content)
                          .withValue("contenten", match.contenten)
                          .withValue("duration", match.duration)
                          .withValue("newlocation", match.newlocation)
                          .withValue("tags", match.tags)
                          .withValue("places", match.places)
                          .withValue("updateDate", match.updateDate)
                          .withValue("image", match.image)
                          .withValue("icon", match.icon)
                          .withValue("colorfield", match.colorfield)
                          .withValue("caption", match.caption)
                          .withValue("captionen", match.captionen)
                          .build());
                        syncResult.stats.numUpdates++;
                    } else
                    {
                        Log.i(TAG, "No action: " + existingUri);
                    }
                } else
                {
                    // Delete
                    Uri deleteUri = RoutesContract.RouteCol.CONTENT_URI.buildUpon()
                      .appendPath(id).build();
                    Log.i(TAG, "Scheduling delete: " + deleteUri);
                    batch.add(ContentProviderOperation.newDelete(deleteUri).build());
                    syncResult.stats.numDeletes++;
                }
            }
            // Closed before the batch is applied; the inserts below read only entryMap.
            localCursor.close();

            // Find inserts
            for (Route e : entryMap.values())
            {
                Log.i(TAG, "Scheduling insert: entry_id=" + e.id);
                // Inserts set _ID to the feed id, so later syncs can match the row by id.
                batch.add(ContentProviderOperation.newInsert(RoutesContract.RouteCol.CONTENT_URI)
                  .withValue("_ID", e.id)
                  .withValue("title", e.title)
                  .withValue("titleen", e.titleen)
                  .withValue("content", e.content)
                  .withValue("contenten", e.contenten)
                  .withValue("duration",e.duration )
                  .withValue("newlocation",e.newlocation )
                  .withValue("tags",e.tags )
                  .withValue("places",e.places )
                  .withValue("updateDate",e.updateDate )
                  .withValue("image",e.image )
                  .withValue("icon",e.icon )
                  .withValue("colorfield",e.colorfield )
                  .withValue("caption",e.caption )
                  .withValue("captionen",e.captionen )
                  .build());
                syncResult.stats.numInserts++;
            }

            Log.i(TAG, "Merge solution ready. Applying batch update");
            try
            {
                // applyBatch sends every operation to the provider registered under this authority
                // string, so it must be the one that owns CONTENT_URI.
                mContentResolver.applyBatch("net.zenvimex.wspace.routes", batch);
                // Tells observers of the routes URI, such as the list's CursorLoader, to requery;
                // syncToNetwork false keeps this change from requesting another sync.
                mContentResolver.notifyChange(
                  RoutesContract.RouteCol.CONTENT_URI, // URI where data was modified
                  null,                           // No local observer
                  false);                         // IMPORTANT: Do not sync to network
            } catch (SQLiteDatabaseLockedException e)
            {
                Log.i("SYNCSTAT", "DB locked");
                syncResult.databaseError = true;
            }

        } catch (JSONException e)
        {
            // Rethrown unchanged; onPerformSync counts it as a parse exception.
            throw e;
        }

    }
    private InputStream downloadUrl(final URL url) throws IOException
    {
        // The caller owns and closes the returned stream. getInputStream throws IOException for an
        // HTTP error status, which onPerformSync counts as an I/O error.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(NET_READ_TIMEOUT_MILLIS);
        conn.setConnectTimeout(NET_CONNECT_TIMEOUT_MILLIS);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        return conn.getInputStream();
    }

}
