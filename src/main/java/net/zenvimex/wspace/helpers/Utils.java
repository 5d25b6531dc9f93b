/*
 * Gathers app-wide helpers: the UI language kept in default preferences, the sync state that
 * SyncUtils writes, screen and density measurements, a network check, and modal dialogs that start
 * background tasks. The language helpers share one stored key: getLang fills it on first use, and
 * updateLang and setLang apply it to the process default locale and to a context. The preference
 * dialogs share one pattern: the switch is turned off first and only turned back on when the user
 * confirms, and then a progress dialog is shown and handed to the matching task.
 */
package net.zenvimex.wspace.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import net.zenvimex.wspace.IntroActivity;
import net.zenvimex.wspace.R;

public class Utils {
    /**
     * On the first call the key is missing, so the device's current language code (for example
     * "de") is stored. Later calls return that stored value even if the device locale changes.
     */
    public static String getLang(Context context){
        String newLang = PreferenceManager.getDefaultSharedPreferences(context).getString("language_set",null);
        if (newLang==null){
            newLang = Locale.getDefault().getLanguage();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("language_set", newLang).commit();
        }
        return newLang;
    }

/**
 * Sync counts as active unless the stored frequency is exactly "-1". A missing value reads as ""
 * and "0" is not "-1", so both count as active.
 */
public static Boolean isSyncActive(Context context){
    return !(PreferenceManager.getDefaultSharedPreferences(context).getString(SyncUtils.PREF_SYNC_FREQUENCY,"").equals("-1"));

}
    /**
     * The caller must use the returned context. On N and later it is a new configuration context
     * that carries the locale; below N it is the same context with its resources updated in place.
     * Both paths also change the process-wide default locale.
     */
    public static Context updateLang(Context context,String newLang){
        Locale locale = new Locale(newLang);
        Locale.setDefault(locale);
        // A fresh Configuration whose only field set here is the locale.
        Configuration config = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        }else{
            Resources resources = context.getResources();
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }

        return context;
    }

    /**
     * Applies the language from getLang. Below N it updates the given context's resources in
     * place. On N and later, every activity already took the language in attachBaseContext
     * through updateLang, and here the process default locale follows it.
     */
    public static void setLang(Context context){
        String newLang = Utils.getLang(context);
        Locale locale = new Locale(newLang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        }else {
            config.locale = locale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
    }
    /**
     * The same literal is hard-coded in SyncUtils._prepareImg as the prefix for image paths, so
     * changing only one makes them disagree.
     */
    public static String getHost(){
        return "https://content-server.example";
    }
    public static boolean isTablet(Context context){
       boolean mIsLargeScreen = false;
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Each axis is converted to inches (pixels divided by dots per inch) and then combined
            // into a diagonal. For example, 1200x1920 at 240 dpi gives 5 by 8 inches and a
            // diagonal of about 9.43, which counts as large. 1080x1920 at 420 dpi gives about
            // 5.24, which does not.
            float screenWidth  = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            double size = Math.sqrt(Math.pow(screenWidth, 2) +
                    Math.pow(screenHeight, 2));
            // The threshold is inclusive, so a diagonal of exactly 6 inches counts as large.
            mIsLargeScreen =    size >= 6;
        } catch(Throwable t) {
            Log.i("PersonDetailActivity", "Failed to compute screen size", t);
        }

        return mIsLargeScreen;
    }
    /**
     * Decodes an image cached in the files directory and closes the file. A missing file throws,
     * so the bind sites fall back as they do for any read error.
     */
    public static Bitmap decodeFile(File file) throws IOException {
        try (FileInputStream stream = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(stream);
        }
    }
    public static int getRemoteIconWidth(Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int ret = 0;
        Log.i("REMOTEICON","densityDpi: "+metrics.densityDpi );
        // 48 px at 160 dpi, scaled by density: 0.75x gives 36, 2x gives 96, 4x gives 192. 213 also
        // maps to 72. Any density not listed, such as 420, returns 0.
        switch (metrics.densityDpi){
            case DisplayMetrics.DENSITY_LOW:
                ret = 36;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                ret = 48;
                break;
            case DisplayMetrics.DENSITY_TV:
                ret = 72;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                ret = 72;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                ret = 96;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                ret = 144;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                ret = 192;
                break;

        }
        Log.i("REMOTEICON","ret: "+ret);
        return ret;
    }
    /**
     * A null active network gives false. CONNECTING also counts as available, so a caller may go
     * ahead before the link can carry traffic.
     */
    public static boolean isNetworkConnectionAvailable(Context context){
        boolean ret = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null) {
            NetworkInfo.State network = info.getState();
            if (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING) {
                ret =  true;
            }

        }

        return ret;

    }
    /**
     * Neither the back key nor a touch outside closes this dialog, so the user must pick a button.
     * Confirming shows an indeterminate progress dialog and passes it, together with this dialog,
     * to AsyncSyncExecute. Going back starts IntroActivity.
     */
    public static void showEmptyDataDialog(Context context){
        final Context mContext = context;
        String fDialogTitle = context.getResources().getString(R.string.no_data);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(fDialogTitle);
        builder.setMessage(mContext .getResources().getString(R.string.no_data2)).setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.sync_data_now), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        final ProgressDialog prdialog = ProgressDialog.show(mContext,
                                "", "Loading. Please wait...", true);
                        new AsyncSyncExecute(dialog,prdialog).execute("start");
                    }
                }).setNegativeButton(context.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                Intent intent = new Intent(mContext, IntroActivity.class);
                mContext.startActivity(intent);
            }
        });
        AlertDialog fMapTypeDialog = builder.create();
        fMapTypeDialog.setCanceledOnTouchOutside(false);
        fMapTypeDialog.show();
    }
    /**
     * This is the same modal layout as the empty-data dialog. Here the positive button opens the
     * system Wi-Fi settings screen instead of starting a sync.
     */
    public static void showNoConnectionDataDialog(Context context){
        String fDialogTitle = context.getResources().getString(R.string.no_data);
        final Context mContext = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(fDialogTitle);
        builder.setMessage(context.getResources().getString(R.string.no_data2)).setCancelable(false)
                .setPositiveButton(mContext.getResources().getString(R.string.check_connection), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        mContext.startActivity(intent);
                    }
                }).setNegativeButton(mContext.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                Intent intent = new Intent(mContext, IntroActivity.class);
                mContext.startActivity(intent);

            }
        });
        AlertDialog fMapTypeDialog = builder.create();
        fMapTypeDialog.setCanceledOnTouchOutside(false);
        fMapTypeDialog.show();
    }

    /**
     * The preference must be a SwitchPreference, or the casts throw ClassCastException. It is
     * unchecked before the question is asked, so it is left on only if the user confirms.
     */
    public static void deleteFilesDialog(Preference preference){
        final Preference mPreference = preference;
        ((SwitchPreference) mPreference).setChecked(false);
        String fDialogTitle = preference.getContext().getResources().getString(R.string.deleting2);
        final Context mContext = preference.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(fDialogTitle);
        builder.setMessage(mContext.getResources().getString(R.string.areyousure)).setCancelable(false)
                .setPositiveButton(mContext.getResources().getString(R.string.tak), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        ((SwitchPreference) mPreference).setChecked(true);
                        // The question dialog is closed before the progress dialog appears, so the
                        // two are never shown at once.
                        dialog.cancel();
                        final ProgressDialog prdialog = ProgressDialog.show(mPreference.getContext(),
                                "", mPreference.getContext().getResources().getString(R.string.deleting), true);
                        // The task receives the preference and the progress dialog, so it has what
                        // it needs to update the switch and the dialog when it finishes.
                        new AsyncDeleteExecute(mPreference, prdialog).execute("start");

                   }
                }).setNegativeButton(mContext.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.cancel();
                ((SwitchPreference) mPreference).setChecked(false);
            }
        });
        AlertDialog fMapTypeDialog = builder.create();
        fMapTypeDialog.setCanceledOnTouchOutside(false);
        fMapTypeDialog.show();
    }
    /**
     * This follows the same confirm pattern as deleteFilesDialog. It also receives a layout that
     * the back button hides.
     */
    public static void offlineDialog(Preference preference,RelativeLayout relativeLayout){
        final Preference mPreference = preference;
        final RelativeLayout mRelativeLayout = relativeLayout;
      ((SwitchPreference) mPreference).setChecked(false);
        String fDialogTitle = preference.getContext().getResources().getString(R.string.pref_offline_switch);
        final Context mContext = preference.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(fDialogTitle);
        builder.setMessage(mContext.getResources().getString(R.string.areyousure2)).setCancelable(false)
                .setPositiveButton(mContext.getResources().getString(R.string.tak), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        ((SwitchPreference) mPreference).setChecked(true);
                        dialog.cancel();
                        Toast.makeText(mPreference.getContext(),R.string.offline_sync_start,Toast.LENGTH_LONG).show();
                        // commit writes synchronously, so the offline-sync-started flag is already
                        // saved before SetOfflineTask starts.
                        PreferenceManager
                                .getDefaultSharedPreferences(mPreference.getContext())
                                .edit()
                                .putBoolean(SyncUtils.OFFLINE_SYNC_STARTED, true)
                                .commit();

                        // The progress dialog is not cancelable, so the back key cannot dismiss it
                        // while the task runs.
                        final ProgressDialog prdialog = new ProgressDialog(mPreference.getContext());
                        prdialog.setCancelable(false);
                        prdialog.setMessage(mPreference.getContext().getResources().getString(R.string.sync_data_now5));
                        prdialog.show();
                        new SetOfflineTask(mPreference,mRelativeLayout,prdialog).execute("test");

                    }

                }).setNegativeButton(mContext.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.cancel();
                // Choosing back hides the layout and leaves the switch off.
                mRelativeLayout.setVisibility(View.GONE);
                ((SwitchPreference) mPreference).setChecked(false);
            }
        });
        AlertDialog fMapTypeDialog = builder.create();
        fMapTypeDialog.setCanceledOnTouchOutside(false);
        fMapTypeDialog.show();
    }
}
