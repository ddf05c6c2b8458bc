/*
 * Shows the preferences defined in R.xml.preferences using a framework PreferenceFragment placed
 * over the activity's content area. The login row's summary shows the stored login name. The
 * gotoSettings row opens the system notification settings for this app.
 */
package nl.fentaren.notifymydevice;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import app.notify.AppPrefs;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        PreferenceFragment settingsFragment = new SettingsFragment();
        // Using android.R.id.content lets the fragment fill the window without a layout file. The
        // replace runs on every onCreate, including recreation.
        fragmentTransaction.replace(android.R.id.content, settingsFragment);
        fragmentTransaction.commit();
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);
            // AppPrefs is initialized before the login name is read below.
            AppPrefs.getInstance().init(getActivity().getApplicationContext());
            // initialize static preference values
            Preference loginpref = findPreference("static_pref_login");
            loginpref.setSummary(AppPrefs.getInstance().getLoginName());

            // open the app's notification settings
            Preference privacypref = findPreference("gotoSettings");
            privacypref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // These strings match Settings.ACTION_APP_NOTIFICATION_SETTINGS and
                    // Settings.EXTRA_APP_PACKAGE.
                    Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", getContext().getPackageName());
                    startActivity(intent);
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }
}
