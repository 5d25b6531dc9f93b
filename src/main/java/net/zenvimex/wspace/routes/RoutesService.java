/*
 * Hosts the routes sync adapter for the system sync framework. onCreate builds one adapter kept in
 * a static field, and onBind hands out that adapter's binder.
 */
package net.zenvimex.wspace.routes;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class RoutesService extends Service
{
    private static final String TAG = "RoutesSyncService";
    private static final Object sRoutesSyncAdapterLock = new Object();
    private static RoutesSyncAdapter sRoutesSyncAdapter = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i(TAG, "Routes Service created");
        // The lock and null check ensure only one adapter is built per process, even if the
        // service is created more than once.
        synchronized (sRoutesSyncAdapterLock)
        {
            if (sRoutesSyncAdapter == null)
            {
                sRoutesSyncAdapter = new RoutesSyncAdapter(getApplicationContext(), true);
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Routes Service destroyed");
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having run first, which the service lifecycle ensures before binding.
        return sRoutesSyncAdapter.getSyncAdapterBinder();
    }
}
