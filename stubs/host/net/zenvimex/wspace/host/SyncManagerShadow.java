// Stand-in for Android's sync manager, for the Robolectric device (set for every run in
// robolectric.properties). Robolectric only records ContentResolver.requestSync and reports a
// requested authority as active for ever; this runs the sync instead, as the framework would: the
// app's own sync service for the authority, found through the manifest and its sync-adapter XML,
// is created and bound on the main thread and started through its ISyncAdapter binder. The
// authority is pending until it starts, active until the adapter reports it finished, and the
// status listeners the app registers hear of each change.
package net.zenvimex.wspace.host;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ContentResolver.class)
public class SyncManagerShadow extends ShadowContentResolver {
    private static final String SYNC_ADAPTER = "android.content.SyncAdapter";
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** What the sync manager knows of one installed app; a new test brings a new app. */
    private static final class State {
        final Application app;
        final Set<String> pending = ConcurrentHashMap.newKeySet();
        final Set<String> active = ConcurrentHashMap.newKeySet();
        final Set<Listener> listeners = ConcurrentHashMap.newKeySet();
        final Map<String, ISyncAdapter> adapters = new HashMap<>();

        State(Application app) {
            this.app = app;
        }

        void notifyListeners(int which) {
            for (Listener listener : listeners) {
                if ((listener.mask & which) != 0) {
                    listener.observer.onStatusChanged(which);
                }
            }
        }
    }

    /** A registered status listener; it is also the handle the app removes it with. */
    private static final class Listener {
        final int mask;
        final SyncStatusObserver observer;

        Listener(int mask, SyncStatusObserver observer) {
            this.mask = mask;
            this.observer = observer;
        }
    }

    private static State state;

    private static synchronized State state() {
        Application app = RuntimeEnvironment.getApplication();
        if (state == null || state.app != app) {
            state = new State(app);
        }
        return state;
    }

    @Implementation
    protected static void requestSync(final Account account, final String authority, final Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        final State s = state();
        s.pending.add(authority);
        s.notifyListeners(ContentResolver.SYNC_OBSERVER_TYPE_PENDING);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                start(s, account, authority, extras);
            }
        });
    }

    /** Runs on the main thread, where Android creates and binds services. */
    private static void start(final State s, Account account, final String authority, Bundle extras) {
        ISyncAdapter adapter = s.active.contains(authority) ? null : bind(s, authority);
        if (adapter != null) {
            s.active.add(authority);
        }
        s.pending.remove(authority);
        s.notifyListeners(ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        if (adapter == null) {
            return;
        }
        ISyncContext context = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                s.active.remove(authority);
                s.notifyListeners(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
            }
        };
        int callingUid = Binder.getCallingUid();
        // A sync adapter takes startSync only from the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            adapter.startSync(context, authority, account, extras);
        } catch (android.os.RemoteException e) {
            s.active.remove(authority);
        } finally {
            ShadowBinder.setCallingUid(callingUid);
        }
    }

    /** The sync adapter of the app's service whose sync-adapter XML names the authority. */
    private static ISyncAdapter bind(State s, String authority) {
        if (s.adapters.containsKey(authority)) {
            return s.adapters.get(authority);
        }
        PackageManager pm = s.app.getPackageManager();
        Intent intent = new Intent(SYNC_ADAPTER).setPackage(s.app.getPackageName());
        for (ResolveInfo info : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            if (!authority.equals(contentAuthority(info.serviceInfo.loadXmlMetaData(pm, SYNC_ADAPTER)))) {
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                Service service = Robolectric.buildService(type, intent).create().get();
                ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(intent));
                s.adapters.put(authority, adapter);
                return adapter;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private static String contentAuthority(XmlResourceParser xml) {
        if (xml == null) {
            return null;
        }
        try {
            while (xml.next() != XmlPullParser.START_TAG) {
                // skip to the sync-adapter element
            }
            return xml.getAttributeValue(ANDROID, "contentAuthority");
        } catch (Exception e) {
            return null;
        } finally {
            xml.close();
        }
    }

    @Implementation
    protected static boolean isSyncActive(Account account, String authority) {
        return state().active.contains(authority);
    }

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return state().pending.contains(authority);
    }

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver observer) {
        Listener listener = new Listener(mask, observer);
        state().listeners.add(listener);
        return listener;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        state().listeners.remove(handle);
    }

    /** True once nothing is pending or active: for a host that waits for the syncs to end. */
    public static boolean isIdle() {
        State s = state();
        return s.pending.isEmpty() && s.active.isEmpty();
    }
}
