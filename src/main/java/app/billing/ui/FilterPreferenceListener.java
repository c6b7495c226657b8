/*
 * Hands each new value of the preference it listens to, cast to String, to v.applyTheme and
 * returns true so the change is kept.
 */
package app.billing.ui;

import a.b.k.v;

import androidx.preference.Preference;

public class FilterPreferenceListener implements Preference.OnPreferenceChangeListener {
    public FilterPreferenceListener(SettingsFragment settingsFragment) {
    }
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        v.applyTheme((String) newValue);
        return true;
    }
}
