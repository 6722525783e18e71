/*
 * Settings screen that keeps the app's shared preferences and the per-user SQLite configuration in
 * step. On creation it copies the user's stored configs into shared preferences, inflates the
 * preference XML and sets whether new-alert notifications can be toggled. Every later preference
 * change arrives at onSharedPreferenceChanged, which writes known keys back to the database and,
 * for the sync interval, schedules or cancels SyncService. A theme change restarts the settings
 * activity, and a map-marker click opens its own activity.
 */
package pt.cytafen.gggeocarmobile.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.gggeocarmobile.R;
import pt.cytafen.gggeocarmobile.SettingMapMarkerActivity;
import pt.cytafen.gggeocarmobile.SettingsActivity;
import pt.cytafen.gggeocarmobile.dto.GeocarSession;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.server.SyncService;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

public class FragmentSettings extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SQLiteUserDB _userDB;
    /**
     * True for a temporary session; such a session never gets the notification option enabled.
     */
    private boolean isTemLic = false;
    /**
     * Kept so sync changes can enable or disable it later.
     */
    private Preference _notyNewAlerts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (_userDB == null) {
            GeocarSession session = GeocarSharedPrefs.getSession(getActivity());
            _userDB = new SQLiteUserDB(getActivity(), session.getUsername(), 2);
        }
        // Done before the XML is inflated so the preferences show the user's stored values rather
        // than defaults.
        _userDB.loadUserConfigsToSharedPreferences(getActivity());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings_app);

        isTemLic = GeocarSharedPrefs.getSession(getActivity()).isTemp();
        PreferenceCategory synccat = (PreferenceCategory) findPreference("prefscat_sync");
        _notyNewAlerts = synccat.findPreference("prefs_notynewalerts");
        // Enabled only for a non-temporary session with a positive stored sync time; a sync time
        // of 0 or a temporary session leaves it disabled.
        if (isTemLic)
            _notyNewAlerts.setEnabled(false);
        else if (_userDB.getIntegerConf(SQLiteUserDB.COLUMN_USERCONFS_SYNCTIME) > 0)
            _notyNewAlerts.setEnabled(true);
        else
            _notyNewAlerts.setEnabled(false);

        // Registered only after the configs were copied in, so that copy does not trigger writes
        // back into the database.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Unregistered before the database closes so no late change is written to a closed
        // database.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        _userDB.close();
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        GGLogger.log_d("Clicking on preference " + preference.getKey());
        if (preference.getKey().equals("prefs_mapmarker")) {
            Intent intent = new Intent(getActivity(), SettingMapMarkerActivity.class);
            startActivity(intent);
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "prefs_theme":
                // Restart the settings screen so the new theme is applied
                getActivity().setResult(Activity.RESULT_OK);
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                getActivity().finish();
                break;
            case "prefs_sync":
                // The interval is stored as a string; a missing value reads as "0", which means no
                // sync.
                int sync = Integer.parseInt(sharedPreferences.getString(key, "0"));
                _userDB.updateIntegerConf(SQLiteUserDB.COLUMN_USERCONFS_SYNCTIME, sync);
                // A positive interval is saved and the next sync scheduled, and the notification
                // option becomes available unless the session is temporary; zero cancels the
                // pending sync and disables it.
                if (sync > 0) {
                    SyncService.scheduleNextSync(getActivity());
                    if (isTemLic == false)
                        _notyNewAlerts.setEnabled(true);
                } else {
                    SyncService.cancelNextSync(getActivity());
                    _notyNewAlerts.setEnabled(false);
                }
                break;
            case "prefs_notynewalerts":
                // Boolean preferences are mirrored into their database columns, reading false when
                // the key is absent; keys not listed here are not written to the database.
                _userDB.updateBooleanConf(SQLiteUserDB.COLUMN_USERCONFS_SYNCNOTIFICATIONS,  sharedPreferences.getBoolean(key, false));
                break;
            case "prefs_compactviats":
                _userDB.updateBooleanConf(SQLiteUserDB.COLUMN_USERCONFS_LISTCOMPACT,  sharedPreferences.getBoolean(key, false));
                break;
            case "prefs_distinctviats":
                _userDB.updateBooleanConf(SQLiteUserDB.COLUMN_USERCONFS_LISTCOLOR,  sharedPreferences.getBoolean(key, false));
                break;
        }
    }
}
