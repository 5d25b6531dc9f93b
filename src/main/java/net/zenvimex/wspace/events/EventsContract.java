package net.zenvimex.wspace.events;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Field and table name constants for events.
 */
public class EventsContract {
    /*
     * To prevent someone from accidentally instantiating the contract class,
     * give it an empty constructor.
     */
    private EventsContract() {}

    /**
     * The authority for the events content provider
     */
    public static final String CONTENT_AUTHORITY
            = "net.zenvimex.wspace.events";

    /**
     * Path segment for event entries
     */
    private static final String PATH_ENTRIES = "events";

    /**
     * A content:// style uri to the authority for the events content provider
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static class EventCol implements BaseColumns {

        /**
         * Table name where records are stored
         */
        public static final String TABLE_NAME = "events";
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_ENTRIES).build();

        /**
         * MIME type for lists of entries.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.basicsyncadapter.events";
        /**
         * MIME type for individual entries.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.basicsyncadapter.events";

        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_TITLEEN = "titleen";
        public static final String COLUMN_NAME_CONTENT = "content";
        public static final String COLUMN_NAME_CONTENTEN = "contenten";
        public static final String COLUMN_NAME_CERTAINDATE = "certainDate";
        public static final String COLUMN_NAME_PERSONS = "persons";
        public static final String COLUMN_NAME_TAGS = "tags";
        public static final String COLUMN_NAME_PLACES = "places";
        public static final String COLUMN_NAME_UPDATE = "updateDate";
        public static final String COLUMN_NAME_IMAGE = "image";
        public static final String COLUMN_NAME_STRINGDATE = "stringdate";


        public static final String COLUMN_NAME_ID = "_ID";
    }
}
