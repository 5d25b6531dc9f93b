package net.zenvimex.wspace.persons;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Define a Service that returns an IBinder for the
 * sync adapter class, allowing the sync adapter framework to call
 * onPerformSync().
 */
public class PersonsService extends Service {

    /** Debug TAG */
    private static final String TAG = "PersonsSyncService";
    // Storage for an instance of the sync adapter
    private static PersonsSyncAdapter sPersonsSyncAdapter = null;
    // Object to use as a thread-safe lock
    private static final Object sPersonsSyncAdapterLock = new Object();

    /**
     * The adapter is created once per process and shared by every instance of this service. The
     * lock stops two concurrent creations. It receives the application context, so it does not
     * keep this service alive.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Persons Service created");
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (sPersonsSyncAdapterLock) {
            if (sPersonsSyncAdapter == null) {
                sPersonsSyncAdapter = new PersonsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service destroyed");
    }

    /**
     * Return an object that allows the system to invoke
     * the sync adapter.
     *
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The framework calls onCreate before onBind, so the adapter already exists here.
        return sPersonsSyncAdapter.getSyncAdapterBinder();
    }
}
