package net.zenvimex.wspace.places;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Service to handle places sync. It instantiates the sync adapter and returns its
 * IBinder.
 */
public class PlacesService extends Service {
    private static final String TAG = "PlacesSyncService";
    /**
     * One adapter per process, shared by every instance of this service.
     */
    private static final Object sPlacesSyncAdapterLock = new Object();
    private static PlacesSyncAdapter sPlacesSyncAdapter = null;

    /*
     * Instantiate the sync adapter object.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
        // The lock makes sure concurrent creations build only one adapter.
        synchronized (sPlacesSyncAdapterLock) {
            if (sPlacesSyncAdapter == null) {
                sPlacesSyncAdapter = new PlacesSyncAdapter(getApplicationContext(), true);
            }
        }
    }
     // Logging at onDestroy
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service destroyed");
    } 
    /**
     * Return an object of type IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind, so the adapter exists by now.
        return sPlacesSyncAdapter.getSyncAdapterBinder();
    }
	

}
