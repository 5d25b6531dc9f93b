/*
 * Shows the locally stored routes as a list, loading rows through a CursorLoader from the routes
 * content URI and binding them with a SimpleCursorAdapter whose custom binder picks the Polish or
 * English title and fills each row's icon. onViewCreated builds the adapter and starts loader 0.
 * onCreateLoader queries four columns sorted by the title for the current language, and
 * onLoadFinished and onLoaderReset swap the adapter's cursor. Icons are read from the app's files
 * directory when present there, otherwise downloaded. Tapping a row opens RouteDetailActivity with
 * that row's _id.
 */
package net.zenvimex.wspace.routes;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import net.zenvimex.wspace.R;
import net.zenvimex.wspace.helpers.DownloadImageTask;
import net.zenvimex.wspace.helpers.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of routes.
 */
public class RoutesListActivityFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{

    private static final String TAG = "RoutesListActFragment";

    /**
     * Column order matters: the view binder below tests cursor column indexes 1, 2 and 3, and
     * click handling reads index 0 as the row id.
     */
    private static final String[] PROJECTION = new String[]
    {
        "_id",
        "title",
        "titleen",
        "icon"
    };

    /**
     * Paired by position with TO_FIELDS: title goes to text1, titleen to text1en, and icon to
     * routes_icon.
     */
    private static String[] FROM_COLUMNS = new String[]
    {
        "title",
        "titleen",
        "icon"
    };

    private static final int TO_FIELDS[] = new int[]
    {
        R.id.text1,
        R.id.text1en,
        R.id.routes_icon
    };

    private SimpleCursorAdapter mAdapter;

    private AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(final AdapterView parent, final View v, final int position, final long id)
        {
            String _ID = ((Cursor) mAdapter.getItem(position)).getString(0);

            if (_ID == null)
            {
                Log.e(TAG, "Attempt to launch entry with null link");
            } else
            {
                Intent intent = new Intent(getContext(), RouteDetailActivity.class);
                intent.putExtra("item_id", _ID);
                startActivity(intent);
            }
        }
    };

    /**
     * Mandatory constructor for instantiating the fragment.
     */
    public RoutesListActivityFragment()
    {
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Read once when the view is created and captured by the binder below, so every row bound
        // by this adapter uses the same language.
        final String langStub = Utils.getLang(this.getContext());

        // Starts with no cursor, which the loader supplies in onLoadFinished; flags 0 leaves
        // watching for content changes to the loader.
        mAdapter = new SimpleCursorAdapter(
          getActivity(),
          R.layout.routes_list_content,
          null, FROM_COLUMNS, TO_FIELDS, 0
        );

        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                // Index 1 is title, shown only for "pl" and hidden otherwise. Index 2 is shown
                // only for "en", so with any other language both title views are hidden.
                if (columnIndex == 1)
                {
                    if (langStub.equals("pl"))
                    {
                        ((TextView) view).setText(cursor.getString(columnIndex));
                    } else
                    {
                        view.setVisibility(View.GONE);
                    }
                } else if (columnIndex == 2)
                {
                    if (langStub.equals("en"))
                    {
                        // When titleen is null or empty, the title column (index 1) is shown in
                        // its place.
                        if (cursor.getString(columnIndex) != null && !cursor.getString(columnIndex).equals(""))
                        {
                            ((TextView) view).setText(cursor.getString(columnIndex));
                            view.setVisibility(View.VISIBLE);
                        } else
                        {
                            ((TextView) view).setText(cursor.getString(1));
                            view.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        view.setVisibility(View.GONE);
                    }
                } else if(columnIndex == 3)
                {
                    // A non-empty icon column holds a JSON object with "filename" and "webpath"
                    // strings; a null or empty column hides the image.
                    if (cursor.getString(columnIndex) != null && !cursor.getString(columnIndex).equals(""))
                    {
                        String fileString = cursor.getString(columnIndex);
                        ProgressBar pr = new ProgressBar(getContext());
                        String filename;
                        String webpath;
                        ImageView img = (ImageView) view;
                        // A positive configured width overrides the icon view's layout width; zero
                        // or less keeps the layout's own width.
                        if (Utils.getRemoteIconWidth(RoutesListActivityFragment.this.getContext()) > 0)
                        {
                            ViewGroup.LayoutParams lparams = img.getLayoutParams();
                            lparams.width = Utils.getRemoteIconWidth(RoutesListActivityFragment.this.getContext());
                            img.setLayoutParams(lparams);
                        }
                        try
                        {
                            JSONObject iconOb = new JSONObject(fileString);
                            filename = iconOb.getString("filename");
                            webpath = iconOb.getString("webpath");
                            // Empty names return early without changing the image or its
                            // visibility.
                            if(filename.equals("") || webpath.equals(""))
                            {
                                return true;
                            }

                        } catch (JSONException e)
                        {
                            // Malformed JSON or a missing key hides the icon but keeps its space,
                            // since INVISIBLE, unlike GONE, still takes part in layout.
                            img.setVisibility(View.INVISIBLE);
                            return true;
                        }

                        File filesDir = getActivity().getFilesDir();
                        File file = new File(filesDir, filename);
                        try
                        {
                            // The filename must resolve inside the app's files directory; a name
                            // such as "../x.png" canonicalizes outside it and the icon is hidden.
                            // The trailing separator stops a sibling directory whose name merely
                            // starts with the same text, such as "files2", from passing the prefix
                            // test.
                            String basePath = filesDir.getCanonicalPath() + File.separator;
                            if (!file.getCanonicalPath().startsWith(basePath))
                            {
                                img.setVisibility(View.INVISIBLE);
                                return true;
                            }
                        } catch (IOException e)
                        {
                            img.setVisibility(View.INVISIBLE);
                            return true;
                        }
                        // For example webpath "/icons" and filename "a.png" give the host followed
                        // by "/icons/a.png".
                        String fileUrl = Utils.getHost() + webpath + '/' + filename;
                        // A file already saved under this name is decoded and shown directly;
                        // otherwise the image is fetched from fileUrl.
                        if (file.exists())
                        {
                            try
                            {
                                Bitmap b = Utils.decodeFile(file);
                                img.setImageBitmap(b);
                                pr.setVisibility(View.GONE);
                                img.setVisibility(View.VISIBLE);
                            } catch (IOException e)
                            {
                                img.setVisibility(View.INVISIBLE);
                            }

                        } else
                        {
                            // The task is given the remote URL and file.getPath(), the same local
                            // path the exists() check above tests.
                            DownloadImageTask task = new DownloadImageTask(img, pr);
                            String[] fArgs = {fileUrl, file.getPath()};

                            task.execute(fArgs);
                        }
                    }else
                    {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
                return true;
            }
        });
        setListAdapter(mAdapter);
        // initLoader can deliver an existing cursor straight away, so mAdapter must already be
        // created and attached by this point.
        getLoaderManager().initLoader(0, null, this);
        getListView().setBackgroundColor(getResources().getColor(R.color.buttonColor));
        getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.graphite)));
        getListView().setDividerHeight(1);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
    {
        // Polish sorts by title; any other language sorts by titleen, then by title. The appended
        // " asc" applies only to the last key, giving "titleen, title asc", and titleen uses SQL's
        // default ascending order.
        String langStub = Utils.getLang(this.getContext());
        Log.i(TAG, Locale.getDefault().getLanguage());
        String colSort = "title";
        if (!"pl".equals(langStub))
        {
            colSort = "titleen, title";
        }
        return new CursorLoader(getActivity(),
          RoutesContract.RouteCol.CONTENT_URI,
          PROJECTION, null, null,
          colSort + " asc"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
    {
        // Both branches hand the cursor to the adapter; a null or empty result also shows a dialog
        // chosen by whether a network connection is available.
        if(cursor == null || cursor.getCount() == 0)
        {
            mAdapter.changeCursor(cursor);
            if(Utils.isNetworkConnectionAvailable(this.getContext()))
            {
                Utils.showEmptyDataDialog(this.getContext());
            }else
            {
                Utils.showNoConnectionDataDialog(this.getContext());
            }

        }else
        {
            mAdapter.changeCursor(cursor);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader)
    {
        // Drops the adapter's reference to the old cursor so the loader can close it.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
            super.onListItemClick(listView, view, position, id);

            // Column 0 of the projection is _id, passed on as a string extra under "item_id".
            String _ID = ((Cursor) mAdapter.getItem(position)).getString(0);

            if (_ID == null)
            {
                Log.e(TAG, "Attempt to launch entry with null link");
            } else
            {
                Intent intent = new Intent(getContext(), RouteDetailActivity.class);
                intent.putExtra("item_id", _ID);
                startActivity(intent);
            }
    }


}
