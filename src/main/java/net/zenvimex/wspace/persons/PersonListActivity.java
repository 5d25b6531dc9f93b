/*
 * Shows the locally stored persons in a RecyclerView fed by a CursorLoader on the persons content
 * URI, filtered by the SearchView text, and opens a person's details either in a side pane or in
 * PersonDetailActivity. Search text goes into a Bundle, restartLoader rebuilds the loader through
 * onCreateLoader, and onLoadFinished hands the resulting cursor to PersonListCursorAdapter. Each
 * bound row takes its thumbnail from a cached file, or starts DownloadImageTask, which saves the
 * download to that same file. currentID holds the person shown in the detail pane and is shared by
 * the startup intent, the first loaded row, row clicks and the portrait rotation handoff.
 */
package net.zenvimex.wspace.persons;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import net.zenvimex.wspace.AboutActivity;
import net.zenvimex.wspace.FaqActivity;
import net.zenvimex.wspace.FundationActivity;
import net.zenvimex.wspace.R;
import net.zenvimex.wspace.SettingsActivity;
import net.zenvimex.wspace.helpers.CursorRecyclerViewAdapter;
import net.zenvimex.wspace.helpers.MenuHelper;
import net.zenvimex.wspace.helpers.Utils;

/**
 * An activity representing a list of Persons. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link PersonDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 */
public class PersonListActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener{

    /** Debug tag */
    private String TAG = "PersonListActivity";

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;

    private GoogleApiClient client;
    /**
     * Id of the person in the detail pane; null until one is chosen by the launching intent, the
     * first loaded row or a row click, and it decides whether turning to portrait hands over to
     * PersonDetailActivity.
     */
    String currentID;
    /**
     * Created in onCreate with no cursor; onLoadFinished and onLoaderReset swap the cursor it
     * reads.
     */
    PersonListCursorAdapter mAdapter;
    /**
     * Columns are read by index elsewhere: PersonListItem.fromCursor takes 0 to 3 as id, first
     * name, last name and image JSON, and onLoadFinished takes column 0 as the id, so reordering
     * this array breaks both.
     */
    String[] LIST_PROJECTION = {
            PersonsContract.PersonCol.COLUMN_NAME_ID,
            PersonsContract.PersonCol.COLUMN_NAME_FIRSTNAME,
            PersonsContract.PersonCol.COLUMN_NAME_LASTNAME,
            PersonsContract.PersonCol.COLUMN_NAME_IMAGE
    };
    /**
     * Bundle key under which the search text is passed to restartLoader and read back in
     * onCreateLoader.
     */
    public static String QUERY = "query";
    /**
     * Kept from onCreateOptionsMenu so onQueryTextSubmit can reach the SearchView.
     */
    private Menu mOptionsMenu;
    /**
     * Filter used by the latest loader; empty means unfiltered, which onLoadFinished uses to tell
     * an empty table from a search with no matches.
     */
    private String mQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_list);

        Utils.setLang(this);

        MenuHelper.initMenuViews(this, R.id.menu_person);

        // Loader id 0 is the same id the search callbacks restart; with no args this first load is
        // unfiltered.
        getSupportLoaderManager().initLoader(0, null, this);
        View recyclerView = findViewById(R.id.person_list);
        assert recyclerView != null;
        // The adapter starts with no cursor and shows no rows until onLoadFinished passes one.
        mAdapter = new PersonListCursorAdapter(this, null);
        setupRecyclerView((RecyclerView) recyclerView);

        // The detail container exists only in some layouts; its presence alone switches on
        // two-pane mode.
        if (findViewById(R.id.person_list_detail_container) != null) {
            // The detail container view will be present only in the
            // large-screen layouts.
            // If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;
        }

        // If we are on two pane mode start selected item with item id from intent
        if (mTwoPane) {
            // A caller can preselect a person through the item_id extra; without it, the first row
            // of the first load is shown instead.
            currentID = getIntent().getStringExtra("item_id");
            if (currentID != null) {
                Bundle arguments = new Bundle();
                arguments.putString("item_id", currentID);
                final PersonDetailFragment fragment = new PersonDetailFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.person_list_detail_container, fragment)
                        .commit();
            }
        }

    }

    private void setupRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Builds the App Indexing API view action for this page.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("PersonList Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Builds the query for loader 0: a non-blank search matches first or last name
     * case-insensitively as a substring, e.g. " ann " gives the pattern %ANN%, bound twice, so
     * UPPER(firstname) LIKE '%ANN%' matches Joanna; rows are sorted by last name ascending.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i("SEARCH","onCreateLoader");
        String whereString = null;
        String[] whereArgs = null;
        // Reset first so a loader restarted without args goes back to the unfiltered list.
        mQuery = "";
        if (args != null) {
            mQuery = args.getString(QUERY);
            Log.i("SEARCH","onCreateLoader query: " + mQuery);
        }
        // Blank or whitespace-only text leaves the selection and its args null, so every person
        // row is loaded.
        if ( mQuery.trim().length() > 0 ) {
            whereString = "(UPPER("
                + PersonsContract.PersonCol.COLUMN_NAME_FIRSTNAME
                + ") LIKE ?"
                + " OR UPPER("
                + PersonsContract.PersonCol.COLUMN_NAME_LASTNAME
                + ") LIKE ?)";
            String pattern = "%" + mQuery.trim().toUpperCase() + "%";
            // The pattern goes in as selection args, so characters such as quotes in the search
            // text are bound as values rather than read as SQL.
            whereArgs = new String[]{pattern, pattern};
        }
        return new CursorLoader(this,
                PersonsContract.PersonCol.CONTENT_URI,
                LIST_PROJECTION,
                whereString,
                whereArgs,
                PersonsContract.PersonCol.COLUMN_NAME_LASTNAME + " asc");
    }

    /**
     * An empty unfiltered result opens a dialog, picked by whether a network connection is
     * available, and returns without touching the adapter; an empty filtered result still reaches
     * the adapter, so the list just shows no rows.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // If there aren't any rows show not_found alert
        if ((data == null || data.getCount() == 0) && mQuery.equals("")){
            if (Utils.isNetworkConnectionAvailable(PersonListActivity.this))
                Utils.showEmptyDataDialog(this);
            else Utils.showNoConnectionDataDialog(this);
            return;
        }

        // If we are on two pane mode and nothing was selected yet select first one.
        if (mTwoPane && currentID == null && data.moveToFirst()){
            currentID = data.getString(0);
            Bundle arguments = new Bundle();
            arguments.putString("item_id", currentID);
            final PersonDetailFragment fragment = new PersonDetailFragment();
            fragment.setArguments(arguments);
            // Fragment transactions cannot be committed from inside onLoadFinished, so the commit
            // is posted to a main-thread Handler and runs after this callback returns.
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what==1) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.person_list_detail_container, fragment)
                                .commit();
                    }
                }
            }.sendEmptyMessage(1);

        }

        // Pass result data to adapter
        data.moveToPosition(-1);
        // The cursor was rewound to before its first row because moveToFirst above may have moved
        // it.
        mAdapter.changeCursor(data);
    }

    /**
     * Clears the adapter's cursor so it stops reading one the loader is releasing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.i("SEARCH","onLoaderReset: ");
        // Data unavailable
        mAdapter.changeCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_persons, menu);
        mOptionsMenu = menu;

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search item's action view is bound to this activity's searchable configuration and
        // reports text changes and submits to this activity, whose callbacks restart the loader.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(Color.WHITE);

        final MenuItem searchItem = menu.findItem(R.id.search);
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            // On collapse the action bar's own title is hidden and, 500 ms later, its text is
            // copied into the custom toolbar_title view if that view can be found then; otherwise
            // only a log line results. Returning true lets the collapse go ahead.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Do something when collapsed and set title
                final String title = (String) getSupportActionBar().getTitle();
                Log.i("MENUCLICK","title: " + title);
                if (title != null){
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    Log.i("MENUCLICK","title: " + title);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            TextView titleTextView = (TextView) findViewById(R.id.toolbar_title);
                            if (titleTextView != null){
                                Log.i("MENUCLICK","titleTextView: " );
                                titleTextView.setText(title);
                            }
                            else{
                                Log.i("MENUCLICK","still nothing: " );
                            }
                        }
                    }, 500L);

                }
                return true; // Return true to collapse action view
            }

            // Expansion needs no extra work; returning true lets it go ahead.
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Do something when expanded
                Log.i("MENUCLICK","dwa");

                return true; // Return true to expand action view
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each known menu id starts its screen and counts as handled; any other id falls through to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent i = new Intent(getBaseContext(),
                    SettingsActivity.class);
            startActivity(i);
        }
        else if (id == R.id.action_about) {
            Intent i = new Intent(getBaseContext(),
                    AboutActivity.class);
            startActivity(i);
        }
        else if (id == R.id.action_foundation) {
            Intent i = new Intent(getBaseContext(),
                    FundationActivity.class);
            startActivity(i);
        }
        else if (id == R.id.action_help) {
            Intent i = new Intent(getBaseContext(),
                    FaqActivity.class);
            startActivity(i);
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Downloads one row's thumbnail and saves it to the row's cache file; execute takes the image
     * URL, the local file path and the row's adapter position as a decimal string, in that order.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private PersonListCursorAdapter.ViewHolder v;
        private String imgpath;
        private String urldisplay;
        private int position;
        public DownloadImageTask(PersonListCursorAdapter.ViewHolder vHolder) {
            v = vHolder;
        }

        protected Bitmap doInBackground(String... params) {
            urldisplay = params[0];
            imgpath = params[1];
            position = Integer.parseInt(params[2]);
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                File mypath=new File(imgpath);
                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(mypath);

                    // The format follows the path's extension, ignoring case: .png saves as PNG,
                    // .jpg or .jpeg as JPEG at quality 100, and any other extension leaves the
                    // newly created file empty.
                    boolean success = imgpath.toLowerCase().endsWith(".png");
                    if (success) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } else if(imgpath.toLowerCase().endsWith(".jpg") || imgpath.toLowerCase().endsWith(".jpeg")) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                    }
                    fos.close();
                    return bitmap;
                }


                catch (Exception e) {
                    Log.e(TAG, "zapis jebnol " + e.getMessage());
                    if (fos != null) {
                        fos.close();
                    }
                    // A failed write deletes the partial file, so the next bind finds no file and
                    // downloads again; the downloaded bitmap is still returned for display.
                    mypath.delete();

                }

            } catch (Exception e) {
                // A failed download or decode ends here with the bitmap still null.
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // RecyclerView reuses holders, so the result is applied only if this holder still sits
            // at the position the task was started for; otherwise it is dropped, though a
            // successful write has already cached it on disk.
            if (v.getAdapterPosition() == position) {
                v.mProgress.setVisibility(View.GONE);
                v.mIconView.setVisibility(View.VISIBLE);
                v.mIconView.setImageBitmap(result);
            }
        }
    }


    /**
     * Binds rows of the cursor passed by onLoadFinished to person_list_content views.
     */
    public class PersonListCursorAdapter extends CursorRecyclerViewAdapter<PersonListCursorAdapter.ViewHolder> {

        public PersonListCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public PersonListCursorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.person_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, Cursor cursor) {
            // Get current position for future references
            final int currentPosition = cursor.getPosition();
            // The position is read before this call because fromCursor advances the cursor to the
            // next row.
            final PersonListItem myListItem = PersonListItem.fromCursor(cursor);
            viewHolder.mContentView.setText(myListItem.getName());

            // The cache name is "mini_" plus the filename from the image JSON, e.g. filename a.jpg
            // gives mini_a.jpg in the app's files directory.
            File file= new File(getFilesDir(), "mini_" + myListItem.getFilePath());
            if (file.exists()) {
                try {
                    // If decoding throws IOException, the catch treats the file like a missing
                    // one: it is downloaded again when sync is active and a network is available,
                    // else a placeholder is shown.
                    Bitmap b = Utils.decodeFile(file);
                    viewHolder.mIconView.setImageBitmap(b);
                    viewHolder.mProgress.setVisibility(View.GONE);
                    viewHolder.mIconView.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    // Show progress and get file from server
                    if (Utils.isSyncActive(viewHolder.mProgress.getContext()) &&
                            Utils.isNetworkConnectionAvailable(viewHolder.mProgress.getContext())) {
                        viewHolder.mProgress.setVisibility(View.VISIBLE);
                        viewHolder.mIconView.setVisibility(View.GONE);
                        // Until the task delivers an image for this position the row shows only
                        // the spinner.
                        new DownloadImageTask(viewHolder).execute(myListItem.getImageUrl(), file.getPath(),
                                Integer.toString(currentPosition));
                    }
                    else { // If sync is disable or no connection show no photo image
                        // Placeholder choice: with a network present, reaching here means sync is
                        // off, so is_offline is shown; without a network, no_photo is shown.
                        viewHolder.mProgress.setVisibility(View.GONE);
                        if (Utils.isNetworkConnectionAvailable(viewHolder.mProgress.getContext()))
                            viewHolder.mIconView.setImageResource(R.drawable.is_offline);
                        else viewHolder.mIconView.setImageResource(R.drawable.no_photo);
                        viewHolder.mIconView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else { // No file reference
                if (Utils.isSyncActive(viewHolder.mProgress.getContext()) &&
                        Utils.isNetworkConnectionAvailable(viewHolder.mProgress.getContext()))  {
                    // Show progress and get file from server
                    viewHolder.mProgress.setVisibility(View.VISIBLE);
                    viewHolder.mIconView.setVisibility(View.GONE);
                    new DownloadImageTask(viewHolder).execute(myListItem.getImageUrl(), file.getPath(),
                            Integer.toString(currentPosition));
                }
                else { // If sync is disable or no connection show no photo image
                    viewHolder.mProgress.setVisibility(View.GONE);
                    if (Utils.isNetworkConnectionAvailable(viewHolder.mProgress.getContext()))
                        viewHolder.mIconView.setImageResource(R.drawable.is_offline);
                    else viewHolder.mIconView.setImageResource(R.drawable.no_photo);
                    viewHolder.mIconView.setVisibility(View.VISIBLE);
                }
            }

            // The listener is set on every bind because holders are reused; it captures this row's
            // item, so a recycled holder opens the person it currently shows.
            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In two-pane mode the detail pane is replaced in place and currentID updated
                    // so a later portrait rotation reopens this person; otherwise
                    // PersonDetailActivity is started with the id.
                    if (mTwoPane) {
                        Bundle arguments = new Bundle();
                        arguments.putString("item_id", myListItem.getId());
                        PersonDetailFragment fragment = new PersonDetailFragment();
                        fragment.setArguments(arguments);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.person_list_detail_container, fragment)
                                .commit();
                        currentID = myListItem.getId();
                    } else {
                        Context context = v.getContext();
                        Intent intent = new Intent(context, PersonDetailActivity.class);
                        intent.putExtra("item_id", myListItem.getId());
                        context.startActivity(intent);
                    }
                }
            });
        }

        /**
         * position holds the adapter cursor's position when the holder was created and is not
         * changed by rebinding; DownloadImageTask matches rows with getAdapterPosition instead.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final int position;
            public final TextView mContentView;
            public final ImageView mIconView;
            public final ProgressBar mProgress;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                position = getCursor().getPosition();
                mContentView = (TextView) view.findViewById(R.id.pl_content);
                mIconView = (ImageView) view.findViewById(R.id.pl_image);
                mProgress = (ProgressBar) view.findViewById(R.id.pl_progress);
            }
        }

    }

    // SearchView Methods
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting reloads with the submitted text and writes it back into the box without
        // submitting again; returning false lets SearchView run its default submit handling.
        Log.i("SEARCH","onQueryTextSubmit: " + query);
        SearchView searchView = (android.support.v7.widget.SearchView) mOptionsMenu
                .findItem(R.id.search).getActionView();

        // User pressed the search button
        Bundle bundle = new Bundle();
        bundle.putString(QUERY,query);
        // restartLoader drops the current loader for id 0 and calls onCreateLoader again with this
        // bundle.
        getSupportLoaderManager().restartLoader(0,bundle,this);
        searchView.setQuery(query,false);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.i("SEARCH", "newText: " + newText);
        // Filter results
        Bundle bundle = new Bundle();
        // Every text change reloads the list filtered by the current text, and clearing the text
        // brings back the full list; returning true marks the change handled.
        bundle.putString(QUERY,newText);
        getSupportLoaderManager().restartLoader(0,bundle,this);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs only for changes this activity handles itself; on turning portrait with a person
        // selected, that person moves to PersonDetailActivity and this list closes.
        super.onConfigurationChanged(newConfig);
        //Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            if (currentID != null){
                Intent intent = new Intent(this, PersonDetailActivity.class);
                intent.putExtra("item_id", currentID);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the context returned by Utils.updateLang is
        // in place for every resource lookup.
        super.attachBaseContext(Utils.updateLang(newBase, Utils.getLang(newBase)));
    }
}
