/*
 * Serves five content tables from one SQLite database opened through DatabaseHelper. Each
 * operation first maps the URI to a table with table(). That call rejects unknown table names and
 * paths of more than two segments by throwing IllegalArgumentException. For row URIs, where() and
 * whereArgs() then add an _ID filter and put the id first among the arguments. Queries register
 * their URI for change notifications, and inserts return the new row's URI.
 */
package net.zenvimex.wspace.helpers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

import net.zenvimex.wspace.events.EventsContract.EventCol;
import net.zenvimex.wspace.persons.PersonsContract.PersonCol;
import net.zenvimex.wspace.places.PlacesContract.PlaceCol;
import net.zenvimex.wspace.routes.RoutesContract.RouteCol;
import net.zenvimex.wspace.tags.TagsContract.TagCol;

/**
 * The one provider behind the events, persons, places, routes and tags authorities. A URI's first
 * path segment names the table; a second segment is the _ID of one row of it.
 */
public class DatabaseProvider extends ContentProvider {
    private DatabaseHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // A second segment marks a single row, e.g. /routes/7 gives an item type and /routes gives
        // a collection type.
        boolean item = uri.getPathSegments().size() > 1;
        // table() throws for any other name, so the default branch is reached only for the tags
        // table.
        switch (table(uri)) {
            case EventCol.TABLE_NAME:
                return item ? EventCol.CONTENT_ITEM_TYPE : EventCol.CONTENT_TYPE;
            case PersonCol.TABLE_NAME:
                return item ? PersonCol.CONTENT_ITEM_TYPE : PersonCol.CONTENT_TYPE;
            case PlaceCol.TABLE_NAME:
                return item ? PlaceCol.CONTENT_ITEM_TYPE : PlaceCol.CONTENT_TYPE;
            case RouteCol.TABLE_NAME:
                return item ? RouteCol.CONTENT_ITEM_TYPE : RouteCol.CONTENT_TYPE;
            default:
                return item ? TagCol.CONTENT_ITEM_TYPE : TagCol.CONTENT_TYPE;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Uses no GROUP BY or HAVING. The selection and its arguments are already narrowed to one
        // row when the URI carries an id.
        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(table(uri), projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Loaders reload when a sync reports a change under this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow raises an SQLException on a constraint failure, where plain insert would
        // return -1.
        long rowId = mDatabaseHelper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed. For a row URI this is 0 or 1, since _ID narrows the
        // match.
        return mDatabaseHelper.getWritableDatabase().update(table(uri), values,
                where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDatabaseHelper.getWritableDatabase().delete(table(uri),
                where(uri, selection), whereArgs(uri, selectionArgs));
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Accepts only /table and /table/id. Empty paths and deeper paths are rejected before the
        // name is checked.
        if (segments.size() < 1 || segments.size() > 2) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        // The URI's first segment is used as the table name, so each contract's path must equal
        // its TABLE_NAME.
        switch (segments.get(0)) {
            case EventCol.TABLE_NAME:
            case PersonCol.TABLE_NAME:
            case PlaceCol.TABLE_NAME:
            case RouteCol.TABLE_NAME:
            case TagCol.TABLE_NAME:
                return segments.get(0);
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    /**
     * A row URI narrows the selection to that row's _ID.
     */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        // The parentheses stop an OR inside the caller's selection from escaping the id filter.
        // For example, "title = ?" becomes "_ID = ? AND (title = ?)".
        return TextUtils.isEmpty(selection) ? "_ID = ?" : "_ID = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        // A null argument array counts as empty, so the result always has room for the id.
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        // The id goes first because where() puts its placeholder first. For example, /routes/7
        // with {"x"} gives {"7", "x"}.
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }
}
