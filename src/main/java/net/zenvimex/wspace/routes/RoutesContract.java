/*
 * Holds the constants that DatabaseProvider and the route screens share: the authority, the routes
 * collection URI, the MIME types and the column names. It only holds constants and cannot be
 * instantiated.
 */
package net.zenvimex.wspace.routes;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provider contract for routes: authority, URIs, MIME types and column names.
 */
public class RoutesContract {

    private RoutesContract() {
    }

    public static final String CONTENT_AUTHORITY = "net.zenvimex.wspace.routes";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    private static final String PATH_ENTRIES = "routes";

    public static class RouteCol implements BaseColumns {
        /**
         * Must equal the URI path segment, because DatabaseProvider uses that segment as the table
         * name.
         */
        public static final String TABLE_NAME = "routes";
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_ENTRIES).build();

        /**
         * Returned by DatabaseProvider.getType for the collection URI, giving
         * vnd.android.cursor.dir/vnd.basicsyncadapter.routes.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.basicsyncadapter.routes";
        /**
         * Returned for a URI that ends in a row id, giving
         * vnd.android.cursor.item/vnd.basicsyncadapter.route.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.basicsyncadapter.route";

        public static final String COLUMN_NAME_ID = "_ID";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_TITLEEN = "titleen";
        public static final String COLUMN_NAME_CONTENT = "content";
        public static final String COLUMN_NAME_CONTENTEN = "contenten";
        public static final String COLUMN_NAME_DURATION = "duration";
        /**
         * JSON object with "geo" [lng, lat], "zoom" and "pathlinefield", a JSON array of [lng, lat]
         * pairs.
         */
        public static final String COLUMN_NAME_NEWLOCATION = "newlocation";
        public static final String COLUMN_NAME_TAGS = "tags";
        public static final String COLUMN_NAME_PLACES = "places";
        public static final String COLUMN_NAME_IMAGE = "image";
        public static final String COLUMN_NAME_ICON = "icon";
        /**
         * RoutesActivity passes this value to Color.parseColor to colour the drawn path.
         */
        public static final String COLUMN_NAME_COLORFIELD = "colorfield";
        public static final String COLUMN_NAME_CAPTION = "caption";
        public static final String COLUMN_NAME_CAPTIONEN = "captionen";
        public static final String COLUMN_NAME_UPDATE = "updateDate";
    }
}
