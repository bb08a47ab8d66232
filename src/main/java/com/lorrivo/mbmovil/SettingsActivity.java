/*
 * Builds its whole screen from the preferences XML resource, whose keys, such as url, ip and
 * orientacion, are the ones the tests set.
 */
package com.lorrivo.mbmovil;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// los valores se guardan en las preferencias por defecto que lee MainActivity al iniciar
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
