/*
 * Lets the user tune how vehicle markers are drawn and shows a live preview on the map. onCreate
 * loads the marker settings from the user's SQLite database into _config and shows them on two
 * seek bars and three switches. Each control's listener writes its new value into that one shared
 * _config and calls rebuildMarker, which redraws a sample vehicle with the current settings. The
 * settings are written back to the database in onDestroy, just before the database is closed.
 */
package pt.cytafen.gggeocarmobile;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Date;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.cytafen.core.ggutils.GGLayoutUtils;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.dto.GeocarViatura;
import pt.cytafen.gggeocarmobile.dto.VehicleMarkerConfig;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

public class SettingMapMarkerActivity extends AppCompatActivity {

    private SQLiteUserDB _userDB;
    private VehicleMarkerConfig _config;
    private GGGoogMapFragment _mapFrg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the views would be
        // inflated with the default style.
        if (GeocarSharedPrefs.isDarkTheme(this)){
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settingmapmarker);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        this.setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Pushes the toolbar's content down by the status bar height so it starts below the
            // status bar.
            toolbar.setPadding(0, GGLayoutUtils.getStatusBarHeight(this), 0, 0);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // database instance
        if (_userDB == null) {
            // Opens the database for the username of the current session.
            _userDB = new SQLiteUserDB(this,
                    GeocarSharedPrefs.getSession(this).getUsername(),
                    2);
        }
        // This one object is changed by every listener below, then read by rebuildMarker for the
        // preview and by onDestroy to save.
        _config = _userDB.getViatsMarkerConfigs();
        _mapFrg = (GGGoogMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // Draws the preview with the stored settings before the user touches any control.
        rebuildMarker();
        SeekBar sb_strokewidth = findViewById(R.id.sb_strokewidth);
        SeekBar sb_backalpha = findViewById(R.id.sb_backalpha);
        Switch sw_showicon = findViewById(R.id.sw_showpic);
        Switch sw_showplate = findViewById(R.id.sw_showplate);
        Switch sw_showdir = findViewById(R.id.sw_showdir);
        // The initial values are set before any listener is attached. Otherwise setProgress and
        // setChecked would fire the listeners, write the same values back and rebuild the marker
        // once per control.
        sb_strokewidth.setProgress(_config.getStrokeWidth());
        sb_backalpha.setProgress(_config.getBackgroundAlpha());
        sw_showicon.setChecked(_config.isShowIcon());
        sw_showplate.setChecked(_config.isShowPlate());
        sw_showdir.setChecked(_config.isShowDirection());
        sb_strokewidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress value is stored as it is, so its range is whatever range the seek
                // bar allows.
                _config.setStrokeWidth(progress);
                rebuildMarker();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        sb_backalpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                _config.setBackgroundAlpha(progress);
                rebuildMarker();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        sw_showicon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _config.setShowIcon(isChecked);
                rebuildMarker();
            }
        });
        sw_showplate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _config.setShowPlate(isChecked);
                rebuildMarker();
            }
        });
        sw_showdir.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _config.setShowDirection(isChecked);
                rebuildMarker();
            }
        });
    }

    void rebuildMarker() {
        // Builds a throwaway vehicle at fixed coordinates, with the no-communication status, the
        // default icon and the "STD" subscription type. Only the _config passed here changes
        // between calls, so the preview shows just the effect of the settings.
        GeocarViatura viat = new GeocarViatura(this,
                _config,
                1L, new Date().getTime(), 1L,
                39.7314159, -8.0808674, 25, 0, GeocarViatura.VIAT_STATUS_NO_COMUNICATION,
                getString(R.string.alerts_list_search),
                "",
                "12",
                "",
                "default.png",
                "",
                "STD",
                46.0f,
                null, null,null,null);
       // Called again on every change of a seek bar or switch, so the map always shows the latest
       // settings.
       _mapFrg.addGGPoint(viat, true, true, false);
    }

    @Override
    protected void onDestroy() {
        // The settings are saved before close, since after close the database can no longer be
        // written.
        if (_userDB!=null){
            _userDB.saveViatsMarkerConfigs(_config);
            _userDB.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the back button.
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
