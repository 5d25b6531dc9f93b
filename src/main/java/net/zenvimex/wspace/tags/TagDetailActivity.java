/*
 * Shows one tag: its title in the toolbar and a list of every person, place, event and route whose
 * tags column contains its id. onCreate reads the id from the intent into the static _ID and
 * starts a loader whose URI ends in that id. It also runs a raw SQL UNION query directly, and that
 * cursor feeds a SimpleCursorAdapter. A custom view binder picks the title column by app language
 * and chooses an icon for each row type. The click handler reads the type and id columns of the
 * tapped row and opens the matching detail screen.
 */
package net.zenvimex.wspace.tags;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import net.zenvimex.wspace.AboutActivity;
import net.zenvimex.wspace.FaqActivity;
import net.zenvimex.wspace.FundationActivity;
import net.zenvimex.wspace.R;
import net.zenvimex.wspace.SettingsActivity;
import net.zenvimex.wspace.events.EventDetailActivity;
import net.zenvimex.wspace.helpers.DatabaseHelper;
import net.zenvimex.wspace.helpers.DownloadImageTask;
import net.zenvimex.wspace.helpers.MenuHelper;
import net.zenvimex.wspace.helpers.Utils;
import net.zenvimex.wspace.persons.PersonDetailActivity;
import net.zenvimex.wspace.places.PlaceDetailActivity;
import net.zenvimex.wspace.routes.RoutesActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class TagDetailActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Intent extra key under which callers, such as the tag list fragment, pass the tag id.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * Assigned in onCreate and read by onCreateLoader to build the tag URI; being static, it holds
     * one value shared by every instance of this activity.
     */
    public static String _ID;
    private Cursor listCursor;
    private Toolbar toolbar;


   /**
    * Column order must match the Tag(Cursor) constructor, which reads id, title, titleen and icon
    * from indexes 0 to 3.
    */
   String[] TAGS_PROJECTION = {
            "_ID", "title","titleen","icon"
   };

    SimpleCursorAdapter mAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_detail);

        MenuHelper.initMenuViews(this, -1);


        toolbar = (Toolbar) findViewById(R.id.toolbar);

         //This will be displayed on the detailed activity
        _ID=getIntent().getStringExtra(ARG_ITEM_ID);

        // The loader only fills the toolbar title, so without an id the title is never set.
        if (_ID != null) {
            // Initialize the Loader with id '0' and this activity as callbacks.
            getSupportLoaderManager().initLoader(0, null, this);
        }

        // A separate readable database is opened here for the tagged-items query and closed in the
        // finally block below.
        SQLiteOpenHelper sql = new DatabaseHelper(this);
        SQLiteDatabase db = sql.getReadableDatabase();
        // Captured once as a final local, so the view binder, which runs for every row, uses the
        // language in effect when the screen was created.
        final String langStub= Utils.getLang(this);

       // Everything (persons, routes, places, events) tagged with the current tag
       String sqlQuer = "SELECT 'persons' as type, pr._ID as _id, pr.lastname as sortfield, '' as image, (pr.firstname || ' ' || pr.lastname) as name, (pr.firstname || ' ' || pr.lastname) as nameen, '' as secondline,  '0' as sorttype FROM persons pr WHERE pr.tags LIKE '%' || ? || '%' " +
               "UNION SELECT 'routes' as type, r._ID as _id, r.title as sortfield, r.icon as image, r.title as name, r.titleen as nameen, '' as secondline, '3' as sorttype FROM routes r WHERE r.tags LIKE '%' || ? || '%' " +
            "UNION SELECT 'places' as type, p._ID as _id, p.title as sortfield, '' as image, p.title as name, p.titleen as nameen, p.adressline as secondline, '1' as sorttype FROM places p WHERE p.tags LIKE '%' || ? || '%' " +
            "UNION SELECT 'events' as type, e._ID as _id, e.title as sortfield, '' as image, e.title as name, e.titleen as nameen, e.stringdate as secondline, '2' as sorttype FROM events e WHERE e.tags LIKE '%' || ? || '%' ORDER BY sorttype, sortfield";
       // The same id fills all four placeholders, one per UNION branch, in the quotes that the
       // stored JSON arrays keep around each id, so "1" does not match "12". Result columns by
       // index: type 0, _id 1, sortfield 2, image 3, name 4, nameen 5, secondline 6, sorttype 7;
       // the binder and click handler rely on these positions. Rows group persons (0), places (1), events (2), routes (3), then by sortfield.
       String tagArg = "\"" + _ID + "\"";
       String[] sqlArgs = new String[]{tagArg, tagArg, tagArg, tagArg};

        ListView listview = null;
        try {
            listCursor = db.rawQuery(sqlQuer, sqlArgs);

            listview = (ListView) findViewById(R.id.content_tags_detail_list);
            listview.setDivider(new ColorDrawable(getResources().getColor(R.color.graphite)));
            listview.setDividerHeight(1);

            // Only these four columns reach the binder; their cursor indexes are 4, 5, 6 and 3,
            // and those are the values columnIndex takes there.
            String[] fromColumns = new String[]{"name", "nameen", "secondline", "image"};
            int[] toViews = new int[]{  R.id.tagdl_text, R.id.tagdl_texten, R.id.sec_line, R.id.tag_img};

            //SimpleCursorAdapter -> The View must be of type TextView.
            mAdapter = new SimpleCursorAdapter(this, R.layout.tag_detail_list_content, listCursor, fromColumns, toViews, CursorAdapter.FLAG_AUTO_REQUERY);

            // The binder returns true for every column, so the adapter's default text binding
            // never runs and each case below must set up its view itself.
            mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                    String type = cursor.getString(0);
                    // Polish shows name and hides nameen, English shows nameen and hides name, and
                    // any other language hides both.
                    if (columnIndex == 4 && !langStub.equals("pl")) {
                        view.setVisibility(View.GONE);
                    } else if (columnIndex == 4 && langStub.equals("pl")) {
                        ((TextView) view).setText(cursor.getString(columnIndex));
                        LinearLayout.LayoutParams lParams = ((LinearLayout.LayoutParams) view.getLayoutParams());
                        view.setLayoutParams(lParams);
                        // Persons and routes never show a second line, so their name gets no
                        // bottom margin; places and events keep a heading-style gap above their
                        // address or date.
                        if (type.equals("routes") || type.equals("persons")) {
                            lParams.setMargins(0, 0, 0, 0);
                        } else {
                                lParams.setMargins(0, 0, 0,
                                        (int) getResources().getDimension(R.dimen.TextViewHeading3MarginBottom));
                        }
                        view.setLayoutParams(lParams);
                    } else if (columnIndex == 5 && !langStub.equals("en")) {
                        view.setVisibility(View.GONE);
                    } else if (columnIndex == 5 && langStub.equals("en")) {
                        // A blank English name falls back to the Polish name in column 4; for
                        // example, a place with titleen "" still shows its title.
                        if (cursor.getString(columnIndex) != null && !cursor.getString(columnIndex).equals("")) {
                            ((TextView) view).setText(cursor.getString(columnIndex));
                        } else {
                            ((TextView) view).setText(cursor.getString(4));
                        }
                        view.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams lParams = ((LinearLayout.LayoutParams) view.getLayoutParams());
                        if (type.equals("routes") || type.equals("persons")) {
                            lParams.setMargins(0, 0, 0, 0);
                        } else {
                            lParams.setMargins(0, 0, 0,
                                    (int) getResources().getDimension(R.dimen.TextViewHeading3MarginBottom));
                        }
                        view.setLayoutParams(lParams);
                    } else if (columnIndex == 6) {
                        // The second line is the address for places and the date text for events;
                        // persons and routes never show it, and blank values are hidden so the row
                        // collapses.
                        if (type.equals("persons") || type.equals("routes") || cursor.getString(columnIndex) == null || cursor.getString(columnIndex).equals("")) {
                            view.setVisibility(View.GONE);
                        } else {

                            view.setVisibility(View.VISIBLE);
                            ((TextView) view).setText(cursor.getString(columnIndex));
                        }
                    } else if (columnIndex == 3) {

                                ImageView img = (ImageView) view;
                                img.setPadding(0, 0, 0, 0);

                                // Persons, events and places get fixed bundled icons; only routes
                                // carry an icon in column 3, as a JSON object with filename and
                                // webpath.
                                if (type.equals("persons")) {
                                    ((ImageView) view).setImageResource(R.mipmap.ic_losoba_obw);
                                } else if (type.equals("events")) {
                                    ((ImageView) view).setImageResource(R.mipmap.ic_kalendarzobw);
                                } else if (type.equals("places")) {
                                    ((ImageView) view).setImageResource(R.mipmap.ic_miejsceobw);
                                } else {
                                    if (cursor.getString(columnIndex) != null && !cursor.getString(columnIndex).equals("")) {
                                        String fileString = cursor.getString(columnIndex);
                                        final ProgressBar pr = new ProgressBar(TagDetailActivity.this);

                                        // A positive configured width overrides the image's layout
                                        // width; zero or less keeps the size set in the layout.
                                        if (Utils.getRemoteIconWidth(TagDetailActivity.this.getBaseContext()) > 0) {
                                            ViewGroup.LayoutParams lparams = img.getLayoutParams();
                                            lparams.width = Utils.getRemoteIconWidth(TagDetailActivity.this.getBaseContext());
                                            img.setLayoutParams(lparams);
                                        }

                                        String filename, webpath;
                                        try {
                                            JSONObject iconOb = new JSONObject(fileString);
                                            filename = iconOb.getString("filename");
                                            webpath = iconOb.getString("webpath");
                                            // If either part is empty, the view is left as it is
                                            // and reported as bound.
                                            if (!filename.equals("") && !webpath.equals("")) {
                                            } else {
                                                return true;
                                            }
                                        } catch (JSONException e) {
                                            // Unparseable icon JSON hides the image but keeps its
                                            // space in the row.
                                            img.setVisibility(View.INVISIBLE);
                                            return true;
                                        }

                                        // Icons are cached in the app's private files directory
                                        // under their bare filename. The URL joins host, webpath
                                        // and filename; for example, webpath "/icons" and filename
                                        // "a.png" give host + "/icons/a.png".
                                        File file = new File(TagDetailActivity.this.getFilesDir(), filename);
                                        String fileUrl;
                                        fileUrl = Utils.getHost() + webpath + "/" + filename;

                                        // A cached file is decoded locally; otherwise
                                        // DownloadImageTask is given both the URL and the local
                                        // cache path for this view.
                                        if (file.exists()) {
                                            try {
                                                Bitmap b;
                                                b = Utils.decodeFile(file);
                                                img.setImageBitmap(b);
                                                pr.setVisibility(View.GONE);
                                                img.setVisibility(View.VISIBLE);
                                            } catch (IOException e) {
                                                img.setVisibility(View.INVISIBLE);
                                            }
                                        } else {
                                            new DownloadImageTask(img, pr).execute(fileUrl, file.getPath());
                                        }

                                    } else {
                                        view.setVisibility(View.INVISIBLE);
                                    }
                                }


                    }
                    return true;
                }

            });

            listview.setAdapter(mAdapter);
        } catch (Exception e) {
            Log.e("MyApp",e.getMessage());
        } finally {
            if (db != null) db.close();
        }

        //SimplyOnClickListener for the selected list element
        listview.setOnItemClickListener(mMessageClickedHandler);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Uri baseUri;
        baseUri = TagsContract.TagCol.CONTENT_URI;

        baseUri = baseUri.buildUpon().appendPath(_ID).build();

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(this,
                baseUri,
                TAGS_PROJECTION,
                null,
                null,
                "_ID");
    }

    /**
     * Only the first row is used. The toolbar shows its Polish title when the language is pl and
     * its English title otherwise, with no fallback when titleen is empty.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        if (cursor != null ) {
            String lang= Utils.getLang(this);
            cursor.moveToFirst();

            Tag tag = new Tag(cursor);

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (lang.equals("pl")) {
                TextView titleTextView = ((TextView) toolbar.findViewById(R.id.toolbar_title));
                titleTextView.setText(tag.getTitle());
            } else {
                TextView titleTextView = ((TextView) toolbar.findViewById(R.id.toolbar_title));
                titleTextView.setText(tag.getTitleen());
            }
        }
    }

    /**
     * Nothing to release, because the loaded cursor is read once in onLoadFinished and not kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }


    /**
     * Maps the tapped row to a detail screen, using column 0 for the type and column 1 for the id.
     */
    private AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            Cursor c = (Cursor) mAdapter.getItem(position);
            final String itemId = c.getString(1);

            // These codes equal the sorttype values in the query; an unknown type stays -1 and the
            // tap does nothing.
            final int TYPE_PERSON =0 ;
            final int TYPE_PLACE =1 ;
            final int TYPE_ROUTES = 3 ;
            final int TYPE_EVENT = 2 ;
            int type  = -1;

            switch (c.getString(0))
            {
                case "events":
                    type = TYPE_EVENT;
                    break;
                case "places":
                    type = TYPE_PLACE;
                    break;
                case "persons":
                    type = TYPE_PERSON;
                    break;
                case "routes":
                    type = TYPE_ROUTES;
                    break;
                default:
                    break;
            }

            switch (type)
            {
                case TYPE_EVENT:
                    Intent eventIntent = new Intent(TagDetailActivity.this, EventDetailActivity.class);
                    eventIntent.putExtra(EventDetailActivity.ARG_ITEM_ID, itemId);
                    TagDetailActivity.this.startActivity(eventIntent);
                    break;
                case TYPE_PLACE:
                    Intent placeIntent = new Intent(TagDetailActivity.this, PlaceDetailActivity.class);
                    placeIntent.putExtra(PlaceDetailActivity.ARG_ITEM_ID, itemId);
                    TagDetailActivity.this.startActivity(placeIntent);
                    break;
                case TYPE_PERSON:
                    Intent personIntent = new Intent(TagDetailActivity.this, PersonDetailActivity.class);
                    // Persons and routes receive the id under the literal key item_id, while
                    // events and places use their activities' ARG_ITEM_ID constants.
                    personIntent.putExtra("item_id", itemId);
                    TagDetailActivity.this.startActivity(personIntent);
                    break;
                case TYPE_ROUTES:
                    Intent routeIntent = new Intent(TagDetailActivity.this, RoutesActivity.class);
                    routeIntent.putExtra("item_id", itemId);
                    TagDetailActivity.this.startActivity(routeIntent);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Returns true for the four items handled here, which open the settings, about, foundation and
     * help screens; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean doCallSuper = true;

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
            startActivity(intent);
        }else if (id == R.id.action_about) {
            Intent intent = new Intent(getBaseContext(), AboutActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_foundation ) {

            Intent intent = new Intent(getBaseContext(), FundationActivity.class);
            startActivity(intent);

        }  else if (id == R.id.action_help) {

            Intent intent = new Intent(getBaseContext(), FaqActivity.class);
            startActivity(intent);

        } else {
            doCallSuper = super.onOptionsItemSelected(item);
        }


        return doCallSuper;
    }

    /**
     * The base context is first passed through Utils.updateLang with the stored language, and this
     * activity's resources then come from the returned context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Utils.updateLang(newBase, Utils.getLang(newBase)));
    }
}
