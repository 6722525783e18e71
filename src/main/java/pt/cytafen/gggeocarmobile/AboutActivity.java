/*
 * Shows the app's version under a toolbar whose up arrow closes the screen; the theme follows the
 * saved dark-theme setting.
 */
package pt.cytafen.gggeocarmobile;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import pt.cytafen.core.ggutils.GGLayoutUtils;
import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;

/**
 * The app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the views inflate
        // with the default theme.
        if (GeocarSharedPrefs.isDarkTheme(this)) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Pushes the toolbar's content down by the status bar's height; getStatusBarHeight
            // gives 0 when the platform has no such dimension.
            toolbar.setPadding(0, GGLayoutUtils.getStatusBarHeight(this), 0, 0);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.app_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info the version text is left as the layout has it, and the failure
            // is only logged.
            GGLogger.log_e(getClass().getName(), "NameNotFoundException: " + e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves exactly like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
