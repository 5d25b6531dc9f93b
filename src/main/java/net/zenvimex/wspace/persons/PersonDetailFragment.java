/*
 * Shows one person's detail screen. A CursorLoader fetches the person row for the id passed in the
 * fragment arguments. onLoadFinished turns that row into a Person and fills the title, two
 * WebViews, the caption and the portrait. The same callback then opens the local database directly
 * to list the person's related places and events in a ListView, and to build a row of clickable
 * tag icons. Images are decoded from the app's files directory when a copy exists, and otherwise
 * passed to DownloadImageTask along with that file path. Tapping a list row or a tag icon opens
 * the matching detail activity.
 */
package net.zenvimex.wspace.persons;

import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import java.util.ArrayList;
import java.util.List;

import net.zenvimex.wspace.R;
import net.zenvimex.wspace.events.EventDetailActivity;
import net.zenvimex.wspace.helpers.DatabaseHelper;
import net.zenvimex.wspace.helpers.DownloadImageTask;
import net.zenvimex.wspace.helpers.ListItemStub;
import net.zenvimex.wspace.helpers.Utils;
import net.zenvimex.wspace.places.PlaceDetailActivity;
import net.zenvimex.wspace.routes.RoutesActivity;
import net.zenvimex.wspace.tags.TagDetailActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a single Person detail screen.
 */
public class PersonDetailFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * Root view stored by onCreateView. onLoadFinished and setRelationHeight find all their child
     * views through it.
     */
    private View rView;


    /**
     * Person(Cursor) reads these columns by position, so the order here and the indices in that
     * constructor must change together.
     */
    String[] PERSON_SUMMARY_PROJECTION = new String[]{
            "_ID",
            "firstname",
            "lastname",
            "contenten",
            "content",
            "events",
            "tags",
            "places",
            "image",
            "dateofbirth",
            "dateofdeath",
            "caption",
            "captionen"
    };

    /**
     * Adapter over listCursor whose binder chooses what each row shows by language.
     * setRelationHeight and the click handler both read rows through it.
     */
    private SimpleCursorAdapter mAdapter;
    /**
     * Result of the related places and events query in onLoadFinished, passed to mAdapter. It
     * stays unchanged, null on first load, if rawQuery throws.
     */
    private Cursor listCursor;

    /**
     * Kept as a field, but the binder declares its own local String data, which shadows this name
     * inside that method.
     */
    private List<ListItemStub> data = new ArrayList<ListItemStub>();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PersonDetailFragment() {}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loader starts only when an item id was passed; without one, onLoadFinished never
        // runs and the layout stays empty.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            // Id 0 is the only loader here. If a loader with that id already exists, initLoader
            // reuses it instead of creating a new one.
            getLoaderManager().initLoader(0, null, this);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.person_detail, container, false);
        rView = rootView;
        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Uri personBaseUri = PersonsContract.PersonCol.CONTENT_URI;
        // Appends the person id as the last path segment, e.g. the base content URI followed by
        // "/42" for id "42".
        Uri uri = personBaseUri.buildUpon().appendPath(getArguments().getString(ARG_ITEM_ID)).build();
        // No selection is given; the id in the URI picks the row and the result is sorted by _ID.
        return new CursorLoader(getActivity(), uri,
                PERSON_SUMMARY_PROJECTION,
                null, null,
                "_ID");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Final so that the ViewBinder's anonymous class can read it when rows are bound later.
        final String langStub = Utils.getLang(getContext());
        if(cursor == null) {
            Log.i("cursor","null");
        } else {
            // Only the first row is used; Person reads its columns by position from there.
            cursor.moveToFirst();

            Person person = new Person(cursor);
            // Uses a toolbar_title view in the host activity when the layout has one. Otherwise it
            // shows the name in the support action bar, which requires the host to be an
            // AppCompatActivity.
            TextView titleTextView = ((TextView) getActivity().findViewById(R.id.toolbar_title));
            if(titleTextView != null) {
                titleTextView.setText(person.getName());
            } else {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(person.getName());
            }
            ((WebView) rView.findViewById(R.id.person_detail_lead)).loadData(person.getBrief(langStub), "text/html; charset=utf-8", "utf-8");
            ((WebView) rView.findViewById(R.id.person_detail_lead)).getSettings().setDefaultFontSize(18);
            ((WebView) rView.findViewById(R.id.person_detail)).loadData(person.getContentMain(langStub), "text/html; charset=utf-8", "utf-8");
            ((WebView) rView.findViewById(R.id.person_detail)).getSettings().setDefaultFontSize(16);
            // Only "pl" gets the Polish caption; every other language gets the English one.
            TextView icap = (TextView) rView.findViewById(R.id.caption);
            if(icap != null) {
                if(langStub.equals("pl")) {
                    icap.setText(person.caption);
                } else {
                    icap.setText(person.captionen);
                }
            }
            ImageView iview = (ImageView) rView.findViewById(R.id.detail_img);
            ProgressBar mProgress = (ProgressBar) rView.findViewById(R.id.progress_img);
            // The file is looked up under the image's file name inside getFilesDir(). The same
            // path is passed to DownloadImageTask as its second argument when no readable copy is
            // found.
            File file = new File(getActivity().getFilesDir(), person.getFilePath());
            if(file.exists()) {
                try {
                    Bitmap b = Utils.decodeFile(file);
                    iview.setImageBitmap(b);
                    mProgress.setVisibility(View.GONE);
                    iview.setVisibility(View.VISIBLE);
                    icap.setVisibility(View.VISIBLE);

                } catch (IOException e) {
                    // A file that exists but fails to decode is handled like a missing one and
                    // requested from the image URL again.
                    new DownloadImageTask(iview,mProgress,icap).execute(new String[]{person.getImageUrl(), file.getPath()});
                }
            } else {
                Log.i("person detail", "file dosent exists");
                new DownloadImageTask(iview,mProgress,icap).execute(new String[]{person.getImageUrl(), file.getPath()});
            }
            DatabaseHelper mDbHelper = new DatabaseHelper(getContext());
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            // The relation fields hold JSON arrays of ids, and each id becomes one bound
            // parameter. Place ids come first and event ids follow, matching the order of the two
            // IN lists in the query below.
            List<String> placeIds = idList(person.places);
            List<String> eventIds = idList(person.events);
            List<String> relationArgs = new ArrayList<String>(placeIds);
            relationArgs.addAll(eventIds);

            // Both halves select the same seven columns, as the UNION requires: 0 type, 1 _id, 2
            // sortfield, 3 image (always empty), 4 name, 5 nameen, 6 secondline. The binder and
            // the click handler read these by position. ORDER BY type DESC puts "places" rows
            // before "events", and each group is sorted by title.
            String sLine =  "SELECT 'places' as type, "
                    +  "p._ID as _id, "
                    +  "p.title as sortfield, '' as image, "
                    +  "p.title as name, "
                    +  "p.titleen as nameen, "
                    +  "p.adressline as secondline "
                    + "FROM places p WHERE p._ID IN ("+placeholders(placeIds.size())+")"
                    + " UNION "
                    + "SELECT 'events' as type, e._ID as _id, "
                    +  "e.title as sortfield, '' as image, "
                    +  "e.title as name, "
                    +  "e.titleen as nameen, "
                    +  "e.stringdate as secondline "
                    + "FROM events e"
                    + " WHERE e._ID IN (" + placeholders(eventIds.size()) +") "
                    +  "ORDER BY type DESC, sortfield";

            try {
                listCursor = db.rawQuery(sLine, relationArgs.toArray(new String[relationArgs.size()]));
            } catch (Exception ex) {
                Log.e("MyApp", ex.getMessage());
            }

            ListView listView = (ListView)rView.findViewById(R.id.content_person_detail_list);

            listView.setDivider(new ColorDrawable(getResources().getColor(R.color.graphite)));
            listView.setDividerHeight(1);
            // Columns map to views pairwise, so the binder is called with column indices 4, 5, 0
            // and 3 for name, nameen, type and image.
            String[] columns = new String[] { "name", "nameen", "type", "image" };
            int[] to = new int[] {R.id.p_text, R.id.p_texten, R.id.p_text2, R.id.p_icon };

            mAdapter = new SimpleCursorAdapter(
                    getContext(), R.layout.person_detail_list_content, listCursor,
                    columns, to, CursorAdapter.FLAG_AUTO_REQUERY);
            // The binder handles every column itself and always returns true, so
            // SimpleCursorAdapter never applies its default text or image binding.
            mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    String type = cursor.getString(0);
                    // Polish title view: filled with name only for "pl", otherwise hidden.
                    if(columnIndex == 4 ) {
                        if(!langStub.equals("pl")) {
                            view.setVisibility(View.GONE);
                        } else {
                            ((TextView) view).setText(cursor.getString(columnIndex));
                        }
                    } else if (columnIndex == 5) {
                        // English title view: shown only for "en", using nameen or the Polish name
                        // when nameen is null or empty. Any language other than "pl" and "en"
                        // hides both title views.
                        if(!langStub.equals("en")) {
                            view.setVisibility(View.GONE);
                        } else {
                            if(cursor.getString(columnIndex) != null && !cursor.getString(columnIndex).equals("")) {
                                ((TextView) view).setText(cursor.getString(columnIndex));
                            } else {
                                ((TextView) view).setText(cursor.getString(4));
                            }
                            view.setVisibility(View.VISIBLE);
                        }
                    } else if (columnIndex == 0) {
                        // The view bound to the type column shows secondline instead, which is the
                        // address for places and stringdate for events. It is hidden when
                        // secondline is null.
                        if(cursor.getString(6) != null && cursor.getString(6) != "") {
                            String data = cursor.getString(6);
                            ((TextView) view).setText(data);
                        } else {
                            view.setVisibility(View.GONE);
                        }
                    } else if (columnIndex == 3 ) {
                        // Place and event rows get fixed icons. The JSON image branch below runs
                        // only for other row types that have a non-empty image column.
                        if(type.equals("places")) {
                            ((ImageView) view).setImageResource(R.mipmap.ic_miejsceobw);
                        } else if (type.equals("events")){
                            ((ImageView) view).setImageResource(R.mipmap.ic_kalendarzobw);
                        } else if (cursor.getString(columnIndex) != "") {
                            // Expects image JSON with "filename" and "webpath"; a parse failure
                            // hides the icon. The ProgressBar is created only so DownloadImageTask
                            // has one, and it is never added to a layout here.
                            String fileString = cursor.getString(columnIndex);
                            ProgressBar pr = new ProgressBar(getContext());
                            String filename;
                            String webpath;
                            try {
                                JSONObject iconOb = new JSONObject(fileString);
                                filename = iconOb.getString("filename");
                                webpath = iconOb.getString("webpath");
                                if(filename == "" || webpath == "") {
                                    return true;
                                }
                            } catch (JSONException e) {
                                ((ImageView) view).setVisibility(View.INVISIBLE);
                                return true;
                            }
                            File file = new File(getActivity().getFilesDir(), filename);
                            // Same URL shape as Person.getImageUrl, but the host comes from
                            // Utils.getHost().
                            String fileUrl = Utils.getHost() + webpath + "/" + filename;

                            if(file.exists()) {
                                try {
                                    Bitmap b = Utils.decodeFile(file);
                                    ((ImageView) view).setImageBitmap(b);
                                    pr.setVisibility(View.GONE);
                                    ((ImageView) view).setVisibility(View.VISIBLE);
                                } catch (IOException e) {
                                    ((ImageView) view).setVisibility(View.INVISIBLE);
                                    return true;
                                }
                            } else {
                                new DownloadImageTask((ImageView) view, pr).execute(new String[]{fileUrl, file.getPath()});
                            }
                        } else {
                            view.setVisibility(View.INVISIBLE);
                        }
                    }
                    return true;
                }
            });
            listView.setAdapter(mAdapter);
            // Runs after setAdapter so the adapter already holds the rows whose views it measures.
            setRelationHeight();
            // Row taps are routed by the type column through mMessageClickedHandler.
            listView.setOnItemClickListener(mMessageClickedHandler);
            // Tag ids are bound in the same way as the relation ids, one placeholder per id.
            final List<String> tagIds = idList(person.tags);
            final String sLineTags = "SELECT t._ID, t.title, t.titleen, t.icon " +
                    "FROM tags t " +
                    "WHERE t._ID" +
                    " IN (" + placeholders(tagIds.size()) + ") ";

            try {
                Cursor tags = db.rawQuery(sLineTags, tagIds.toArray(new String[tagIds.size()]));
                if (tags != null) {
                    if(tags.moveToFirst() ) {
                        LinearLayout tagPane = (LinearLayout) rView.findViewById(R.id.tags_pane) ;
                        do {
                            if( tags.getString(3) != "" ) {
                                final String _tagId = tags.getString(0);

                                ImageButton ibutton = new ImageButton(getContext());
                                // Square button whose side comes from Utils.getRemoteIconWidth,
                                // with weight 1 so the buttons share the pane's width.
                                LinearLayout.LayoutParams paramsTags = new LinearLayout.LayoutParams( Utils.getRemoteIconWidth(getContext()), Utils.getRemoteIconWidth(getContext()), (float) 1);
                                paramsTags.gravity = Gravity.CENTER;
                                paramsTags.setMargins(0,0,0,0);
                                ibutton.setLayoutParams(paramsTags);
                                // setBackgroundResource below replaces this colour with the
                                // theme's selectableItemBackground, which gives the button touch
                                // feedback.
                                ibutton.setBackgroundColor(getResources().getColor(R.color.buttonColor));
                                ibutton.setPadding(0, 0, 0, 0);
                                ibutton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                ibutton.setAdjustViewBounds(true);
                                int[] attrs = new int[] { android.R.attr.selectableItemBackground };
                                TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
                                int backgroundResource = typedArray.getResourceId(0, 0);
                                ibutton.setBackgroundResource(backgroundResource);
                                // A TypedArray from obtainStyledAttributes has to be recycled once
                                // its value has been read.
                                typedArray.recycle();

                                String filename;
                                String webpath;
                                try {
                                    JSONObject iconOb = new JSONObject(tags.getString(3));
                                    try {
                                        filename = iconOb.getString("filename");
                                        webpath = iconOb.getString("webpath");
                                    } catch (JSONException e) {
                                        Log.i("FUCKUP", "FROM asap");
                                        // Inside the do-while, continue jumps to
                                        // tags.moveToNext(), so a tag whose icon JSON cannot be
                                        // read gets no button.
                                        continue;
                                    }
                                } catch (JSONException e) {
                                    Log.i("FUCKUP", "FROM asap");
                                    continue;
                                }
                                String tagFileUrl = Utils.getHost() + webpath + "/" + filename;
                                File tagfile = new File(getActivity().getFilesDir(), filename);

                                // Same cache-then-download order as the portrait: decode the
                                // stored file, and fetch it again if the file is missing or
                                // unreadable.
                                if(tagfile.exists()) {
                                    try {
                                        Bitmap b = Utils.decodeFile(tagfile);
                                        ibutton.setImageBitmap(b);
                                    } catch (IOException e) {
                                        ProgressBar pr = new ProgressBar(getContext());
                                        new DownloadImageTask(ibutton,pr).execute(new String[]{tagFileUrl, tagfile.getPath()});
                                    }
                                } else {
                                    ProgressBar pr = new ProgressBar(getContext());
                                    new DownloadImageTask(ibutton,pr).execute(new String[]{tagFileUrl, tagfile.getPath()});
                                }

                                tagPane.addView(ibutton);

                                ibutton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(getActivity(), TagDetailActivity.class);
                                        // _tagId is captured for each row, so each button opens
                                        // its own tag.
                                        intent.putExtra("item_id", _tagId);
                                        startActivity(intent);
                                    }
                                });
                            }
                        } while (tags.moveToNext() );
                    }
                    tags.close();
                }
            } catch (Exception ex) {
            Log.e("MyApp", ex.getMessage());
        } finally {
            // Runs after the tags are built, whether or not the tag query succeeded.
            if(null != db)db.close();
        }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Parses a JSON array string into strings, e.g. ["3","7"] gives [3, 7], and optString converts
     * non-string elements. A null input gives an empty list. Invalid JSON is logged and also gives
     * an empty list, because the parse fails before any item is added.
     */
    private static List<String> idList(String json) {
        List<String> ids = new ArrayList<String>();
        if (json == null) {
            return ids;
        }
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                ids.add(arr.optString(i));
            }
        } catch (JSONException e) {
            Log.i("person detail", "invalid id list");
        }
        return ids;
    }

    /**
     * Builds count comma-separated question marks for an IN list, e.g. 3 gives "?,?,?" and 0 gives
     * "".
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    //Method which sets the height of listview
    private void setRelationHeight(){
        // Sizes the list so all rows show at once. It measures each adapter view without
        // constraints and adds the padding and dividers, e.g. three 100px rows with no padding and
        // 1px dividers give 302px.
        ListView listView = (ListView)rView.findViewById(R.id.content_person_detail_list);
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View listItem = mAdapter.getView(i, null, listView);
            // Views built without a parent may have no layout params, so ViewGroups get
            // wrap-content params before they are measured.
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();

        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n - 1 dividers between them.
        params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1));
    }

    private AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            // The adapter item is the cursor moved to that row. Column 0 is the type and column 1
            // the id from the union query, and types other than the four cases do nothing.
            Cursor c = (Cursor) mAdapter.getItem(position);
            String _id = c.getString(1);
            switch (c.getString(0)) {
                case "places":
                    Intent placeIntent = new Intent(getActivity(), PlaceDetailActivity.class);
                    placeIntent.putExtra(PlaceDetailActivity.ARG_ITEM_ID, _id);
                    startActivity(placeIntent);
                    break;
                case "events":
                    Intent intent = new Intent(getActivity(), EventDetailActivity.class);
                    intent.putExtra(EventDetailActivity.ARG_ITEM_ID, _id);
                    startActivity(intent);
                    break;
                case "routes":
                    Intent routesIntent = new Intent(getActivity(), RoutesActivity.class);
                    routesIntent.putExtra("item_id", _id);
                    startActivity(routesIntent);
                    break;
                case "tags":
                    Intent tagsIntent = new Intent(getActivity(), TagDetailActivity.class);
                    tagsIntent.putExtra("item_id", _id);
                    startActivity(tagsIntent);
                    break;
            }

        }
    };
}
