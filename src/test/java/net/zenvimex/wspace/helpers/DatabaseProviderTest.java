/*
 * Checks the content provider through ContentResolver rather than by direct SQL. A row URI, made
 * by appending an id to a contract's table URI, limits query, update and delete to that one row.
 * getType answers with the types declared in each contract, and a path the provider does not know
 * is refused with IllegalArgumentException.
 */
package net.zenvimex.wspace.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import net.zenvimex.wspace.AppTest;
import net.zenvimex.wspace.places.PlacesContract.PlaceCol;
import net.zenvimex.wspace.tags.TagsContract.TagCol;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatabaseProviderTest extends AppTest {

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Writes one tag through the resolver, so the provider handles the insert. The id given here
     * is the segment that row URIs append.
     */
    private static void insertTag(String id, String title) {
        ContentValues values = new ContentValues();
        values.put(TagCol.COLUMN_NAME_ID, id);
        values.put(TagCol.COLUMN_NAME_TITLE, title);
        resolver().insert(TagCol.CONTENT_URI, values);
    }

    @Test
    public void aRowUriReachesOnlyThatRow() {
        insertTag("a", "A");
        insertTag("b", "B");
        // The row URI for the tag whose id is "b".
        Uri b = TagCol.CONTENT_URI.buildUpon().appendPath("b").build();

        Cursor one = resolver().query(b, new String[]{"title"}, null, null, null);
        assertEquals(1, one.getCount());
        one.moveToFirst();
        assertEquals("B", one.getString(0));
        one.close();
        // The row URI plus a selection that matches only "A" gives zero rows. So the id
        // restriction is ANDed with the caller's selection: if it were replaced the result would
        // be 1, and with OR it would be 2.
        assertEquals(0, resolver().query(b, null, "title = ?", new String[]{"A"}, null).getCount());

        ContentValues title = new ContentValues();
        title.put(TagCol.COLUMN_NAME_TITLE, "B2");
        // Update and delete each report exactly one row. Afterwards only tag "a" is left, so the
        // whole table counts 1.
        assertEquals(1, resolver().update(b, title, null, null));
        assertEquals(1, resolver().delete(b, null, null));
        assertEquals(1, resolver().query(TagCol.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void typesFollowTheContractsAndUnknownTablesAreRefused() {
        assertEquals(PlaceCol.CONTENT_TYPE, resolver().getType(PlaceCol.CONTENT_URI));
        // Any trailing segment, here "x", gives the item type; the row does not have to exist.
        assertEquals(PlaceCol.CONTENT_ITEM_TYPE, resolver().getType(PlaceCol.CONTENT_URI.buildUpon().appendPath("x").build()));
        try {
            // The "accounts" path under the places authority matches no table, so query must throw
            // before fail() is reached.
            resolver().query(Uri.parse("content://net.zenvimex.wspace.places/accounts"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
