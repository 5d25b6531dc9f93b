/*
 * Creates one TagsSyncAdapter, shared by all instances of this service in the process, and returns
 * its binder on each bind. The lock makes sure the adapter is created only once.
 */
package net.zenvimex.wspace.tags;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Hands the sync framework the binder of the tags sync adapter.
 */
public class TagsService extends Service {
    private static final String TAG = "TagsSyncService";
    /**
     * A static lock, so the null check and the creation happen as one step.
     */
    private static final Object sTagsSyncAdapterLock = new Object();
    private static TagsSyncAdapter sTagsSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Tags Service created");
        synchronized (sTagsSyncAdapterLock) {
            if (sTagsSyncAdapter == null) {
                // Built with the application context so the adapter does not hold this service.
                // autoInitialize is true.
                sTagsSyncAdapter = new TagsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Tags Service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate runs before onBind, so the adapter has already been created here.
        return sTagsSyncAdapter.getSyncAdapterBinder();
    }
}
