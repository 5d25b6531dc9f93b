/*
 * Deletes the app's private files directory tree on a background thread, then, on the UI thread,
 * dismisses the progress dialog, turns the switch preference off and shows a toast. The preference
 * supplies both the directory and the toast's context, so it must be non-null and a
 * SwitchPreference.
 */
package net.zenvimex.wspace.helpers;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import net.zenvimex.wspace.R;

public class AsyncDeleteExecute extends AsyncTask<String, Void, Boolean> {
    private Preference mPreference;
    private ProgressDialog mPrDialog;

    public AsyncDeleteExecute(Preference preference, ProgressDialog prdialog) {
        mPreference = preference;
        mPrDialog = prdialog;
    }

    protected Boolean doInBackground(final String... args) {
        deleteRecursive(mPreference.getContext().getFilesDir());
        return true;
    }

    /**
     * Depth-first: children go before their parent, since a non-empty directory cannot be deleted.
     * The files directory itself is removed last.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        Log.i("DELETEFILE", fileOrDirectory.toString());
        fileOrDirectory.delete();
    }

    protected void onPostExecute(final Boolean data) {
        super.onPostExecute(data);

        if (mPrDialog != null) {
            mPrDialog.dismiss();
        }

        if (mPreference != null) {
            mPreference.setDefaultValue(Boolean.valueOf(false));
            ((SwitchPreference) mPreference).setChecked(false);

            Toast mToast = Toast.makeText(mPreference.getContext(), R.string.clear_all_files4, Toast.LENGTH_LONG);
            mToast.show();
        }

        Log.i("SYNCSTAT", "dismiss");
    }
}
