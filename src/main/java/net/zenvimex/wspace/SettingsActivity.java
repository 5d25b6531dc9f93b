/*
 * Settings screen built from preference headers and two nested fragments, one for language and one
 * for data and sync. A single static change listener is bound to their preferences. On a change it
 * runs a side effect chosen by key: it flags a language change, reschedules sync, toggles offline
 * mode, starts a manual sync or asks about deleting files. It then updates the preference summary.
 * Static fields let the listener, the fragments and the activity share the offline overlay, the
 * current screen level and the language flag.
 */
package net.zenvimex.wspace;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.List;

import net.zenvimex.wspace.helpers.AsyncSyncExecute;
import net.zenvimex.wspace.helpers.SyncUtils;
import net.zenvimex.wspace.helpers.Utils;

public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Static so the static listener and the fragments can reach them; relativeLayout and
     * progressBar form the overlay built in DataSyncPreferenceFragment.onViewCreated.
     */
    private static RelativeLayout relativeLayout;
    private static ProgressBar progressBar;
    /**
     * "parent" is set by the activity's onCreate and "child" by either fragment's onCreate; it
     * decides where the home button leads.
     */
    private static String currentFragment;
    private static View prefView;

    private Intent starterIntent;

    /**
     * Null until the language preference changes, then sent to MainActivity as an extra.
     */
    private static Boolean langHasBenChanged;

    /**
     * Masks the screen-size bits of screenLayout and compares them with the extra-large size;
     * onIsMultiPane uses the result to show headers and fragment side by side.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Each key is checked independently, so a key matching none of the cases still gets its
     * summary updated. Returning true lets the new value be saved.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
            new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            String stringValue = value.toString();

            final CharSequence prefKey = preference.getKey();

            if (prefKey.equals("language_set")) {

               langHasBenChanged = true;
            }

            if (prefKey.equals("sync_frequency")) {

                SyncUtils.changeSync(preference.getContext(), stringValue);
            }

            if (prefKey.equals("offline_switch")) {

                // Turning offline mode on shows the overlay and hands it to Utils.offlineDialog.
                // Turning it off writes offline_ennabled false, resets sync_frequency to "86400"
                // and reschedules sync with that value.
                if (stringValue.equals("true")) {

                    relativeLayout.setVisibility(View.VISIBLE);
                    Utils.offlineDialog(preference, relativeLayout);

                } else {

                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .edit().putBoolean("offline_ennabled", false).commit();
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .edit().putString("sync_frequency", "86400").commit();

                    SyncUtils.changeSync(preference.getContext(), "86400");

                }
            }

            if (prefKey.equals("sync_now")) {

                if (stringValue.equals("true")) {

                    // The indeterminate dialog is passed to the task together with the preference.
                    final ProgressDialog prdialog = ProgressDialog.show(preference.getContext(), "",
                            preference.getContext().getResources().getString(R.string.loading),
                            true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new AsyncSyncExecute(preference, prdialog).executeOnExecutor(AsyncTask
                                .THREAD_POOL_EXECUTOR, new String[]{});

                    else
                        new AsyncSyncExecute(preference, prdialog).execute(new String[]{"start"});
                }
            }

            if (prefKey.equals("clear_all_files")) {

                if (stringValue.equals("true")) {

                    Utils.deleteFilesDialog(preference);

                }
            }

            // For a list, the summary is the entry label at the new value's index; if the value is
            // the third of the list's values, the third label is shown. An unknown value gives -1
            // and clears the summary.
            if (preference instanceof ListPreference) {

                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);

            } else {

                preference.setSummary(stringValue);

            }
            return true;
        }
    };

    /**
     * Only attaches the listener without invoking it, so summaries change only after the first
     * edit.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {

        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupActionBar();
        starterIntent = getIntent();
        // Reset to "parent" each time the activity is created; a fragment's onCreate switches it
        // to "child".
        currentFragment = "parent";

        Utils.setLang(this);
        setTitle(getResources().getString(R.string.title_activity_settings));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.i("SYNCSTAT", "onOptionsItemSelected");
        boolean result = false;
        int id = item.getItemId();

        // From the header list, home opens MainActivity carrying the language flag; inside a
        // fragment, the base class handles the item.
        if (id == android.R.id.home && currentFragment.equals("parent")) {

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("langHasBenChanged", langHasBenChanged);
            startActivity(intent);
            result = true;

        } else {

            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onIsMultiPane() {
        return isXLargeTablet(this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // Headers come from XML, and each header's fragment must pass isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * This fragment shows language preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class LanguagePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_languages);
            setHasOptionsMenu(true);

            // Only language_set is bound here, so changing it sets langHasBenChanged.
            bindPreferenceSummaryToValue(findPreference("language_set"));

            currentFragment = "child";
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result = false;

            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Home starts a fresh SettingsActivity, whose onCreate resets currentFragment to
                // "parent".
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                result = true;

            } else {

                result = super.onOptionsItemSelected(item);

            }
            return result;
        }
    }

    /**
     * This fragment shows data and sync preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DataSyncPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_data_sync);

            setHasOptionsMenu(true);
            bindPreferenceSummaryToValue(findPreference("sync_frequency"));
            bindPreferenceSummaryToValue(findPreference("offline_switch"));
            bindPreferenceSummaryToValue(findPreference("sync_now"));
            bindPreferenceSummaryToValue(findPreference("clear_all_files"));
            currentFragment = "child";
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

            super.onViewCreated(view, savedInstanceState);

            // Builds a full-size, half-transparent overlay with a centered spinner, hidden until
            // offline mode is turned on. It is added to the fragment's root view, which the cast
            // requires to be a LinearLayout. Each new view replaces the static reference.
            relativeLayout = new RelativeLayout(getActivity());
            RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layParams.addRule(RelativeLayout.CENTER_VERTICAL);
            relativeLayout.setLayoutParams(layParams);
            progressBar = new ProgressBar(getActivity());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressBar.setLayoutParams(params);

            relativeLayout.setId(R.id.offlinepending);
            relativeLayout.setAlpha(new Float(0.5));
            relativeLayout.setBackgroundColor(getResources().getColor(R.color.cardview_shadow_start_color));
            relativeLayout.setVisibility(View.GONE);
            relativeLayout.addView(progressBar);

            ((LinearLayout) view).addView(relativeLayout);

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result = false;

            int id = item.getItemId();
            if (id == android.R.id.home) {
                Log.i("id", Integer.toString(id));
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                result = true;
            } else {
                result = super.onOptionsItemSelected(item);
            }
            return result;
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the base PreferenceFragment and the two nested fragments may be loaded; any other
        // name is refused.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || DataSyncPreferenceFragment.class.getName().equals(fragmentName)
                || LanguagePreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // While the offline_sync_started preference is true, a configuration change makes the
        // overlay visible again.
        Boolean duringSyncOffline = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("offline_sync_started", false);

        if (duringSyncOffline)
            relativeLayout.setVisibility(View.VISIBLE);
    }
}
