/*
 * Shows one event, chosen by an id passed in the intent, as a dated screen. onCreate starts a
 * CursorLoader for that event's row. onLoadFinished then does the work: it fills a day and month
 * header, and renders HTML of every event sharing the same month and day into a WebView. It also
 * lists the related places and persons from a UNION query through a custom ViewBinder, and adds a
 * row of tag icon buttons. List rows and tag buttons open their own detail activities. The
 * currentMonth and currentYear values set during loading feed openMonth.
 */
package net.zenvimex.wspace.events;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.zenvimex.wspace.AboutActivity;
import net.zenvimex.wspace.FaqActivity;
import net.zenvimex.wspace.FundationActivity;
import net.zenvimex.wspace.R;
import net.zenvimex.wspace.SettingsActivity;
import net.zenvimex.wspace.helpers.DatabaseHelper;
import net.zenvimex.wspace.helpers.DownloadImageTask;
import net.zenvimex.wspace.helpers.ListItemStub;
import net.zenvimex.wspace.helpers.MenuHelper;
import net.zenvimex.wspace.helpers.Utils;
import net.zenvimex.wspace.persons.PersonDetailActivity;
import net.zenvimex.wspace.places.PlaceDetailActivity;
import net.zenvimex.wspace.tags.TagDetailActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private SimpleCursorAdapter mAdapter;
    /**
     * Static, so it is shared by every instance of this activity; onCreateLoader reads it, so it
     * must be set before initLoader runs.
     */
    public static String _ID;
    public static String ARG_ITEM_ID = "item_id";
    public static String CURRENTYEAR = "current_year";
    private Toolbar toolbar;
    private Cursor listCursor;

    private String currentMonth, currentYear;

    private List<ListItemStub> data = new ArrayList<ListItemStub>();

    /**
     * Column order here must match the indices read by Event(Cursor).
     */
    String[] EVENT_PROJECTION = new String[] {
            "_ID",
            "title",
            "titleen",
            "contenten",
            "content",
            "certainDate",
            "persons",
            "tags",
            "places",
            "image",
            "stringdate"
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);

        Utils.setLang(this);

        MenuHelper.initMenuViews(this, -1);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Without this extra no loader starts, and the screen stays unfilled.
        _ID = getIntent().getStringExtra(ARG_ITEM_ID);

        if (_ID != null) {
            LoaderManager lm = getSupportLoaderManager();
            lm.initLoader(0, null, this);
        }
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri mUri;
        CursorLoader cursorLoader;
        mUri = EventsContract.EventCol.CONTENT_URI;
        // The event id becomes the last path segment of the events content URI.
        mUri = mUri.buildUpon().appendPath(this._ID).build();
        cursorLoader = new CursorLoader(
                this,
                mUri,
                EVENT_PROJECTION,
                null,
                null,
                "_ID");

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            // Assumes the loader returned at least one row; the result of moveToFirst is not
            // checked.
            cursor.moveToFirst();

            Event ev = new Event(cursor);

            String langStub = Utils.getLang(this);

            // certainDate must match this pattern. A parse failure leaves d null, and the day shown
            // is then today's.
            SimpleDateFormat mdyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale(langStub));
            Date d = null;
            try {
                if (ev.certainDate != null) {
                    d = mdyFormat.parse(ev.certainDate);
                }
            } catch (ParseException e) {
            }

            // The calendar starts at now, takes the event date if parsing worked, and then has its
            // year replaced. That year is the CURRENTYEAR extra, or this year when the extra is
            // absent. Example: certainDate "1944-08-01 17:00:00" with extra 2024 gives 2024-08-01,
            // so day shows "1" and month shows "August" in the default locale.
            Calendar cal = Calendar.getInstance();


            Log.i("OPENMONTH", "curentyear: " + getIntent().getIntExtra(CURRENTYEAR, cal.get(Calendar.YEAR)));
            this.currentYear = Integer.toString(getIntent().getIntExtra(CURRENTYEAR, cal.get(Calendar.YEAR)));

            if (d != null) {
                cal.setTime(d);
            }
            // Calendar is lenient by default, so an event on 29 February moved into a non-leap
            // year rolls over to 1 March.
            cal.set(Calendar.YEAR, Integer.parseInt(this.currentYear));

            SimpleDateFormat df = new SimpleDateFormat("d");
            String day = df.format(cal.getTime());
            ((TextView) findViewById(R.id.day_text)).setText(day);

            df = new SimpleDateFormat("MMMM");
            String month = df.format(cal.getTime());
            ((TextView) findViewById(R.id.month_text)).setText(month);

            // Calendar.MONTH is zero-based, so August is stored as "7"; openMonth passes it on in
            // that form.
            this.currentMonth = Integer.toString(cal.get(Calendar.MONTH));

            // Other events on the same day and month, in any year
            String findOtherQuery = "SELECT _ID, title, titleen, contenten, content, certainDate, persons, tags, places, image, stringdate FROM events WHERE strftime('%m', certainDate) = strftime('%m', ?) AND strftime('%d', certainDate) = strftime('%d', ?)";
            DatabaseHelper mDbHelper = new DatabaseHelper(this);
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            Cursor morecursor;

            String content = "", newcontent, places = "", persons = "", tags = "";
            Event newEvent;
            try {
                // Both placeholders take the same certainDate. The match includes the current
                // event itself, which is why the merge branch needs more than one row.
                morecursor = db.rawQuery(findOtherQuery, new String[] {ev.certainDate, ev.certainDate});

                if (morecursor !=null && morecursor.getCount()>1 && morecursor.moveToFirst()) {
                    do {
                        newEvent = new Event(morecursor);

                        // For any language other than "pl", English content is used unless it is
                        // blank, in which case the default content is used.
                        if (!langStub.equals("pl")) {
                            if (newEvent.getContentEn().trim().isEmpty()) {
                                newcontent = newEvent.getContent() + "\n";
                            } else {
                                newcontent = newEvent.getContentEn() + "\n";
                            }
                        } else {
                            newcontent = newEvent.getContent() + "\n";
                        }

                        // String.replace changes every "<p>", so each paragraph gets the bold date
                        // prefix. Example: "<p>A</p><p>B</p>" becomes "<p><b>D</b> -
                        // A</p><p><b>D</b> - B</p>".
                        if (newcontent.trim().startsWith("<p>")) {
                            newcontent = newcontent.trim().replace("<p>", "<p><b>" + newEvent.stringdate + "</b> - ");
                        } else {
                            newcontent = "<b>" + newEvent.stringdate + ".</b> " + newcontent;
                        }

                        content += newcontent;

                        // Each event adds its id list plus a trailing comma; duplicates across
                        // events are removed after the loop.
                        places += newEvent.getPlaces() + ",";
                        persons += newEvent.getPersons() + ",";
                        tags += newEvent.getTags() + ",";

                    } while (morecursor.moveToNext());

                    places = _makeUniqe(places);
                    persons = _makeUniqe(persons);
                    tags =_makeUniqe(tags);
                } else {
                    // Single-event path: applies the same language choice and date prefix to the
                    // loaded event alone.
                    if (!langStub.equals("pl")) {
                        if (ev.getContentEn().trim().isEmpty()) {
                            content = ev.getContent() + "\n";
                        } else {
                            content = ev.getContentEn() + "\n";
                        }
                    } else {
                        content = ev.getContent() + "\n";
                    }

                    if (content.trim().startsWith("<p>")) {
                        content = content.trim().replace("<p>", "<p><b>" + ev.stringdate + "</b> - ");
                    } else {
                        content = "<b>" + ev.stringdate + ".</b> " + content;
                    }

                    places = ev.getPlaces();
                    persons = ev.getPersons();
                    tags = ev.getTags();
                }
                morecursor.close();
            } catch (Exception e) {
                Log.e("FINDOTHER err", e.getMessage());
            }

            Log.i("FINDOTHER", "content: " + content);

            ((WebView) findViewById(R.id.event_detail)).loadData(content, "text/html; charset=utf-8", "utf-8");
            ((WebView) findViewById(R.id.event_detail)).getSettings().setDefaultFontSize(16);

            // _idArgs wraps the list in brackets and parses it as a JSON array, so these strings
            // must be comma-separated JSON values such as "a1","b2".
            String[] placeIds = _idArgs(places);
            String[] personIds = _idArgs(persons);
            // Builds one placeholder per id, so the ids are bound as arguments rather than joined
            // into the SQL. Rows are sorted by type, then by place title or person last name.
            String tagPlaceQuery = "SELECT 'places' as type, pl._ID as _id, pl.title as sortfield, '' as image, pl.title as name, pl.titleen as nameen, pl.adressline as secondline FROM places pl WHERE pl._ID IN (" + _placeholders(placeIds.length) + ") UNION SELECT 'persons' as type, p._ID as _id, p.lastname as sortfield, p.image as image, (p.firstname || ' ' || p.lastname) as name, (p.firstname || ' ' || p.lastname) as nameen, '' as secondline FROM persons p WHERE p._ID IN (" + _placeholders(personIds.length) + ") ORDER BY type, sortfield, _ID";
            // Arguments follow placeholder order: place ids first, then person ids.
            String[] tagPlaceArgs = new String[placeIds.length + personIds.length];
            System.arraycopy(placeIds, 0, tagPlaceArgs, 0, placeIds.length);
            System.arraycopy(personIds, 0, tagPlaceArgs, placeIds.length, personIds.length);

            ListView lview = (ListView) findViewById(R.id.content_event_detail_list);

            // If the query throws, listCursor keeps its previous value, which is null on first
            // load.
            try {
                this.listCursor = db.rawQuery(tagPlaceQuery, tagPlaceArgs);
            }
            catch (Exception e){
                Log.e("MyApp", e.getMessage());
            }

            // Maps cursor columns to row views. The binder receives the column index, not the
            // position in this array.
            String[] fromColumns = {"name", "nameen", "type", "image"};
            int[] toViews = {R.id.p_text, R.id.p_texten, R.id.p_text2, R.id.p_icon};

            mAdapter = new SimpleCursorAdapter(this, R.layout.event_detail_list_content, this.listCursor, fromColumns, toViews, CursorAdapter.FLAG_AUTO_REQUERY);
            mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                //Cursor column order: type, _id, sortfield, image, name, nameen, secondline

                public boolean setViewValue(View view, Cursor cursor, int i) {
                    Log.i("DEPENDENCIES", "i: " + i + ", string: " + cursor.getString(i) + ", view: " + view.toString());
                    String type = cursor.getString(0);
                    // Name column: shown only for "pl", and hidden for every other language.
                    if (i == 4) {
                        if (! langStub.equals("pl")) {
                            view.setVisibility(View.GONE);
                        }  else {
                            ((TextView) view).setText(cursor.getString(i));
                            if (type.equals("routes") || type.equals("persons")) {
                                LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                                lParams.setMargins(0, 0, 0, 0);
                                view.setLayoutParams(lParams);
                            }
                        }

                    } else if (i == 5) {
                        // English name column: shown only for "en", falling back to the name
                        // column when nameen is null or empty. Any language other than pl and en
                        // hides both name views.
                        if (! langStub.equals("en")) {
                            view.setVisibility(View.GONE);
                        } else {
                            if (cursor.getString(i)==null || cursor.getString(i).equals("")) {
                                ((TextView) view).setText(cursor.getString(4));
                            } else {
                                ((TextView) view).setText(cursor.getString(i));
                            }

                            view.setVisibility(View.VISIBLE);
                            if (type.equals("routes") || type.equals("persons")) {
                                LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                                lParams.setMargins(0, 0, 0, 0);
                                view.setLayoutParams(lParams);
                            }
                        }
                    } else if(i ==0){
                        Log.i("DEPENDENCIES", "type: " + type);

                        if (cursor.getString(6)==null || cursor.getString(6).trim().equals("")) {
                            view.setVisibility(View.GONE);
                        } else {
                            String data = cursor.getString(6);
                            Log.i("DEPENDENCIES", "data: " + data);
                            ((TextView) view).setText(data);
                        }

                    } else if (i == 3) {
                        if (type.equals("places")) {
                            ((ImageView) view).setImageResource(R.mipmap.ic_miejsceobw);
                        } else if (type.equals("persons")) {
                            ((ImageView) view).setImageResource(R.mipmap.ic_losoba_obw);
                        } else {
                            if (cursor.getString(i) != "") {
                                String fileString = cursor.getString(i);
                                String filename, webpath;
                                ProgressBar pr = new ProgressBar(EventDetailActivity.this);

                                ImageView img = (ImageView) view;

                                try {
                                    JSONObject iconOb = new JSONObject(fileString);
                                    filename = iconOb.getString("filename");
                                    webpath = iconOb.getString("webpath");

                                    if (filename == "" || webpath == "") {
                                        return true;
                                    }
                                } catch (JSONException e) {
                                    img.setVisibility(View.INVISIBLE);
                                    return true;
                                }

                                String fileUrl;
                                // Images are cached in the app's files directory under their file
                                // name. A cached copy is decoded directly; otherwise
                                // DownloadImageTask receives the remote URL and the local path.
                                File file = new File(EventDetailActivity.this.getFilesDir(), filename);

                                fileUrl = Utils.getHost() + webpath + "/" + filename;

                                if (file.exists()) {
                                    Bitmap b = null;
                                    try {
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

            lview.setAdapter(mAdapter);

            lview.setDivider(new ColorDrawable(getResources().getColor(R.color.graphite)));
            lview.setDividerHeight(1);

            // Size the list to its full content height
            int totalHeight = lview.getPaddingTop() + lview.getPaddingBottom();
            for (int z = 0; z < mAdapter.getCount(); ++z) {
                View listItem = mAdapter.getView(z, null, lview);
                if (listItem instanceof ViewGroup) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // A single list-level listener is used because row views are built by the adapter.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = lview.getLayoutParams();
            params.height = totalHeight + (lview.getDividerHeight() * (mAdapter.getCount() - 1));
            lview.setLayoutParams(params);

            // The listener field is initialised when the activity is constructed, before this code
            // runs, even though it is declared further down.
            lview.setOnItemClickListener(mMessageClickedHandler);

            // Tag ids come from the same bracket-wrapping parse as places and persons.
            String[] tagIds = _idArgs(tags);
            String tagQuery = "SELECT t._ID, t.title, t.titleen, t.icon FROM tags t WHERE t._ID IN (" + _placeholders(tagIds.length) + ") ";
            try {
                Cursor tagsCursor = db.rawQuery(tagQuery, tagIds);

                if (tagsCursor != null) {
                    if (tagsCursor.moveToFirst()) {

                        LinearLayout upper_layout = (LinearLayout) findViewById(R.id.tags_pane);

                        do {
                            if (tagsCursor.getString(3) != "") {
                                final String _tagId = tagsCursor.getString(0);
                                ImageButton ibutton = new ImageButton(EventDetailActivity.this);

                                // Square buttons sized by Utils.getRemoteIconWidth, with weight 1
                                // so they share the pane's width.
                                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(Utils.getRemoteIconWidth(EventDetailActivity.this), Utils.getRemoteIconWidth(EventDetailActivity.this), 1.0f);
                                params2.gravity = Gravity.CENTER;
                                params2.setMargins(0, 0, 0, 0);
                                ibutton.setLayoutParams(params2);

                                ibutton.setPadding(0, 0, 0, 0);
                                ibutton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                ibutton.setAdjustViewBounds(true);

                                // Uses the theme's selectableItemBackground for touch feedback;
                                // the TypedArray must be recycled after reading.
                                int[] attrs = new int[]{android.R.attr.selectableItemBackground};
                                TypedArray ta = obtainStyledAttributes(attrs);
                                int backgroundResource = ta.getResourceId(0, 0);
                                ibutton.setBackgroundResource(backgroundResource);
                                ta.recycle();


                                String filename, webpath;
                                try {
                                    JSONObject iconOb = new JSONObject(tagsCursor.getString(3));
                                    try {
                                        filename = iconOb.getString("filename");
                                        webpath = iconOb.getString("webpath");
                                    } catch (JSONException e) {
                                        // Inside a do-while, continue jumps to the moveToNext
                                        // condition. A tag whose icon JSON is bad is skipped and
                                        // its button is never added.
                                        continue;
                                    }
                                } catch (JSONException e) {
                                    continue;
                                }

                                String fileUrl = Utils.getHost() + webpath + "/" + filename;
                                File tagfile = new File(this.getFilesDir(), filename);

                                // If decoding the cached file fails, the icon is downloaded again
                                // over the same path.
                                if (tagfile.exists()) {
                                    Bitmap b = null;
                                    try {
                                        b = Utils.decodeFile(tagfile);
                                        ibutton.setImageBitmap(b);
                                    } catch (IOException e) {
                                        ProgressBar pr = new ProgressBar(this);
                                        new DownloadImageTask(ibutton, pr).execute(fileUrl, tagfile.getPath());
                                    }
                                } else {
                                    ProgressBar pr = new ProgressBar(this);
                                    new DownloadImageTask(ibutton, pr).execute(fileUrl, tagfile.getPath());
                                }

                                upper_layout.addView(ibutton);

                                // The final _tagId is captured per button, so each click opens its
                                // own tag.
                                ibutton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent intent = new Intent(EventDetailActivity.this, TagDetailActivity.class);
                                        intent.putExtra("item_id", _tagId);

                                        startActivity(intent);
                                    }
                                });
                            }
                        } while (tagsCursor.moveToNext());
                    }
                }
            }
            catch (Exception e){
                Log.e("MyApp", e.getMessage());
            }
        }
    }

    public void onLoaderReset(Loader<Cursor> cl) {
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Known menu ids start their activity and return true; any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            intent = new Intent(getBaseContext(), SettingsActivity.class);
            startActivity(intent);

        } else if (id == R.id.action_about) {
            intent = new Intent(getBaseContext(), AboutActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_foundation) {
            intent = new Intent(getBaseContext(), FundationActivity.class);
            startActivity(intent);
        }  else if (id == R.id.action_help) {
            intent = new Intent(getBaseContext(), FaqActivity.class);
            startActivity(intent);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;

    }


    /**
     * getItem returns the adapter's cursor moved to the clicked row. Column 1 is the id and column
     * 0 the type from the UNION query.
     */
    private AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            Intent intent;
            Cursor c = (Cursor) mAdapter.getItem(position);
            String _ID = "";
            final String type;

            _ID = c.getString(1);
            type = c.getString(0);
            switch (type) {
                case "persons":
                    intent = new Intent(EventDetailActivity.this, PersonDetailActivity.class);
                    intent.putExtra("item_id", _ID);
                    startActivity(intent);
                    break;

                case "places":
                    intent = new Intent(EventDetailActivity.this, PlaceDetailActivity.class);
                    // Places use PlaceDetailActivity's own key constant, while the other targets
                    // use the literal "item_id".
                    intent.putExtra(PlaceDetailActivity.ARG_ITEM_ID, _ID);
                    startActivity(intent);
                    break;

                case "tags":
                    intent = new Intent(EventDetailActivity.this, TagDetailActivity.class);
                    intent.putExtra("item_id", _ID);
                    startActivity(intent);
                    break;

                default:

                    break;
            }


        }
    };


    /**
     * Parses the text as the body of a JSON array and keeps non-null items as strings. Example:
     * "\"a1\",\"b2\"" gives {"a1","b2"}. On a parse error it logs and returns the items read so
     * far, or none.
     */
    private String[] _idArgs(String list) {
        List<String> ids = new ArrayList<String>();
        try {
            JSONArray arr = new JSONArray("[" + list + "]");
            for (int i = 0; i < arr.length(); i++) {
                if (!arr.isNull(i)) {
                    ids.add(arr.getString(i));
                }
            }
        } catch (JSONException e) {
            Log.e("MyApp", e.getMessage());
        }
        return ids.toArray(new String[ids.size()]);
    }

    /**
     * Returns count question marks joined by commas, e.g. 3 gives "?,?,?" and 0 gives "".
     */
    private String _placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Splits on commas, trims each part, drops blanks and removes duplicates through a HashSet, so
     * the original order is not kept. It then rejoins the parts and strips the trailing comma.
     * Example: "\"a\",,\"b\",\"a\"," gives "\"a\",\"b\"" in some order; blank input gives "".
     */
    private String _makeUniqe(String str) {
        String newStr = "";

        if (!str.trim().isEmpty()) {
            String[] arr = str.split(",");
            Set<String> set = new HashSet<>();
            for (int i = 0; i < arr.length; i++) {
                if (!arr[i].trim().isEmpty()) {
                    set.add(arr[i].trim());
                }
            }
            for (Iterator it = set.iterator(); it.hasNext(); ) {
                newStr += it.next() + ",";
            }

            newStr = newStr.substring(0, newStr.length() - 1);
        }

        return newStr;
    }

    /**
     * Public with a View parameter, the signature Android uses for click handlers named in
     * layouts. It does nothing until onLoadFinished has set both values, and it passes the
     * zero-based month string.
     */
    public void openMonth(View view) {
        if ((currentMonth !=null) && (currentYear != null)) {
            Intent i = new Intent(this, EventsActivity.class);
            i.putExtra(EventsActivity.CURRENTMONTH, currentMonth);
            i.putExtra(EventsActivity.CURRENTYEAR, currentYear);
            startActivity(i);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored language before the activity uses it, so
        // resources resolve in that language from the start.
        super.attachBaseContext(Utils.updateLang(newBase, Utils.getLang(newBase)));
    }
}
