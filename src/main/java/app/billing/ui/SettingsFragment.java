/*
 * Builds the settings screen from R.xml.preferences, attaches FilterPreferenceListener to
 * "themePref", and on each resume enables or disables four preferences from the results of v.j and
 * v.h on the host activity.
 */
package app.billing.ui;

import a.b.k.v;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.belberio.app.daf.R;

public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // R.xml.preferences must declare "themePref", since the lookup below is used without a
        // null check.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // A chosen theme is applied at once.
        findPreference("themePref").setOnPreferenceChangeListener(new FilterPreferenceListener(this));
    }

    /**
     * Does nothing when there is no preference manager or no preference with that key.
     */
    public final void setPreferenceEnabled(String key, boolean enabled) {
        PreferenceManager manager = getPreferenceManager();
        Preference preference = manager == null ? null : manager.findPreference(key);
        if(preference!=null) {
            preference.setEnabled(enabled);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setPreferenceEnabled("pref.DafRecord", v.j(getActivity()));
        setPreferenceEnabled("pref.RecordFormat", v.j(getActivity()));
        setPreferenceEnabled("pref.EditRecordTitle", v.j(getActivity()));
        setPreferenceEnabled("pref.UseBluetoothSco", v.h(getActivity()));
    }
}
