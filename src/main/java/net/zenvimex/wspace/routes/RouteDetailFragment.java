/*
 * Shows one route: a loader fetches the route row by the id passed in the arguments. When that row
 * arrives, onLoadFinished fills the host toolbar title, an HTML WebView, a caption and a header
 * image, choosing Polish or English fields from Utils.getLang. The same callback then queries the
 * local database directly for the route's places and tags, whose ids come from comma lists on the
 * route, and binds places into a ListView and tags into a row of image buttons. Images are read
 * from the app's files directory when present and otherwise fetched with DownloadImageTask.
 * Tapping a place or a tag opens its detail activity, and seeMap opens RoutesActivity for the same
 * id.
 */
package net.zenvimex.wspace.routes;

import android.app.Activity;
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
import android.support.v7.widget.Toolbar;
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

import net.zenvimex.wspace.R;
import net.zenvimex.wspace.events.EventDetailActivity;
import net.zenvimex.wspace.helpers.DatabaseHelper;
import net.zenvimex.wspace.helpers.DownloadImageTask;
import net.zenvimex.wspace.helpers.Utils;
import net.zenvimex.wspace.persons.PersonDetailActivity;
import net.zenvimex.wspace.places.PlaceDetailActivity;
import net.zenvimex.wspace.tags.TagDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own loader callback, so it is passed to initLoader and receives the route
 * cursor in onLoadFinished.
 */
public class RouteDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Static, so every instance of this fragment in the process shares it; the last onCreate that
     * finds an id sets it, and onCreateLoader and seeMap read it from here rather than from the
     * arguments.
     */
    public static String _ID;
    /**
     * Root view kept so onLoadFinished can look up its children; load results must arrive after
     * onCreateView has set it.
     */
    private View rView;
    /**
     * Columns asked of the routes provider for the single row that Route is built from.
     */
    String[] ROUTES_PROJECTION = new String[]{
            "_ID",
            "title",
            "titleen",
            "contenten",
            "content",
            "duration",
            "newlocation",
            "tags",
            "places",
            "image",
            "icon",
            "colorfield",
            "caption",
            "captionen"
    };
    /**
     * The click handler reads rows back through this adapter, so it must exist before a row can be
     * tapped.
     */
    SimpleCursorAdapter mAdapter;
    /**
     * Cursor from the direct places query; it stays null if that query throws on a first load, and
     * SimpleCursorAdapter then reports no rows.
     */
    private Cursor listCursor;
    private Toolbar toolbar;

    /**
     * Rows come from the places query, where column 0 is the literal type and column 1 is the
     * place _id, so name here holds that id and is passed under each detail activity's
     * ARG_ITEM_ID.
     */
    private AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            Cursor item = (Cursor) mAdapter.getItem(position);
            String name = item.getString(1);
            String type = item.getString(0);
            Intent intent;

            // With the shown query every row has type 'places', so a tap reaches the
            // PlaceDetailActivity case; a type matching no case starts nothing.
            switch (type) {
                case "persons":
                    intent = new Intent(getActivity(), PersonDetailActivity.class);
                    intent.putExtra(ARG_ITEM_ID, name);
                    startActivity(intent);
                    break;
                case "tags":
                    intent = new Intent(getActivity(), TagDetailActivity.class);
                    intent.putExtra(ARG_ITEM_ID, name);
                    startActivity(intent);
                    break;
                case "events":
                    intent = new Intent(getActivity(), EventDetailActivity.class);
                    intent.putExtra(EventDetailActivity.ARG_ITEM_ID, name);
                    startActivity(intent);
                    break;
                case "places":
                    intent = new Intent(getActivity(), PlaceDetailActivity.class);
                    intent.putExtra(PlaceDetailActivity.ARG_ITEM_ID, name);
                    startActivity(intent);
                    break;

            }
        }
    };

    public RouteDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here. Without ARG_ITEM_ID no loader starts, _ID keeps
        // any value set earlier, and the view stays unfilled.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            _ID = getArguments().getString(ARG_ITEM_ID);
            // Loader id 0 with no args; onCreateLoader ignores both and builds its URI from _ID.
            getLoaderManager().initLoader(0, null, this);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        View rootView = inflater.inflate(R.layout.route_detail, container,
                false);
        rView = rootView;
        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri;
        baseUri = RoutesContract.RouteCol.CONTENT_URI;
        // Appends the id as a path segment, e.g. id "5" gives CONTENT_URI/5, so the URI alone
        // picks the route and no selection is passed.
        baseUri=baseUri.buildUpon().appendPath(_ID).build();
        return new CursorLoader(getActivity(), baseUri, ROUTES_PROJECTION, null, null, "_ID");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        final String langStub;
        // Drives every language choice below; for the title, content and caption a null value is
        // treated like "pl".
        langStub = Utils.getLang(getContext());
        if (cursor != null) {
            // Only the first row is used; Route reads its fields from the cursor at this position.
            cursor.moveToFirst();
            Route route = new Route(cursor);
            Activity activity = getActivity();

            // The toolbar belongs to the host activity's layout, not to rView, so the host needs
            // an R.id.toolbar with a toolbar_title child.
            toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            // Any other language takes the English title, HTML content and caption.
            if (langStub == null || langStub.equals("pl")) {

                ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(route.getTitle());
                ((WebView) rView.findViewById(R.id.route_detail)).loadData(route.getContent(),
                        "text/html; charset=utf-8", "utf-8");
                ((TextView) rView.findViewById(R.id.caption)).setText(route.caption);
            }
            else{
                ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(route.getTitleen());
                ((WebView) rView.findViewById(R.id.route_detail)).loadData(route.getContentEn(),
                                "text/html; charset=utf-8", "utf-8");
                ((TextView) rView.findViewById(R.id.caption)).setText(route.captionen);
            }
            ((WebView) rView.findViewById(R.id.route_detail)).getSettings().setDefaultFontSize(16);
            ImageView iview = (ImageView) rView.findViewById(R.id.route_detail_img);
            final ProgressBar mProgress = (ProgressBar) rView.findViewById(R.id.route_progress_img);

            // The image is cached in the files directory under the route's file path. If the file
            // exists it is decoded directly; if it is missing or decoding throws, the remote URL
            // and this local path go to DownloadImageTask along with the image view and progress
            // bar.
            File file = new File(activity.getFilesDir(), route.getFilePath());
            if (file.exists()) {
                try {
                    Bitmap bitmap = Utils.decodeFile(file);
                    iview.setImageBitmap(bitmap);
                    // The progress bar is hidden and the image shown here only on the local path;
                    // on the download path the task receives both views.
                    mProgress.setVisibility(View.GONE);
                    iview.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    new DownloadImageTask(iview, mProgress).execute(route.getImageUrl(), file.getPath());
                }
            } else {
                new DownloadImageTask(iview, mProgress).execute(route.getImageUrl(), file.getPath());
            }

            DatabaseHelper mDbHelper = new DatabaseHelper(getContext()) ;
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            // Places are stored on the route as a comma list; splitIds turns it into one bind
            // argument per id and placeholders adds a matching ? for each, so the ids never enter
            // the SQL text.
            final String[] placeIds = splitIds(String.valueOf(route.getPlaces()));
            // Columns are aliased so the binder can read them by index: 0 type, 1 _id, 2
            // sortfield, 3 image, 4 name, 5 nameen, 6 secondline. Type is always the literal
            // 'places' and image is always empty here.
            String selectQuery = "SELECT 'places' as type, p._ID as _id, p.title as sortfield, '' as image, p.title as name, p.titleen as nameen, p.adressline as secondline " +
                    "FROM places p " +
                    "WHERE p._ID IN ("+placeholders(placeIds.length)+") " +
                    "ORDER BY sortfield, _ID";
            ListView listView = (ListView) rView.findViewById(R.id.content_route_detail_list);
            listView.setDivider(new ColorDrawable(getResources().getColor(R.color.graphite)));
            // One-pixel graphite divider; its height also enters the list height sum below.
            listView.setDividerHeight(1);
            try {
                // If this throws, the error is only logged and the adapter is built with whatever
                // listCursor held before.
                listCursor = db.rawQuery(selectQuery, placeIds);
            }
            catch (Exception ex) {
                Log.e("MyApp", ex.getMessage());
            }

            // Maps name, nameen, type and image, which sit at cursor indexes 4, 5, 0 and 3; the
            // binder below handles each of these indexes itself.
            String[] fromColumns = {"name","nameen", "type", "image"};
            int[] toViews = {R.id.p_text,R.id.p_texten, R.id.p_text2, R.id.p_icon};

            mAdapter = new SimpleCursorAdapter(getContext(),
                    R.layout.route_detail_list_content, listCursor, fromColumns, toViews,
                    CursorAdapter.FLAG_AUTO_REQUERY);
            // Returning true on every call tells SimpleCursorAdapter the view is already bound, so
            // its default text binding never runs.
            mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    String type = cursor.getString(0);
                    // Polish name, shown only when the language is "pl".
                    if (columnIndex == 4) {
                        if (!langStub.equals("pl")){
                            view.setVisibility(View.GONE);
                        }
                        else {
                            ((TextView) view).setText(cursor.getString(columnIndex));
                        }
                    } else if (columnIndex == 5) {
                        // English name, shown only for "en", falling back to the Polish name at
                        // index 4 when nameen is null or empty. For a language that is neither
                        // "pl" nor "en", both name views are hidden.
                        if (!langStub.equals("en")){
                            view.setVisibility(View.GONE);
                        }
                        else {
                            if (cursor.getString(columnIndex) == null || cursor.getString(columnIndex).equals("")){
                                ((TextView) view).setText(cursor.getString(4));
                            }
                            else {
                                ((TextView) view).setText(cursor.getString(columnIndex));
                            }
                            view.setVisibility(View.VISIBLE);
                        }
                    } else if (columnIndex == 0) {
                        // The type column's view shows the address line at index 6 for places, not
                        // the type text; other types hide it.
                        if (type.equals("places")) {
                            String data = cursor.getString(6);
                            ((TextView) view).setText(data);
                        } else {
                            view.setVisibility(View.GONE);
                        }
                    } else if (columnIndex == 3) {
                        // Places, persons and events get fixed icons; other types read the image
                        // column as JSON holding filename and webpath.
                        if (type.equals("places")) {
                            ((ImageView) view).setImageResource(R.mipmap.ic_miejsceobw);
                        } else if (type.equals("persons")) {
                            ((ImageView) view).setImageResource(R.mipmap.ic_losoba_obw);
                        } else if (type.equals("events")) {
                            ((ImageView) view).setImageResource(R.mipmap.ic_kalendarzobw);
                        } else if (!"".equals(cursor.getString(columnIndex))) {
                            String fileString = cursor.getString(columnIndex);
                            // This progress bar is not added to any layout; it is handed to
                            // DownloadImageTask alongside the image view.
                            ProgressBar pr = new ProgressBar(getActivity());
                            ImageView img = (ImageView) view;
                            try {
                                JSONObject iconOb = new JSONObject(fileString);
                                String filename = iconOb.getString("filename");
                                String webpath = iconOb.getString("webpath");
                                // An icon JSON with an empty filename or webpath leaves the view
                                // as it was.
                                if ("".equals(filename) || "".equals(webpath)) {
                                    return true;
                                }
                                File file = new File(getContext().getFilesDir(), filename);
                                // For example webpath "/icons" and filename "a.png" give host +
                                // "/icons/a.png"; the same filename is the local cache name.
                                String fileUrl = Utils.getHost() + webpath + "/" + filename;
                                if (file.exists()) {
                                    try {
                                        Bitmap bitmap = Utils.decodeFile(file);
                                        img.setImageBitmap(bitmap);
                                        pr.setVisibility(View.GONE);
                                        img.setVisibility(View.VISIBLE);
                                    } catch (IOException e) {
                                        img.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    new DownloadImageTask(img, pr).execute(fileUrl, file.getPath());
                                }
                            } catch (JSONException e) {
                                img.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            view.setVisibility(View.INVISIBLE);
                        }
                    }
                    return true;
                }
            });
            listView.setAdapter(mAdapter);
            // Give the list the full height of its rows so it does not scroll on its own
            int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View listItem = mAdapter.getView(i, null, listView);
                if (listItem instanceof ViewGroup) {
                    // WRAP_CONTENT params let measure report the row's natural height.
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // measure(0, 0) measures with unspecified width and height, so each row reports
                // the size its content wants.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams par = listView.getLayoutParams();
            // Dividers sit only between rows, hence count - 1. For example padding 8 + 8, three
            // rows of 60 and divider 1 give 16 + 180 + 2 = 198.
            par.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1));
            listView.setLayoutParams(par);
            // Set after the adapter, since the handler reads rows through mAdapter.
            listView.setOnItemClickListener(mMessageClickedHandler);

            // Tag ids go through the same split and placeholder steps as place ids; this query
            // sets no row order.
            final String[] tagIds = splitIds(String.valueOf(route.getTags()));
            final String query = "SELECT t._ID, t.title, t.titleen, t.icon " +
                    "FROM tags t " +
                    "WHERE t._ID IN ("+placeholders(tagIds.length)+") ";
            try {
                Cursor clistCursor = db.rawQuery(query, tagIds);
                if (clistCursor != null) {
                    if (clistCursor.moveToFirst()) {
                        LinearLayout linearLayout = (LinearLayout) rView.findViewById(R.id.tags_pane);
                        do {
                            // A tag whose icon column (index 3) is empty gets no button.
                            if (!"".equals(clistCursor.getString(3))) {
                                final String _tagId = clistCursor.getString(0);
                                final ImageButton ibutton = new ImageButton(getContext());
                                ProgressBar pr = new ProgressBar(getContext());
                                // Square button sized by Utils.getRemoteIconWidth, with weight 1
                                // so the buttons share the pane's width.
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.getRemoteIconWidth(getContext()), Utils.getRemoteIconWidth(getContext()), 1);
                                params.gravity = Gravity.CENTER;
                                params.setMargins(0, 0, 0, 0);
                                ibutton.setLayoutParams(params);
                                ibutton.setBackgroundColor(getResources().getColor(R.color.buttonColor));
                                ibutton.setPadding(0, 0, 0, 0);
                                ibutton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                ibutton.setAdjustViewBounds(true);
                                // Reads the theme's selectableItemBackground for touch feedback;
                                // setBackgroundResource replaces the colour set above, and the
                                // TypedArray is recycled once read.
                                int[] attrs = new int[]{android.R.attr.selectableItemBackground};
                                TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
                                int backgroundResource = typedArray.getResourceId(0, 0);
                                ibutton.setBackgroundResource(backgroundResource);
                                typedArray.recycle();
                                try {
                                    JSONObject iconOb = new JSONObject(clistCursor.getString(3));
                                    String filename = iconOb.getString("filename");
                                    String webpath = iconOb.getString("webpath");
                                    // Same URL pattern as the list icons: host, then webpath, a
                                    // slash and the filename.
                                    String fileUrl = Utils.getHost()+webpath+"/"+filename;
                                    File tagfile = new File(getActivity().getFilesDir(), filename);
                                    if (tagfile.exists()) {
                                        try {
                                            Bitmap bitmap = Utils.decodeFile(tagfile);
                                            ibutton.setImageBitmap(bitmap);
                                        } catch (IOException e) {
                                            // Same cache-then-download order as the route image;
                                            // on the local path the progress bar is left
                                            // untouched.
                                            new DownloadImageTask(ibutton, pr).execute(fileUrl, tagfile.getPath());
                                        }
                                    } else {
                                        new DownloadImageTask(ibutton, pr).execute(fileUrl, tagfile.getPath());
                                    }

                                } catch (JSONException e) {
                                    Log.i("FUCKUP", "FROM asap");
                                    // A bad icon JSON skips the rest of this row; in a do-while,
                                    // continue still runs moveToNext, so the loop goes on to the
                                    // next tag without adding this button.
                                    continue;
                                }

                                linearLayout.addView(ibutton);
                                // _tagId is captured per row, so each button opens its own tag.
                                ibutton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getActivity(), TagDetailActivity.class);
                                        intent.putExtra(ARG_ITEM_ID, _tagId);
                                        startActivity(intent);
                                    }
                                });
                            }
                        } while (clistCursor.moveToNext());

                    }
                    // Closed here, while listCursor stays open because the adapter reads from it.
                    clistCursor.close();
                }
            } catch (Exception e) {
                // A failure in the tag query or loop is logged and the remaining tags are not
                // shown.
                Log.e("MyApp", e.getMessage());
            }

        }
    }

    /**
     * Nothing is released here: the list reads listCursor from a direct query, not the loader's
     * cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Splits a comma list, trims each part and drops the quotes the JSON array text keeps. For
     * example, "3, 7,12" gives ["3","7","12"], "a","b" gives [a, b], and "" gives [""].
     */
    private static String[] splitIds(String list) {
        // split drops trailing empty parts, so "3,7," gives two ids.
        String[] ids = list.split(",");
        for (int i = 0; i < ids.length; i++) {
            // Quotes go after trimming, so a part like ` "5" ` becomes 5.
            ids[i] = ids[i].trim().replace("\"", "");
        }
        return ids;
    }

    /**
     * Builds count question marks joined by commas, e.g. 3 gives "?,?,?" and 0 gives an empty
     * string; the count must match the length of the bind array passed to rawQuery.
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

    /**
     * Opens RoutesActivity with the static _ID; does nothing until an id has been set.
     */
    public void seeMap(View v) {
        if (_ID != null) {
            Intent intent = new Intent(getActivity(), RoutesActivity.class);
            intent.putExtra(ARG_ITEM_ID, _ID);
            startActivity(intent);
        }
    }

}
