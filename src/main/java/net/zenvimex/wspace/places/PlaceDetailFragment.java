/*
 * Shows one place's details. onCreate starts a CursorLoader for the id taken from the arguments.
 * When the row arrives, onLoadFinished fills the host activity's toolbar, a WebView with the
 * content for the current language, a header image with its caption, a list of related persons,
 * events and routes, and a row of tag buttons. The related items and tags are read with direct SQL
 * against the app database, using id lists stored on the place and bound through idPlaceholders.
 * Taps on list rows and tag buttons open the matching detail activity with the item id as an
 * extra.
 */
package net.zenvimex.wspace.places;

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
import java.util.ArrayList;
import java.util.List;

import net.zenvimex.wspace.R;
import net.zenvimex.wspace.events.EventDetailActivity;
import net.zenvimex.wspace.helpers.DatabaseHelper;
import net.zenvimex.wspace.helpers.DownloadImageTask;
import net.zenvimex.wspace.helpers.ListItemStub;
import net.zenvimex.wspace.helpers.Utils;
import net.zenvimex.wspace.persons.PersonDetailActivity;
import net.zenvimex.wspace.routes.RoutesActivity;
import net.zenvimex.wspace.tags.TagDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the loader callbacks so the place row is delivered asynchronously to onLoadFinished,
 * where all view filling happens.
 */
public class PlaceDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Arguments key under which callers must put the place id as a String.
     */
    public static String ARG_ITEM_ID = "item_id";
    /**
     * Static, so every instance of this fragment shares it; onCreate writes it and onCreateLoader
     * reads it to build the single-place URI.
     */
    public static String _ID;
    private Toolbar toolbar;
    /**
     * Result of the related-items union query, handed to mAdapter; keeps its earlier value (null
     * on first load) if the query throws.
     */
    private Cursor listCursor;
    private SimpleCursorAdapter mAdapter;
    /**
     * Root view kept from onCreateView so onLoadFinished can look up the detail widgets later.
     */
    private View rView;
    private List<ListItemStub> data = new ArrayList<>();
    /**
     * Columns requested from the places provider; the resulting cursor is passed to the Place
     * constructor.
     */
    String[] PLACE_PROJECTION = new String[]{
            "_ID",
            "title",
            "titleen",
            "contenten",
            "content",
            "latlang",
            "events",
            "tags",
            "routes",
            "persons",
            "image",
            "adressline",
            "caption",
            "captionen"
    };
    /**
     * An empty public constructor lets the framework re-create the fragment from its saved state.
     */
    public PlaceDetailFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the id argument no loader is started and the layout stays unfilled;
        // getArguments() must not be null here.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            _ID = getArguments().getString(ARG_ITEM_ID);
            LoaderManager mgr = getLoaderManager();
            // Loader id 0; initLoader reuses an existing loader with this id, so after a
            // configuration change the last result is delivered again rather than queried anew.
            mgr.initLoader(0, null, this);

        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_place_detail, container, false);
        rView = rootView;
        return rootView;
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri;

        baseUri = PlacesContract.PlaceCol.CONTENT_URI;
        // Appends the id as a path segment, e.g. id "12" gives CONTENT_URI/12, so the provider
        // returns just that place.
        baseUri = baseUri.buildUpon().appendPath(_ID).build();

        return new CursorLoader(getActivity(), baseUri, PLACE_PROJECTION, null, null, "_ID");
    }
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, final Cursor cursor) {
        // Language code used throughout: "pl" picks the title, content and caption from the plain
        // columns, and list rows show their English name only when it equals "en".
        final String langStub = Utils.getLang(getContext());

        if(cursor==null){
            Log.i("cursor", "null");
        }else{
            // Only the first row is used; the single-id URI is expected to return exactly one.
            cursor.moveToFirst();

            Place current_place = new Place(cursor);

            String title;


            final Activity activity = getActivity();
            toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            title = current_place.getTitle();
            // Any language other than "pl" falls back to the English title.
            if (!langStub.equals("pl")) title = current_place.getTitleEn();
            // Layouts differ in whether the toolbar has a separate subtitle view; the address goes
            // there when it exists.
            if (toolbar.findViewById(R.id.toolbar_subtitle) != null) {
                ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title);
                ((TextView) toolbar.findViewById(R.id.toolbar_subtitle)).setText(current_place.getAddressLine());
            } else {
                // No subtitle view: show the address next to the title
                ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title + ", " + current_place.getAddressLine());
            }

            TextView caption_tv = (TextView) rView.findViewById(R.id.caption);
            // The HTML content and the caption are chosen by the same language test as the title.
            if(langStub.equals("pl")) {
                ((WebView) rView.findViewById(R.id.place_detail)).loadData(current_place.getContent(), "text/html; charset=utf-8", "utf-8");
                caption_tv.setText(current_place.caption);
            }else{
                ((WebView) rView.findViewById(R.id.place_detail)).loadData(current_place.getContentEn(), "text/html; charset=utf-8", "utf-8");
                caption_tv.setText(current_place.captionen);
            }

            ((WebView) rView.findViewById(R.id.place_detail)).getSettings().setDefaultFontSize(16);

            final ImageView imgView = (ImageView) rView.findViewById(R.id.place_detail_img);
            final ProgressBar pbar = (ProgressBar) rView.findViewById(R.id.place_progress_img);
            // The image file name from the place is resolved inside the app's private files
            // directory, where downloaded images are cached.
            File file = new File(activity.getFilesDir(), current_place.getFilePath());
            if (file.exists()) {
                try {
                    // A decode failure is handled like a missing file: download again if possible,
                    // otherwise show a placeholder.
                    Bitmap bitmap = Utils.decodeFile(file);
                    imgView.setImageBitmap(bitmap);
                    pbar.setVisibility(View.GONE);
                    imgView.setVisibility(View.VISIBLE);
                    caption_tv.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    // Downloads only when sync is active and a network is available; the task
                    // receives the views to update plus the source URL and the target file path.
                    if(Utils.isSyncActive(getContext()) && Utils.isNetworkConnectionAvailable(getContext())) new DownloadImageTask(imgView, pbar, caption_tv).execute(current_place.getImageUrl(), file.getPath());
                    else {
                        pbar.setVisibility(View.GONE);
                        // This branch runs when sync is off or there is no network, so "network
                        // available" here means sync is off (is_offline image); no network shows
                        // no_photo.
                        if (Utils.isNetworkConnectionAvailable(getContext())) imgView.setImageResource(R.drawable.is_offline);
                        else imgView.setImageResource(R.drawable.no_photo);
                        imgView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if(Utils.isSyncActive(getContext()) && Utils.isNetworkConnectionAvailable(getContext())) new DownloadImageTask(imgView, pbar, caption_tv).execute(current_place.getImageUrl(), file.getPath());
                else {
                    pbar.setVisibility(View.GONE);
                    if (Utils.isNetworkConnectionAvailable(getContext())) imgView.setImageResource(R.drawable.is_offline);
                    else imgView.setImageResource(R.drawable.no_photo);
                    imgView.setVisibility(View.VISIBLE);
                }
            }
            /**
             * Dependencies
             */
            SQLiteDatabase db = (new DatabaseHelper(getContext())).getReadableDatabase();
            // One argument list collects the ids for all three IN clauses in the order events,
            // routes, persons, matching the order of their "?" placeholders in selectQuery.
            List<String> queryArgs = new ArrayList<>();
            String eventsIn = idPlaceholders(current_place.getEvents(), queryArgs);
            String routesIn = idPlaceholders(current_place.getRoutes(), queryArgs);
            String personsIn = idPlaceholders(current_place.getPersons(), queryArgs);
            // Each branch maps its table to the same eight columns: type, _id, sortfield, image,
            // name, nameen, secondline, sorttype. Ordering by sorttype then sortfield puts persons
            // ('0', by last name) first, then events ('1', by title), then routes ('2', by title);
            // UNION also drops fully identical rows.
            String selectQuery =
                    "SELECT 'events' as type, e._ID as _id, e.title as sortfield, e.image as image, e.title as name, e.titleen as nameen, e.stringdate as secondline, '1' as sorttype FROM events e WHERE e._ID IN ("+eventsIn+")"+
                    " UNION SELECT 'routes' as type, r._ID as _id, r.title as sortfield, r.icon as image, r.title as name, r.titleen as nameen, '' as secondline, '2' as sorttype FROM routes r WHERE r._ID IN ("+routesIn+")"+
                    " UNION SELECT 'persons' as type, p._ID as _id, p.lastname as sortfield, p.image as image, (p.firstname || ' ' || p.lastname) as name, (p.firstname || ' ' || p.lastname) as nameen, '' as secondline, '0' as sorttype FROM persons p WHERE p._ID IN ("+personsIn+") ORDER BY sorttype, sortfield";

            ListView lView = (ListView) rView.findViewById(R.id.content_place_detail_list);
            // The divider height set here is also used in the list height calculation further
            // down.
            lView.setDivider(new ColorDrawable(getResources().getColor(R.color.graphite)));
            lView.setDividerHeight(1);

            try{
                // A failed query is only logged, and the adapter is then built on whatever
                // listCursor already holds.
                listCursor = db.rawQuery( selectQuery, queryArgs.toArray(new String[0]) );
            }catch(Exception e){
                Log.e("MyApp", e.getMessage());
            }

            String[] fromColumns = new String[] {"name", "nameen", "type", "image"};
            int[] toViews = new int[]{R.id.p_text, R.id.p_texten, R.id.p_text2, R.id.p_icon};
            // The four source columns bind to the row views in order: name to p_text, nameen to
            // p_texten, type to p_text2, image to p_icon.
            mAdapter = new SimpleCursorAdapter(getContext(),R.layout.place_detail_list_content, listCursor, fromColumns, toViews, CursorAdapter.FLAG_AUTO_REQUERY);

            // The binder returns true for every column, so SimpleCursorAdapter never applies its
            // default binding. Its columnIndex values are positions in the union's select list: 0
            // type, 3 image, 4 name, 5 nameen, 6 secondline.
            mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){
                @Override
                public boolean setViewValue(View view, Cursor c, int columnIndex) {
                    // Column 0 holds the row type ("events", "routes" or "persons") and drives
                    // every per-column decision below.
                    String type = c.getString(0);
                    if(columnIndex==4){ //name_pl
                        if(!langStub.equals("pl")){
                            view.setVisibility(View.GONE);
                        }else{
                            ((TextView)view).setText(c.getString(columnIndex));
                            // Routes and persons have no second line, so their name view loses its
                            // margins.
                            if(type.equals("routes") || type.equals("persons")) {
                                LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                                lParams.setMargins(0, 0, 0, 0);
                                view.setLayoutParams(lParams);
                            }
                        }
                    }else if(columnIndex==5){ //name_en
                        if(!langStub.equals("en")){
                            view.setVisibility(View.GONE);
                        }else{
                            // An empty or null English name falls back to column 4; for persons
                            // both columns hold the same "firstname lastname" text.
                            if(c.getString(columnIndex)!=null && !c.getString(columnIndex).equals(""))((TextView)view).setText(c.getString(columnIndex)); else ((TextView)view).setText(c.getString(4));
                            view.setVisibility(View.VISIBLE);
                            if(type.equals("routes") || type.equals("persons")) {
                                LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                                lParams.setMargins(0, 0, 0, 0);
                                view.setLayoutParams(lParams);
                            }
                        }
                    }else if(columnIndex==0){
                        // The p_text2 view, bound from the type column, actually shows secondline
                        // (the event's stringdate) and is hidden for routes and persons.
                        Log.i("DEPENDENCIES", "type: "+type);
                        if(type.equals("events")){
                            String data = c.getString(6);
                            Log.i("DEPENDENCIES", "data: "+data);
                            ((TextView)view).setText(data);
                        }else{
                            view.setVisibility(View.GONE);
                        }
                    }else if(columnIndex==3){
                        // Persons and events get fixed mipmap icons, while routes use their stored
                        // icon JSON with "filename" and "webpath" keys.
                        if(type.equals("persons")){
                            ((ImageView)view).setImageResource(R.mipmap.ic_losoba_obw);
                        }else if(type.equals("events")){
                            ((ImageView)view).setImageResource(R.mipmap.ic_kalendarzobw);
                        }else{
                            String filename, webpath, icondata;
                            JSONObject iconObject;

                            if(!"".equals(c.getString(columnIndex))){
                                icondata = c.getString(columnIndex);
                                // This progress bar is never attached to the layout; it only gives
                                // DownloadImageTask a view to hide.
                                final ProgressBar pbar = new ProgressBar(getContext());
                                ImageView iconView = (ImageView) view;
                                // The icon width is overridden only when the configured remote
                                // icon width is positive; otherwise the layout width stays.
                                if(Utils.getRemoteIconWidth(getContext())>0){
                                    ViewGroup.LayoutParams params = iconView.getLayoutParams();
                                    params.width = Utils.getRemoteIconWidth(getContext());
                                    iconView.setLayoutParams(params);
                                }
                                try {
                                    iconObject = new JSONObject(icondata);
                                    filename = iconObject.getString("filename");
                                    webpath = iconObject.getString("webpath");
                                    // An empty filename or webpath leaves the view as it is,
                                    // without hiding it.
                                    if("".equals(filename) || "".equals(webpath)) return true;
                                } catch (JSONException e) {
                                    iconView.setVisibility(View.INVISIBLE);
                                    return true;
                                }
                                File file = new File(getContext().getFilesDir(), filename);
                                // For example, webpath "/icons" and filename "r.png" give host +
                                // "/icons/r.png", and the cached copy is files/r.png.
                                String imageurl = Utils.getHost() + webpath + "/" + filename;
                                if (file.exists()) {
                                    try {
                                        Bitmap bitmap = Utils.decodeFile(file);
                                        iconView.setImageBitmap(bitmap);
                                        pbar.setVisibility(View.GONE);
                                        iconView.setVisibility(View.VISIBLE);
                                    } catch (IOException e) {
                                        // Unlike the header image, a list icon whose cached file
                                        // fails to decode is just hidden and not downloaded again.
                                        iconView.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    // A missing icon is downloaded to the cache path with no check
                                    // of sync or network state.
                                    new DownloadImageTask(iconView, pbar).execute(imageurl, file.getPath() );
                                }
                            }else{
                                view.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    return true;
                }
            });

            lView.setAdapter(mAdapter);

            // Measures every row so the list can be given a fixed height that shows all rows at
            // once instead of scrolling.
            int totalHeight = lView.getPaddingTop() + lView.getPaddingBottom();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View listItem = mAdapter.getView(i, null, lView);
                if (listItem instanceof ViewGroup) listItem.setLayoutParams(new
                        ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            android.view.ViewGroup.LayoutParams params = lView.getLayoutParams();
            // Example: top and bottom padding 8 each, three rows measuring 60 each, divider 1
            // gives 16 + 180 + 1 × 2 = 198.
            params.height = totalHeight + (lView.getDividerHeight() * (mAdapter.getCount() - 1));
            lView.setLayoutParams(params);


            lView.setOnItemClickListener(mMessageClickedHandler);

            // The tag query gets its own argument list because it runs as a separate rawQuery.
            List<String> tagArgs = new ArrayList<>();
            String selectTagsQuery =
                    "SELECT t._ID, t.title, t.titleen, t.icon FROM tags t WHERE t._ID IN (" + idPlaceholders(current_place.getTags(), tagArgs) + ") ";

            try{
                /**
                 * Fill tags list
                 */
                Cursor c = db.rawQuery( selectTagsQuery, tagArgs.toArray(new String[0]) );
                if (c != null ) {
                    if  (c.moveToFirst()) {
                        LinearLayout tags_list = (LinearLayout) rView.findViewById(R.id.tags_pane);
                        do {
                            // continue in a do-while jumps to the moveToNext() condition, so a tag
                            // with an empty icon is skipped rather than ending the loop.
                            if("".equals(c.getString(3))) continue;
                            // Copied to a final local so the click listener created below can
                            // capture it.
                            final String tagId = c.getString(0);
                            String filename, webpath;
                            JSONObject iconObject;

                            ImageButton tagButton = new ImageButton(getContext());
                            // Square buttons sized by the remote icon width, each with weight 1 so
                            // they share the row's width.
                            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(Utils.getRemoteIconWidth(getContext()), Utils.getRemoteIconWidth(getContext()), 1.0f);
                            params1.gravity = Gravity.CENTER;
                            params1.setMargins(0, 0, 0, 0);
                            tagButton.setLayoutParams(params1);
                            tagButton.setBackgroundColor(getResources().getColor(R.color.buttonColor));
                            tagButton.setPadding(0,0,0,0);
                            tagButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            tagButton.setAdjustViewBounds(true);
                            // Resolves the theme's selectableItemBackground to a resource id;
                            // because it is applied after the background colour, it becomes the
                            // button's background.
                            int[] attrs1 = new int[] { android.R.attr.selectableItemBackground };
                            TypedArray ta1 = getContext().obtainStyledAttributes(attrs1);
                            int backgroundResource1 = ta1.getResourceId(0, 0);
                            tagButton.setBackgroundResource(backgroundResource1);
                            ta1.recycle();
                            // Unparseable icon JSON or a missing "filename" or "webpath" key skips
                            // the tag without adding a button.
                            try {
                                iconObject = new JSONObject(c.getString(3));
                                try {
                                    filename = iconObject.getString("filename");
                                    webpath = iconObject.getString("webpath");
                                } catch (JSONException e) {
                                    continue;
                                }
                            } catch (JSONException e) {
                                continue;
                            }
                            String imageurl = Utils.getHost() + webpath + "/" + filename;
                            File tagFile = new File(getContext().getFilesDir(), filename);

                            // Unlike list icons, a tag icon that fails to decode is downloaded
                            // again.
                            if (tagFile.exists()) {
                                try {
                                    Bitmap bitmap = Utils.decodeFile(tagFile);
                                    tagButton.setImageBitmap(bitmap);
                                } catch (IOException e) {
                                    final ProgressBar pbar2 = new ProgressBar(getContext());
                                    new DownloadImageTask(tagButton, pbar2).execute(imageurl, tagFile.getPath() );
                                }
                            } else {
                                final ProgressBar pbar1 = new ProgressBar(getContext());
                                new DownloadImageTask(tagButton, pbar1).execute(imageurl, tagFile.getPath() );
                            }
                            tags_list.addView(tagButton);
                            tagButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getContext(), TagDetailActivity.class);
                                    intent.putExtra("item_id", tagId);
                                    startActivity(intent);
                                }
                            });

                            } while (c.moveToNext());
                    }
                    // The cursor is closed only on this normal path, after the loop ends.
                    c.close();
                }
            }catch(Exception e){
                Log.e("MyApp", e.getMessage());
            } finally {
                // Runs after both the tag query and the earlier related-items query, closing the
                // database whether or not the tag step threw.
                if(db!=null) db.close();
            }
        }

    }


    /**
     * Turns a comma-separated id string into "?" placeholders and appends the trimmed ids, without
     * the quotes the JSON array text keeps, to args in the same order. For example, "3, 7,,9" gives
     * "?,?,?" and adds "3", "7", "9", and "a","b" adds a and b. Blank entries are skipped. A null
     * or all-blank string returns "" and adds nothing.
     */
    private static String idPlaceholders(String ids, List<String> args) {
        StringBuilder sb = new StringBuilder();
        if (ids == null) return "";
        for (String id : ids.split(",")) {
            String value = id.trim().replace("\"", "");
            if (value.isEmpty()) continue;
            if (sb.length() > 0) sb.append(",");
            sb.append("?");
            args.add(value);
        }
        return sb.toString();
    }

    /**
     * Opens the detail screen for the tapped related-items row.
     */
    private AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            // entity stays -1 for a type not listed below, so neither switch case matches and no
            // activity is started.
            int entity = -1;
            final int ROUTE = 1;
            final int TAG = 2;
            final int PERSON = 0;
            final int EVENT = 3;

            // getItem returns the adapter's cursor moved to the tapped row; column 0 is the type
            // and column 1 the _id from the union query.
            Cursor c = (Cursor) mAdapter.getItem(position);
            String itemId = c.getString(1);
            switch (c.getString(0)) {
                case "routes":
                    entity = ROUTE;
                    break;
                case "tags":
                    entity = TAG;
                    break;
                case "persons":
                    entity = PERSON;
                    break;
                case "events":
                    entity = EVENT;
                    break;
            }

            switch(entity){
                case EVENT:
                    Intent eventIntent = new Intent(getContext(), EventDetailActivity.class);
                    // Events are keyed by EventDetailActivity.ARG_ITEM_ID, whereas the other
                    // targets take the literal "item_id" extra.
                    eventIntent.putExtra(EventDetailActivity.ARG_ITEM_ID, itemId);
                    startActivity(eventIntent);
                    break;
                case ROUTE:
                    Intent routeIntent = new Intent(getContext(), RoutesActivity.class);
                    routeIntent.putExtra("item_id", itemId);
                    startActivity(routeIntent);
                    break;
                case TAG:
                    Intent tagIntent = new Intent(getContext(), TagDetailActivity.class);
                    tagIntent.putExtra("item_id", itemId);
                    startActivity(tagIntent);
                    break;
                case PERSON:
                    Intent intent = new Intent(getContext(), PersonDetailActivity.class);
                    intent.putExtra("item_id", itemId);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Nothing is released here; the widgets keep whatever onLoadFinished bound.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
