package net.zenvimex.wspace.places;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract class for interacting with the places content provider.
 */
public class PlacesContract {

	/**
	 * Private so that the constants-only class cannot be instantiated from outside.
	 */
	private PlacesContract() {}
	
	/**
	 * Must match the authority the provider is registered under, or queries on these URIs will not
	 * resolve.
	 */
	public static final String CONTENT_AUTHORITY =
            "net.zenvimex.wspace.places";
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
	private static final String PATH_ENTRIES = "places";
	
	/**
	 * Through BaseColumns this also inherits _ID and _COUNT, which are separate from the
	 * COLUMN_NAME_ID defined below.
	 */
	public static class PlaceCol implements BaseColumns {
	
		/** MIME type for lists of entry. */
		  public static final String CONTENT_TYPE =
		         ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.basicsyncadapter.places";
		  /** MIME type for individual entries. */
		  public static final String CONTENT_ITEM_TYPE =
		         ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.basicsyncadapter.place";

		  /** Fully qualified URI for "places" resources. */
		  public static final Uri CONTENT_URI =
		         BASE_CONTENT_URI.buildUpon().appendPath(PATH_ENTRIES).build();
		  
		public static final String TABLE_NAME = "places";		  
		/**
		 * Used as the sort order of PlacesActivity's loader.
		 */
		public static final String COLUMN_NAME_ID = "_ID";
		public static final String COLUMN_NAME_TITLE = "title";
		public static final String COLUMN_NAME_TITLEEN = "titleen";		
		public static final String COLUMN_NAME_CAPTION = "caption";
		public static final String COLUMN_NAME_CAPTIONEN = "captionen";
		public static final String COLUMN_NAME_CONTENT = "content";
		public static final String COLUMN_NAME_CONTENTEN = "contenten";
		public static final String COLUMN_NAME_TAGS = "tags";
		public static final String COLUMN_NAME_EVENTS = "events";
		public static final String COLUMN_NAME_ROUTES = "routes";
		public static final String COLUMN_NAME_PERSONS = "persons";
		public static final String COLUMN_NAME_IMAGE = "image";
		/**
		 * Holds JSON text that PlacesListItem parses for its geo array.
		 */
		public static final String COLUMN_NAME_LATLANG = "latlang";
		public static final String COLUMN_NAME_UPDATE = "updateDate";
		/**
		 * Shown as the marker snippet in PlacesActivity.
		 */
		public static final String COLUMN_NAME_ADRESSLINE = "adressline";
	}
}
