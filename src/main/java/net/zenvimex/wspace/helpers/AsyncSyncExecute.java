/*
 * Triggers a data refresh and holds a background thread until sync has finished, then cleans up on
 * the UI thread. A SyncStatusObserver, registered in doInBackground, sets the shared volatile
 * isSync flag once no sync is active or pending for any of the five content authorities. The
 * constructor that takes the intro activity also starts a 60-second timer that sets the flag
 * regardless. onPostExecute unregisters the observer and then acts for whichever constructor was
 * used: it dismisses dialogs, resets the switch preference, or lets the intro activity continue.
 * The last two paths also store the finish time under last_sync_int.
 */
package net.zenvimex.wspace.helpers;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zenvimex.wspace.IntroActivity;
import net.zenvimex.wspace.R;
import net.zenvimex.wspace.accounts.GenericAccountService;

public class AsyncSyncExecute extends AsyncTask<String, Void, Boolean> {
    private DialogInterface mDialog;
    private Preference mPreference;
    private IntroActivity mContext;
    private ProgressDialog mPrDialog;
    private Object mSyncObserverHandle;
    /**
     * Written by the observer callback and the timer runnable and read by the wait loop on the
     * worker thread. Volatile makes those writes visible to the loop.
     */
    private volatile Boolean isSync = false;

    public AsyncSyncExecute(DialogInterface dlg, ProgressDialog prdialog) {
        mDialog = dlg;
        mPrDialog = prdialog;
    }

    public AsyncSyncExecute(Preference preference, ProgressDialog prdialog) {
        mPreference = preference;
        mPrDialog = prdialog;
    }

    /**
     * Handler() binds to the calling thread's looper, so this constructor must run on a thread
     * that has one, such as the UI thread. The runnable ends the wait after 60000 ms even if the
     * observer never reports completion.
     */
    public AsyncSyncExecute(IntroActivity app) {
        mContext = app;

        final Handler handlerTimer = new Handler();
        handlerTimer.postDelayed(new Runnable() {
            public void run() {
                isSync = true;
            }
        }, 60000);
    }

    protected Boolean doInBackground(final String... args) {
        Log.i("SYNCSTAT", "doInBackground in");
        // Registering before triggering the refresh means the status changes caused by that
        // refresh reach the observer.
        mSyncObserverHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
                mSyncStatusObserver);

        SyncUtils.TriggerRefresh();

        // czekanie na zakonczenie synchronizacji, co 200 obrotow pauza 1 s
        for (int i = 1; !isSync; ++i) {
            if (i % 200 == 0) {
                SystemClock.sleep(1000L);
            }
        }

        Log.i("SYNCSTAT", "doInBackground out");

        return true;
    }

    private SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {
        // Gathers ten flags, active and pending, for each of the five authorities. Any true flag
        // returns early and leaves isSync false, so a callback only ends the wait when all ten are
        // false. With no account nothing changes and the wait goes on.
        public void onStatusChanged(int which) {
            Account account = GenericAccountService.GetAccount();
            if (null != account) {
                List<Boolean> arr = new ArrayList();
                boolean b = ContentResolver.isSyncActive(account, "net.zenvimex.wspace.persons");
                arr.add(b);
                b = ContentResolver.isSyncPending(account, "net.zenvimex.wspace.persons");
                arr.add(b);

                b = ContentResolver.isSyncActive(account, "net.zenvimex.wspace.places");
                arr.add(b);
                b = ContentResolver.isSyncPending(account, "net.zenvimex.wspace.places");
                arr.add(b);

                b = ContentResolver.isSyncActive(account, "net.zenvimex.wspace.routes");
                arr.add(b);
                b = ContentResolver.isSyncPending(account, "net.zenvimex.wspace.routes");
                arr.add(b);

                b = ContentResolver.isSyncActive(account, "net.zenvimex.wspace.tags");
                arr.add(b);
                b = ContentResolver.isSyncPending(account, "net.zenvimex.wspace.tags");
                arr.add(b);

                b = ContentResolver.isSyncActive(account, "net.zenvimex.wspace.events");
                arr.add(b);
                b = ContentResolver.isSyncPending(account, "net.zenvimex.wspace.events");
                arr.add(b);

                Log.i("SYNCSTAT", "isSync: real?" + String.valueOf(isSync));
                for (int i = 0; i < arr.size(); i++) {
                    if (arr.get(i)) {
                        return;
                    }
                }

                isSync = true;
                Log.i("SYNCSTAT", "isSync: finaly true: " + String.valueOf(isSync));
            } else {
                Log.i("SYNCSTAT", "no account");
            }
        }
    };

    /**
     * Removing the listener stops callbacks once the task is done. The dialog, preference and
     * activity fields are each set only by their own constructors, so each branch below runs only
     * when that constructor was used.
     */
    protected void onPostExecute(final Boolean data) {
        super.onPostExecute(data);

        if (mSyncObserverHandle != null) {
            ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
        }

        if (mDialog != null) {
            mDialog.dismiss();
        }

        if (mPrDialog != null) {
            mPrDialog.dismiss();
        }

        // The cast requires the preference passed in to be a SwitchPreference.
        if (mPreference != null) {
            mPreference.setDefaultValue(Boolean.valueOf(false));
            ((SwitchPreference) mPreference).setChecked(false);

            Toast mToast = Toast.makeText(mPreference.getContext(), R.string.sync_data_now4, Toast.LENGTH_LONG);
            mToast.show();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mPreference.getContext());
            prefs.edit().putLong("last_sync_int", new Date().getTime()).commit();
        }

        // syncNow is cleared before goAhead is called. Both preference writes use commit, which
        // writes synchronously on the UI thread.
        if (mContext != null) {
            mContext.syncNow = false;
            mContext.goAhead();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getBaseContext());
            prefs.edit().putLong("last_sync_int", new Date().getTime()).commit();

            prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getBaseContext());
            prefs.edit().putBoolean("setup_complete", true).commit();
        }
    }
}
