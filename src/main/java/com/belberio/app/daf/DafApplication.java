/*
 * At process start, reads the "themePref" string from the default shared preferences, falling back
 * to "default", and passes it to v.applyTheme before any activity is created.
 */
package com.belberio.app.daf;

import a.b.k.v;
import androidx.preference.PreferenceManager;

import android.app.Application;
import android.content.SharedPreferences;

public class DafApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        v.applyTheme(pref.getString("themePref", "default"));
    }
}
