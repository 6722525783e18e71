/*
 * Hosts FragmentSettings under a toolbar laid out like AboutActivity's, with the same dark-theme
 * check before any view is built.
 */
package pt.cytafen.gggeocarmobile;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import pt.cytafen.core.ggutils.GGLayoutUtils;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.fragments.FragmentSettings;

/**
 * Hosts FragmentSettings. FragmentSettings sets RESULT_OK and restarts this screen when the theme
 * changes.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the restart after a theme change builds its views with the
        // new theme.
        if (GeocarSharedPrefs.isDarkTheme(this)) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            toolbar.setPadding(0, GGLayoutUtils.getStatusBarHeight(this), 0, 0);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Only on a first start: after recreation the fragment manager restores the existing
        // fragment, and replacing it again would throw away the restored one and its state.
        if (savedInstanceState == null) {
            // The platform getFragmentManager, not the support one, so FragmentSettings is a
            // platform Fragment.
            getFragmentManager().beginTransaction().replace(R.id.fl_settings, new FragmentSettings()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
