package net.zenvimex.wspace.persons;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names shared by the persons content provider and its clients: authority, URIs, table, columns
 * and MIME types.
 */
public class PersonsContract {

    /**
     * Content URIs built from this resolve only if a provider is registered under this exact
     * authority.
     */
    public static final String CONTENT_AUTHORITY = "net.zenvimex.wspace.persons";
    private static final String PATH_ENTRIES = "persons";
    // Base CONTENT_URI of the content provider. Top level of Content provider tree.
    // Sub level paths are defined in PersonCol inner class.
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    // Constructor should be private to prevent from accidental instantiation of this class.
    private PersonsContract() {}

    public static class PersonCol implements BaseColumns {
        /** Name of database table for entries */
        public static final String TABLE_NAME = "persons";
        // Column names
        public static final String COLUMN_NAME_ID = "_ID";
        public static final String COLUMN_NAME_FIRSTNAME = "firstname";
        public static final String COLUMN_NAME_LASTNAME = "lastname";
        public static final String COLUMN_NAME_DATEOFBIRTH = "dateofbirth";
        public static final String COLUMN_NAME_DATEOFDEATH = "dateofdeath";
        public static final String COLUMN_NAME_CAPTIONEN = "captionen";
        public static final String COLUMN_NAME_CAPTION = "caption";
        public static final String COLUMN_NAME_CONTENTEN = "contenten";
        public static final String COLUMN_NAME_CONTENT = "content";
        public static final String COLUMN_NAME_TAGS = "tags";
        public static final String COLUMN_NAME_EVENTS = "events";
        public static final String COLUMN_NAME_PLACES = "places";
        public static final String COLUMN_NAME_UPDATE = "updateDate";
        // Image stored as json string representing its local path and web path
        public static final String COLUMN_NAME_IMAGE = "image";


        /** BASE_CONTENT_URI with the persons path appended */
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_ENTRIES).build();

        /** The MIME type of the {@link #CONTENT_URI} for a list of persons.*/
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.basicsyncadapter.persons";

        /** The MIME type of the {@link #CONTENT_URI} for a single Person. */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.basicsyncadapter.person";

    }
}
