/*
 * Lists all tags, sorted by the title in the current app language, and opens TagDetailActivity for
 * the tapped tag. onCreate reads the language. onViewCreated builds an adapter with no cursor,
 * installs a view binder and starts the loader, and onLoadFinished later swaps in the loaded
 * cursor. The binder shows the Polish or English title and loads each icon from a local cache or
 * by download.
 */
package net.zenvimex.wspace.tags;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import net.zenvimex.wspace.R;
import net.zenvimex.wspace.helpers.DownloadImageTask;
import net.zenvimex.wspace.helpers.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class TagListActivityFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "TagListActivityFragment";

    /**
     * Cursor column order is 0 _id, 1 title, 2 titleen, 3 icon; the binder and the click handler
     * both depend on these indexes.
     */
    private static final String[] PROJECTION = {"_id","title","titleen","icon"};
    private static String[] FROM_COLUMNS={"title","titleen", "icon"};

    /**
     * Paired by position with FROM_COLUMNS, so title, titleen and icon go to the Polish text,
     * English text and image views.
     */
    private static final int[] TO_FIELDS = {R.id.text1_pl, R.id.text1_en,R.id.tag_image };
    /**
     * Defaults to pl until onCreate replaces it with the stored language.
     */
    private String langStub= "pl";
    private SimpleCursorAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        langStub= Utils.getLang(getContext());

    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created with a null cursor, so rows appear only after onLoadFinished swaps one in.
        mAdapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.tags_list_content,
                null,
                FROM_COLUMNS, TO_FIELDS,
                0);

        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Polish shows the title and hides the English view. English shows titleen,
                // falling back to title when it is blank. Any other language hides both.
                if (columnIndex==1 && !langStub.equals("pl")) {
                    view.setVisibility(View.GONE);
                } else if (columnIndex==1 && langStub.equals("pl") ){
                    ((TextView)view).setText(cursor.getString(columnIndex));
                } else if (columnIndex == 2 && !langStub.equals("en")) {
                    view.setVisibility(View.GONE);
                } else if (columnIndex == 2 && langStub.equals("en") ){

                 if (cursor.getString(columnIndex) != null && ! cursor.getString(columnIndex).equals("")) {
                        ((TextView)view).setText(cursor.getString(columnIndex));
                        view.setVisibility(View.VISIBLE);
                    } else {
                        ((TextView)view).setText(cursor.getString(1));
                        view.setVisibility(View.VISIBLE);
                    }

                } else if (columnIndex == 3) {
                    // The icon column holds JSON with filename and webpath. The image is decoded
                    // from the files directory when cached there; otherwise it is handed to
                    // DownloadImageTask with its URL and cache path.
                    if (cursor.getString(columnIndex) != null && !cursor.getString(columnIndex).equals("")) {
                        String fileString = cursor.getString(columnIndex);
                        final ProgressBar pr = new ProgressBar(getContext());

                        ImageView img = (ImageView) view;

                        if (Utils.getRemoteIconWidth(getContext()) > 0) {
                            ViewGroup.LayoutParams lparams = img.getLayoutParams();
                            lparams.width=Utils.getRemoteIconWidth(getContext());
                            img.setLayoutParams(lparams);
                        }

                        String filename, webpath;
                        try {
                            JSONObject iconOb = new JSONObject(fileString);
                            filename = iconOb.getString("filename");
                            webpath = iconOb.getString("webpath");
                            if (!filename.equals("") && !webpath.equals("")) {
                            } else {
                                return true;
                            }

                        } catch ( JSONException e) {
                            img.setVisibility(View.INVISIBLE);
                            return true;
                    }

                    File file = new File(getActivity().getFilesDir(), filename);
                    String fileUrl;
                    fileUrl = Utils.getHost() + webpath + "/" + filename;
                    if (file.exists())  {
                        try {
                            Bitmap b;
                            b = Utils.decodeFile(file);
                            img.setImageBitmap(b);
                            pr.setVisibility(View.GONE);
                            img.setVisibility(View.VISIBLE);
                        } catch (IOException e) {
                            img.setVisibility(View.INVISIBLE);
                            return true;
                        }
                    } else {
                        new DownloadImageTask(img, pr).execute(fileUrl, file.getPath());
                    }

                    } else {
                view.setVisibility(View.INVISIBLE);
               }
            } else {
                // Any column other than 1, 2 or 3 is left to the adapter's default binding.
                return false;
            }
            return true;
            }
        });

           setListAdapter(mAdapter );
           ListView listView = (ListView) getView().findViewById(android.R.id.list);
        listView.setBackgroundColor(getResources().getColor(R.color.buttonColor));
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.graphite)));
        listView.setDividerHeight(1);


           // Started last, after the adapter exists, because onLoadFinished calls changeCursor on
           // it.
           getLoaderManager().initLoader(0, null, this);
    }

    /**
     * The sort column follows the language: pl gives "title asc" and anything else gives "titleen
     * asc".
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String colSort="title";
        if (!langStub.equals("pl")) {
            colSort="titleen";
        }
        return new CursorLoader(getActivity(),TagsContract.TagCol.CONTENT_URI, PROJECTION, null, null, colSort+" asc");
    }



    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // An empty result empties the list and shows a dialog chosen by network availability.
        if (cursor == null || cursor.getCount() == 0 ) {
            mAdapter.changeCursor(cursor);

            if (Utils.isNetworkConnectionAvailable(getContext())) {
                Utils.showEmptyDataDialog(getContext());
            } else {
                Utils.showNoConnectionDataDialog(getContext());
            }
        } else {

           mAdapter.changeCursor(cursor);
        }
    }


    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l,v,position,id);

        // Column 0 is the tag _id from PROJECTION, passed on as ARG_ITEM_ID.
        final String _ID = ((Cursor)mAdapter.getItem(position)).getString(0);
        if (_ID == null) {
            Log.e(TAG, "Attempt to launch entry with null link");
        } else {
            Intent i = new Intent(getContext(), TagDetailActivity.class);
            i.putExtra(TagDetailActivity.ARG_ITEM_ID, _ID);
            startActivity(i);
        }

    }
}
