package net.zenvimex.wspace.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import net.zenvimex.wspace.accounts.GenericAccountService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the app's sync account, schedules syncs for the persons, places, events, routes and
 * tags authorities, and queues image downloads before sync is switched off for offline use.
 */
public class SyncUtils {
    private static final long SYNC_FREQUENCY = 3600;  // 1 hour (in seconds)
    public static final String PREF_SETUP_COMPLETE = "setup_complete";
    public static final String CHOOSED_MAP = "choosed_map";
    public static final String PREF_SYNC_FREQUENCY = "sync_frequency";
    public static final String LAST_SYNC_INT = "last_sync_int";
    public static final String OFFLINE_SYNC_STARTED = "offline_sync_started";
    /**
     * The stored key is spelled exactly as written. Changing the string would stop existing
     * installs from finding their saved value.
     */
    public static final String OFFLINE_ENABLED = "offline_ennabled";
    /**
     * Shared across calls. goToOffline sets it to the number of image rows, and _prepareImg lowers
     * it by one for each entry it skips or finds already on disk.
     */
    private static int imageLength=0;
    // Content provider authority
    private static final String CONTENT_AUTHORITY = "net.zenvimex.wspace.persons";
    private static final String CONTENT_AUTHORITY_PLACES = "net.zenvimex.wspace.places";
    private static final String CONTENT_AUTHORITY_EVENTS = "net.zenvimex.wspace.events";
    private static final String CONTENT_AUTHORITY_ROUTES = "net.zenvimex.wspace.routes";
    private static final String CONTENT_AUTHORITY_TAGS = "net.zenvimex.wspace.tags";

    /**
     * Create an entry for this application in the system account list, if it isn't already there.
     *
     * @param context Context
     */
    public static void CreateSyncAccount(Context context) {
        // Create account, if it's missing. (Either first run, or user has deleted account.)
        boolean newAccount = false;
        // Read before the account is added, so an existing account with cleared app data still
        // gets the initial refresh below.
        boolean setupComplete = PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean(PREF_SETUP_COMPLETE, false);
        // Get an instance of the Android account manager
        Account account = GenericAccountService.GetAccount();

        AccountManager accountManager =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // Returns false when the account already exists. The syncable flags and schedules are
        // therefore set only on the first successful add.
        if (accountManager.addAccountExplicitly(account, null, null)) {
            // "0" is the unset default. It is replaced by 86400 seconds (one day) and written
            // back, so later reads see the same period.
            String synctype="0";
                // addPeriodicSync takes seconds. The stored value must parse as an int, or
                // Integer.parseInt throws NumberFormatException after the syncable and auto-sync
                // flags are already set.
                String frequency = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(PREF_SYNC_FREQUENCY, "0");
                Log.i("SYNCSTAT", "add account");
                if (frequency.equals(synctype)) {
                    synctype = "86400";
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putString(PREF_SYNC_FREQUENCY, synctype)
                            .commit();
                    frequency = synctype;
                }
            // Inform the system that this account supports sync
            ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY_PLACES, 1);
            // Any value above zero marks the authority syncable, so 1 to 5 all have the same
            // effect.
            ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY, 2);
            ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY_EVENTS, 3);
            ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY_ROUTES, 4);
            ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY_TAGS, 5);
            // Inform the system that this account is eligible for auto sync when the network is up
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY_PLACES, true);
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY, true);
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY_EVENTS, true);
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY_ROUTES, true);
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY_TAGS, true);
            // Recommend a schedule for auto synchronization. The system may modify this based
            // on other scheduled syncs and network utilization.
            ContentResolver.addPeriodicSync(
                    account,
                    CONTENT_AUTHORITY,
                    new Bundle(),
                    Integer.parseInt(frequency));
            ContentResolver.addPeriodicSync(
                    account,
                    CONTENT_AUTHORITY_PLACES,
                    new Bundle(),
                    Integer.parseInt(frequency));
            ContentResolver.addPeriodicSync(
                    account,
                    CONTENT_AUTHORITY_EVENTS,
                    new Bundle(),
                    Integer.parseInt(frequency));
            ContentResolver.addPeriodicSync(
                    account,
                    CONTENT_AUTHORITY_ROUTES,
                    new Bundle(),
                    Integer.parseInt(frequency));
            ContentResolver.addPeriodicSync(
                    account,
                    CONTENT_AUTHORITY_TAGS,
                    new Bundle(),
                    Integer.parseInt(frequency));

            newAccount = true;
        }

        // Schedule an initial sync if we detect problems with either our account or our local
        // data has been deleted. (Note that it's possible to clear app data WITHOUT affecting
        // the account list, so wee need to check both.)
        if (newAccount || !setupComplete) {
            // The flag is committed only after the refresh is requested, so if TriggerRefresh
            // throws, the next call tries again. TriggerRefresh blocks for about 400 ms.
            TriggerRefresh();
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(PREF_SETUP_COMPLETE, true)
                    .commit();
        }
    }
    /**
     * Same account and schedule setup as CreateSyncAccount, but with no initial refresh and
     * without writing PREF_SETUP_COMPLETE.
     */
    public static void CreateSyncAccountOnly(Context context) {
        // Create account, if it's missing. (Either first run, or user has deleted account.)
        boolean setupComplete = PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean(PREF_SETUP_COMPLETE, false);
        // Get an instance of the Android account manager
        Account account = GenericAccountService.GetAccount();

        AccountManager accountManager =
                (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
        if (accountManager.addAccountExplicitly(account, null, null)) {
            String synctype="0";
            String frequency = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(PREF_SYNC_FREQUENCY, "0");
            if (frequency.equals(synctype)) {
                synctype="86400";
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putString(PREF_SYNC_FREQUENCY, synctype)
                        .commit();
                frequency=synctype;
            }

                // Inform the system that this account supports sync
                ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY_PLACES, 1);
                ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY, 2);
                ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY_EVENTS, 3);
                ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY_ROUTES, 4);
                ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY_TAGS, 5);
                // Inform the system that this account is eligible for auto sync when the network is up
                ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY_PLACES, true);
                ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY, true);
                ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY_EVENTS, true);
                ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY_ROUTES, true);
                ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY_TAGS, true);
                // Recommend a schedule for auto synchronization. The system may modify this based
                // on other scheduled syncs and network utilization.
                ContentResolver.addPeriodicSync(
                        account,
                        CONTENT_AUTHORITY,
                        new Bundle(),
                        Integer.parseInt(frequency));
                ContentResolver.addPeriodicSync(
                        account,
                        CONTENT_AUTHORITY_PLACES,
                        new Bundle(),
                        Integer.parseInt(frequency));
                ContentResolver.addPeriodicSync(
                        account,
                        CONTENT_AUTHORITY_EVENTS,
                        new Bundle(),
                        Integer.parseInt(frequency));
                ContentResolver.addPeriodicSync(
                        account,
                        CONTENT_AUTHORITY_ROUTES,
                        new Bundle(),
                        Integer.parseInt(frequency));
                ContentResolver.addPeriodicSync(
                        account,
                        CONTENT_AUTHORITY_TAGS,
                        new Bundle(),
                        Integer.parseInt(frequency));

        }
    }
    /**
     * Helper method to trigger an immediate sync ("refresh") of all content authorities.
     */
    public static void TriggerRefresh() {
        // Requests go out in the order places, persons, events, routes, tags, each with its own
        // bundle. The 100 ms sleeps block the calling thread for about 400 ms in total.
        Bundle b = new Bundle();
        // Disable sync backoff and ignore sync preferences. In other words...perform sync NOW!
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                GenericAccountService.GetAccount(), // Sync account
                CONTENT_AUTHORITY_PLACES,
                b);

        SystemClock.sleep(100);

        b = new Bundle();
        // Disable sync backoff and ignore sync preferences. In other words...perform sync NOW!
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                GenericAccountService.GetAccount(), // Sync account
                CONTENT_AUTHORITY, // Content authority
                b);

        SystemClock.sleep(100);

        b = new Bundle();
        // Disable sync backoff and ignore sync preferences. In other words...perform sync NOW!
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                GenericAccountService.GetAccount(), // Sync account
                CONTENT_AUTHORITY_EVENTS, // Content authority
                b);

        SystemClock.sleep(100);

        b = new Bundle();
        // Disable sync backoff and ignore sync preferences. In other words...perform sync NOW!
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                GenericAccountService.GetAccount(), // Sync account
                CONTENT_AUTHORITY_ROUTES, // Content authority
                b);
        SystemClock.sleep(100);

        b = new Bundle();
        // Disable sync backoff and ignore sync preferences. In other words...perform sync NOW!
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                GenericAccountService.GetAccount(), // Sync account
                CONTENT_AUTHORITY_TAGS, // Content authority
                b);

    }

    /**
     * val is a period in seconds as a decimal string. "0" becomes 86400 and is stored. "-1" turns
     * automatic sync off for all five authorities. Other values reschedule without being written
     * to preferences.
     */
    public static void changeSync(Context context,String val){
        String frequency = val;
        if (frequency.equals("0")) {
           frequency="86400";
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putString(PREF_SYNC_FREQUENCY, frequency)
                            .commit();

         }

        Account account = GenericAccountService.GetAccount();
        // Compares val, not frequency. Only "0" is rewritten, so the two agree on "-1".
        if (val.equals("-1")) {
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY, false);
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY_PLACES, false);
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY_EVENTS, false);
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY_ROUTES, false);
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY_TAGS, false);

        }else {

            // When a periodic sync already exists for the same account, authority and extras,
            // addPeriodicSync updates its period instead of adding a second one. Automatic sync is
            // turned back on, since "-1" or offline mode may have turned it off.
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY, true);
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY_PLACES, true);
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY_EVENTS, true);
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY_ROUTES, true);
            ContentResolver.setSyncAutomatically(account, CONTENT_AUTHORITY_TAGS, true);
            ContentResolver.addPeriodicSync(
                    account,
                    CONTENT_AUTHORITY,
                    new Bundle(),
                    Integer.parseInt(frequency));
            ContentResolver.addPeriodicSync(
                    account,
                    CONTENT_AUTHORITY_PLACES,
                    new Bundle(),
                    Integer.parseInt(frequency));
            ContentResolver.addPeriodicSync(
                    account,
                    CONTENT_AUTHORITY_EVENTS,
                    new Bundle(),
                    Integer.parseInt(frequency));
            ContentResolver.addPeriodicSync(
                    account,
                    CONTENT_AUTHORITY_ROUTES,
                    new Bundle(),
                    Integer.parseInt(frequency));
            ContentResolver.addPeriodicSync(
                    account,
                    CONTENT_AUTHORITY_TAGS,
                    new Bundle(),
                    Integer.parseInt(frequency));

        }
        Log.i("SYNCSTAT", "period has been changed with "+frequency);
    }

    /**
     * Requests a refresh, then queues downloads for every image referenced by places, persons and
     * routes that is not yet on disk, then turns automatic sync off with "-1". The query reads
     * what is stored now, since requestSync only queues the sync.
     */
    public static void goToOffline(final Context context){
        Log.i("SYNCSTAT", "goToOffline");
        TriggerRefresh();
        String syncFrequency = "-1";

        SQLiteOpenHelper databaseHelper = new DatabaseHelper(context);
        // UNION drops duplicate image strings, so an image JSON shared by several rows is handled
        // once.
        String selectQuery = "SELECT p.image FROM places p UNION SELECT pr.image FROM persons pr UNION SELECT r.image FROM routes r" ;
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = null;
        try{

            cursor = db.rawQuery(selectQuery, null);

             // Set before the loop, because _prepareImg decrements it as it goes.
             imageLength = cursor.getCount();


            if (cursor != null && cursor.moveToFirst()) {
                do{
                            String imageStr = cursor.getString(0);

                    _prepareImg(imageStr,context);

                } while (cursor.moveToNext());
            }

        }catch (Exception e) {
            Log.e("MyApp", e.getMessage());
        }finally{
            if(cursor != null){
                cursor.close();
            }
            if(db!=null) {
                db.close();
            }
        }
        // Runs after the finally block, so sync is switched off even when the query or an image
        // step threw.
        changeSync(context, syncFrequency);
    }

    /**
     * obStr is a JSON object with "webpath" and "filename". With webpath "/img" and filename
     * "a.jpg", the URL is HOST + "/img/a.jpg" and the target is a.jpg in the app's files
     * directory.
     */
    private static void _prepareImg(String obStr,Context context) {
        String HOST = "https://content-server.example";
        JSONObject imgOb;
        String filename="";
        String filepath="";
            try {
                imgOb = new JSONObject(obStr == null ? "" : obStr);
                filename = HOST + imgOb.getString("webpath")+"/"+imgOb.getString("filename");
                filepath = imgOb.getString("filename");
            } catch (JSONException e) {
            }

        // If the image is null, parsing fails or either key is missing, filepath stays "". The
        // file is then the files directory itself, which isInsideDir rejects, so the entry is
        // skipped.
        File file = new File(context.getFilesDir(), filepath);

        // A filename containing ".." or an absolute path can resolve outside the files directory.
        // Such entries are skipped and counted as done.
        if (!isInsideDir(context.getFilesDir(), file)) {
            Log.i("SYNCSTAT", "file skipped");
            imageLength = imageLength-1;
            return;
        }

        if(!file.exists()) {

            // Queued only when the file is absent, so images already on disk are not fetched again
            // here.
            new DownloadImageTaskHere().execute(filename,file.getPath());
            Log.i("SYNCSTAT", "file download");
        }else {
            Log.i("SYNCSTAT", "fileexists");
            imageLength = imageLength-1;
        }
    }

    /**
     * The trailing separator keeps a sibling such as ".../files2/x" from passing as inside
     * ".../files", and makes the directory itself fail. Paths that cannot be resolved count as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
