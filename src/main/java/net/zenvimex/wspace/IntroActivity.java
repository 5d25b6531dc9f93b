/*
 * Splash screen that decides on each start whether to run a data sync before letting the user into
 * the main screen. onStart reads the setup, offline and last-sync preferences. It then either
 * launches an AsyncSyncExecute task, showing the progress views and graying the enter button, or
 * calls goAhead at once. goAhead hides the progress views, sets _enter and re-enables the button,
 * and enter opens MainActivity only after that flag is set. The syncNow flag survives recreation
 * through the saved state bundle and stops a second task from being launched while one is marked
 * as running.
 */
package net.zenvimex.wspace;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.Date;

import net.zenvimex.wspace.helpers.AsyncSyncExecute;
import net.zenvimex.wspace.helpers.SyncUtils;
import net.zenvimex.wspace.helpers.Utils;

public class IntroActivity extends AppCompatActivity {

    /**
     * Status-listener handle passed to ContentResolver.removeStatusChangeListener on navigation,
     * stop and destroy; each removal is skipped while it is null.
     */
    private Object mSyncObserverHandle;
    /**
     * Set only by goAhead; enter ignores taps until it is true.
     */
    private Boolean _enter = false;
    /**
     * True from the moment a sync task is launched until goAhead resets it; onStart checks it so
     * that a restart or rotation does not launch another task.
     */
    public Boolean syncNow = false;
    AsyncTask<String, Void, Boolean> task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        Utils.setLang(this);

        // On recreation the bundle holds the value written by onSaveInstanceState, so a sync
        // already marked as running is not started again in onStart.
        if (savedInstanceState != null) {

            syncNow = savedInstanceState.getBoolean("syncNow");

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putBoolean("syncNow", syncNow);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Posted on every onStart, this unlocks entry after 30 000 ms even if no sync result has
        // arrived first.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                Log.i("SYNCSTAT", "goAhead too late");
                goAhead();
            }
        }, 30000);

        Boolean setupComplete = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("setup_complete", false);

        String syncFreq = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("sync_frequency", "0");

        Boolean offline = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("offline_ennabled", false);

        long lastsync = PreferenceManager.getDefaultSharedPreferences(this)
                .getLong("last_sync_int", 0);

        // A resync is due once more than 3 600 000 ms (one hour) have passed since the stored
        // time. With the default of 0, any current clock value exceeds 3 600 000, so a device that
        // has never synced always qualifies.
        Boolean shouldAgainSync = (new Date().getTime() > (lastsync + 3600000));

        if (setupComplete) {

            // A sync runs only when offline mode is off, a network is connected or connecting, and
            // the last sync is over an hour old; otherwise entry is unlocked immediately.
            if (!offline && isNetworkConnectionAvailable() && shouldAgainSync) {

                int gray = Color.argb(255, 156, 156, 156);
                findViewById(R.id.enterProgress).setVisibility(View.VISIBLE);
                findViewById(R.id.dataload).setVisibility(View.VISIBLE);
                ((ImageButton) this.findViewById(R.id.enter)).setColorFilter(gray);

                // Guard keeps to one task per activity instance, and the restored flag also covers
                // recreation.
                if (!syncNow) {

                    syncNow = true;
                    task = new AsyncSyncExecute(this);
                    // From Honeycomb on, executeOnExecutor with the thread pool runs the task in
                    // parallel rather than on the default serial executor; older releases use
                    // execute with a "start" argument.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                    else
                        task.execute(new String[]{"start"});
                }
            } else {
                goAhead();

                // The warning appears only when offline mode is off and there is no network; two
                // LENGTH_LONG toasts are queued back to back.
                if (!offline && !isNetworkConnectionAvailable()) {

                    for (int i = 0; i < 2; i++) {

                        Toast.makeText(IntroActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {

            // Before setup is complete a network is required, because the sync account is created
            // and the first sync is started here.
            if (isNetworkConnectionAvailable()) {

                int gray = Color.argb(255, 156, 156, 156);
                findViewById(R.id.enterProgress).setVisibility(View.VISIBLE);
                findViewById(R.id.dataload).setVisibility(View.VISIBLE);
                ((ImageButton) this.findViewById(R.id.enter)).setColorFilter(gray);

                // Creates the sync account before the task starts, each time this branch runs.
                SyncUtils.CreateSyncAccountOnly(getBaseContext());

                Log.i("SYNCSTAT", "syncNow: " + syncNow);

                if (!syncNow) {

                    syncNow = true;
                    task = new AsyncSyncExecute(this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                    else
                        task.execute(new String[]{"start"});
                }
            } else {
                // goAhead is not called on this path, so entry waits for the delayed call posted
                // at the top of onStart.
                for (int i = 0; i < 2; i++) {
                    Toast.makeText(IntroActivity.this, R.string.lost_connection, Toast.LENGTH_LONG).show();
                }

                findViewById(R.id.enterProgress).setVisibility(View.GONE);
                findViewById(R.id.dataload).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the incoming context in the stored language before the base class attaches it, so
        // resources load in that language from the start.
        super.attachBaseContext(Utils.updateLang(newBase, Utils.getLang(newBase)));
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Called by the delayed runnable and on the paths that skip syncing; resetting syncNow lets a
     * later onStart launch a new sync.
     */
    public void goAhead() {

        findViewById(R.id.enterProgress).setVisibility(View.GONE);
        findViewById(R.id.dataload).setVisibility(View.GONE);

        if (mSyncObserverHandle != null) {

            ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
        }

        _enter = true;
        syncNow = false;

        ((ImageButton) this.findViewById(R.id.enter)).clearColorFilter();

        findViewById(R.id.enter).setEnabled(true);
        findViewById(R.id.enter).setClickable(true);

    }

    /**
     * Click handler; taps before goAhead do nothing, and this screen is not finished after
     * MainActivity starts.
     */
    public void enter(View view) {

        if (_enter) {

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);

            if (mSyncObserverHandle != null) {

                ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
            }
        }
    }

    /**
     * Opens FundationActivity at any time, regardless of _enter.
     */
    public void fundation(View view) {

        Intent intent = new Intent(this, FundationActivity.class);
        startActivity(intent);

        if (mSyncObserverHandle != null) {

            ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
        }
    }

    public void about(View view) {

        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);

        if (mSyncObserverHandle != null) {

            ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mSyncObserverHandle != null) {
            ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mSyncObserverHandle != null) {
            ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
        }
    }

    /**
     * Counts CONNECTING as available as well as CONNECTED; returns false when there is no active
     * network.
     */
    boolean isNetworkConnectionAvailable() {
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwInfo = cm.getActiveNetworkInfo();
        if (nwInfo != null) {

            NetworkInfo.State network = nwInfo.getState();
            if (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING) {

                connected = true;
            }
        }

        return connected;
    }

}
