package net.zenvimex.wspace.events;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Service to handle Events sync. This is invoked by the
 * sync framework.
 */
public class EventsService extends Service {

	// Storage for an instance of the sync adapter
    private static EventsSyncAdapter sEventsSyncAdapter = null;

    private static final String TAG = "EventsSyncService";
	// Object to use as a thread-safe lock
	private static final Object sEventsSyncAdapterLock = new Object();

    /*
     * Instantiate the sync adapter object.
     */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG,"Events Service created");
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (sEventsSyncAdapterLock) {
			if (sEventsSyncAdapter == null) {
				sEventsSyncAdapter = new EventsSyncAdapter(getApplicationContext(), true);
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
        /*
         * Get the object that allows external processes
         * to call onPerformSync(). The object is created
         * in the base class code when the SyncAdapter
         * constructors call super()
         */
		return sEventsSyncAdapter.getSyncAdapterBinder();
	}
}
