/*
 * Defines the content URI, MIME types, table name and column names for tags, which the tag screens
 * use to query them through a content provider. The tag list queries CONTENT_URI directly, and the
 * detail screen appends a tag id to it.
 */
package net.zenvimex.wspace.tags;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class TagsContract {

    // The authority for the contract
    public static final String CONTENT_AUTHORITY = "net.zenvimex.wspace.tags";

    // The Uri which points to the auth
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    private TagsContract() {

    }

    private static final String PATH_ENTRIES = "tags";

    public static class TagCol implements BaseColumns {

        // The Uri for the Tags
        public static final Uri CONTENT_URI = TagsContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH_ENTRIES).build();
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.basicsyncadapter.tags";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.basicsyncadapter.tags";

        public static final String TABLE_NAME = PATH_ENTRIES;
        public static final String COLUMN_NAME_ID = "_ID";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_TITLEEN = "titleen";
        public static final String COLUMN_NAME_ICON = "icon";

        public static final String COLUMN_NAME_UPDATE = "updateDate";
    }
}
