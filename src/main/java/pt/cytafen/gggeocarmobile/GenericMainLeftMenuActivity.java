/*
 * Provides an abstract base screen that wraps each subclass's layout in a shared navigation drawer
 * with a toolbar, drawer buttons, an unread-alerts badge and a last-sync time. onCreate chooses
 * the highlighted drawer button and the theme. It then calls initLayout and rebuildUI, and
 * rebuildUI expects setContentView to have already built the drawer around the content. rebuildUI
 * refreshes the badge and the sync date, then calls the subclass's updateContentUI. It runs again
 * on later resumes, when a matching sync broadcast arrives and after a manual sync. The user
 * database and the broadcast receiver are held only between onResume and onPause, and localDB
 * reopens the database on demand.
 */
package pt.cytafen.gggeocarmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;
import java.util.Date;

import pt.cytafen.core.ggstyles.NavDrawerButton;
import pt.cytafen.core.ggutils.GGDateTimeUtils;
import pt.cytafen.core.ggutils.GGLayoutUtils;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener;
import pt.cytafen.gggeocarmobile.dto.GeocarSession;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.server.GeocarAsynckTask;
import pt.cytafen.gggeocarmobile.server.SyncService;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

public abstract class GenericMainLeftMenuActivity extends AppCompatActivity
{

    /**
     * Per-user local database, created lazily by localDB or setContentView; onPause closes it and
     * sets it to null, so the next access opens a fresh one.
     */
    private SQLiteUserDB userdb;
    /**
     * Cached by userSession() and never cleared here, so it keeps the session that was read first
     * for the life of this instance.
     */
    private GeocarSession userSession;
    private IntentFilter _syncIntentfilter;
    private BroadcastReceiver _syncrecivier;
    /**
     * Set from the settings screen's result; when true, onResume restarts this activity so
     * onCreate applies the theme again.
     */
    private boolean _changeTheme = false;

    /**
     * Static, so it is shared by every instance; it holds the id of the drawer button for the
     * current screen, is read by setContentView to highlight that button, and is compared in
     * onMenuItemClick.
     */
    public static int SELECTED_MENU_ITEM;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private TextView _tv_syncDate;

    /**
     * True only between onCreate and the first onResume after it, so that resume skips a second
     * rebuildUI right after onCreate has already run one.
     */
    private boolean _fromOnCreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // Must be set before setContentView runs; every subclass other than ViatsActivity
        // highlights the alerts button.
        if (this instanceof ViatsActivity)
            SELECTED_MENU_ITEM = R.id.menubtn_listviats;
        else
            SELECTED_MENU_ITEM = R.id.menubtn_listalerts;

        // The theme is set before super.onCreate so that views inflated afterwards pick it up.
        if (GeocarSharedPrefs.isDarkTheme(this))
            setTheme(R.style.AppThemeDark);

        _fromOnCreate = true;
        super.onCreate(savedInstanceState);

        // rebuildUI below looks up the drawer and tv_sync_date, so initLayout must leave
        // setContentView already called.
        initLayout();

        rebuildUI();
    }

    /**
     * Intercepta o layout fornecido, pois é este que tem os dados a serem exibidos/usados no layout
     * Coloca o layout do menu e depois coloca este layout dentro do content_frame do menu
     */
    @Override
    public void setContentView(int layoutResID)
    {
        // Inflated without a parent because the drawer becomes the activity's root view.
        mDrawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_left_menu, null);

        FrameLayout contentFrame = (FrameLayout) mDrawerLayout.findViewById(R.id.content_frame);

        // attachToRoot is true, so the subclass's views are added straight into content_frame.
        getLayoutInflater().inflate(layoutResID, contentFrame, true);

        super.setContentView(mDrawerLayout);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // On KitKat and later the toolbar's top padding equals the status bar height, so its
        // contents sit below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            toolbar.setPadding(0, GGLayoutUtils.getStatusBarHeight(this),
                    0, 0);

        // The same string is used for both the open and the close descriptions; adding the toggle
        // as a drawer listener makes its icon follow the drawer as it slides.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.finalapp_name, R.string.finalapp_name);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Opens the database for the session's username at version 1, unless it is already open.
        if (userdb == null)
        {
            userdb = new SQLiteUserDB(this, GeocarSharedPrefs.getSession(this).getUsername(),
                    1);
        }

        // Temporary sessions hide the alerts button, but rebuildUI still sets the badge on the
        // hidden view.
        if (GeocarSharedPrefs.getSession(this).isTemp())
        {
            findViewById(R.id.menubtn_listalerts).setVisibility(View.GONE);
        }

        // The highlight is skipped if the selected id is not a view inside the drawer layout.
        NavDrawerButton itemMenu = mDrawerLayout.findViewById(SELECTED_MENU_ITEM);
        if (itemMenu != null)
            itemMenu.setMenuSelected(true);


        ((TextView) mDrawerLayout.findViewById(R.id.tv_abrevia)).setText(GeocarSharedPrefs.getSession
                (this).getEmpresa());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_genericleftmenu, menu);

        // The subclass configures the toolbar's search action view each time the menu is created.
        SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        applySearchView(search);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume()
    {
        // Runs only after settings returned RESULT_OK: the activity restarts with its original
        // intent so that onCreate reapplies the theme.
        if (_changeTheme)
        {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
            finish();
        }

        super.onResume();
        // The filter and the receiver are built once and reused; the receiver is registered on
        // each resume and unregistered in onPause, which keeps each registration paired with one
        // removal.
        if (_syncIntentfilter == null)
        {
            _syncIntentfilter = new IntentFilter();
            _syncIntentfilter.addAction("sync_cmplete");
        }
        if (_syncrecivier == null)
        {
            _syncrecivier = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // The UI is rebuilt only when the "app_pn" extra equals this package name, so
                    // broadcasts with the same action but another package are ignored.
                    String app_pn = intent.getStringExtra("app_pn");
                    if (getPackageName().equals(app_pn))
                        rebuildUI();
                }
            };
        }

        registerReceiver(_syncrecivier, _syncIntentfilter);

        // The first resume after onCreate skips this; later resumes reload the badge and the sync
        // date.
        if (!_fromOnCreate)
            rebuildUI();

        _fromOnCreate = false;

    }

    @Override
    protected void onPause()
    {
        if (userdb != null)
        {
            userdb.close();
            userdb = null;
        }
        unregisterReceiver(_syncrecivier);
        super.onPause();
    }

    /**
     * Time in milliseconds of the back press that last showed the exit prompt; -1 means none, so
     * the first press always prompts.
     */
    private long _tryExitDH = -1;

    @Override
    public void onBackPressed()
    {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) mDrawerLayout.closeDrawers();
        else
        {
            // A second press within 3000 ms exits. For example, a prompt at 10000 followed by a
            // press at 12500 exits (2500 ≤ 3000), while a press at 13500 shows the prompt again
            // and resets the time.
            long dhAtual = Calendar.getInstance().getTimeInMillis();
            if (dhAtual - _tryExitDH <= 3000) super.onBackPressed();
            else
            {
                _tryExitDH = dhAtual;
                Snackbar.make(mDrawerLayout, R.string.loggout_confirm_msg, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon with the drawer's restored open or closed state.
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toggle gets the first chance and consumes home-button taps, which open or close the
        // drawer.
        if (mDrawerToggle != null)
        {
            if (mDrawerToggle.onOptionsItemSelected(item))
                return true;
        }

        int id = item.getItemId();
        if (id == R.id.menu_refresh)
        {
            syncData();
            return true;
        } else if (id == R.id.menu_viewconfs)
        {
            openActivityConfigs();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void rebuildUI()
    {
        // The badge shows the unread count; null clears the text when the count is zero.
        long alertNC = localDB().getAlertNotReadedCount();

        ((NavDrawerButton) mDrawerLayout.findViewById(R.id.menubtn_listalerts))
                .setBadgetText(alertNC > 0 ? alertNC + "" : null);

        // The view is looked up once and then cached.
        if (_tv_syncDate == null)
            _tv_syncDate = (TextView) findViewById(R.id.tv_sync_date);

        // The last-sync setting is read as a millisecond timestamp and turned into a Date for
        // formatting.
        Date lastUpdate = new Date(localDB().getLongConf(SQLiteUserDB.COLUMN_USERCONFS_LASTSYNC));

        _tv_syncDate.setText(GGDateTimeUtils.getFormatedDateTime(this, lastUpdate));

        // The subclass refresh runs after the shared badge and sync date have been updated.
        updateContentUI();

    }

    /**
     * Called from onCreate after super.onCreate and before the first rebuildUI.
     */
    protected abstract void initLayout();

    /**
     * Called at the end of every rebuildUI.
     */
    protected abstract void updateContentUI();

    /**
     * Called when the menu_viewconfs toolbar item is chosen.
     */
    protected abstract void openActivityConfigs();

    /**
     * Receives the toolbar search view each time the options menu is created.
     */
    protected abstract void applySearchView(SearchView search);

    /**
     * Runs a SYNC_DATA task with the saved username and password; the UI is rebuilt whatever the
     * outcome.
     */
    protected void syncData()
    {
        new GeocarAsynckTask(new GGAsyncTaskListener()
        {

            @Override
            public void updateMessage(String msg)
            {
            }

            @Override
            public void onFinishedTask(String resultado)
            {
                //  resultado == SUCESS:...
                // resultado == CON_ERROR:..
                // resultado == ?
                String[] result = resultado.split(":");
                // Only the text before the first ':' decides the message. For example,
                // "CON_ERROR:x" splits to ["CON_ERROR","x"] and shows the network error. "SUCESS"
                // shows nothing, and any other prefix shows the generic refresh error.
                if (!result[0].equals("SUCESS"))
                {
                    if (result[0].equals("CON_ERROR"))
                        Snackbar.make(_tv_syncDate, R.string.async_network_error, Snackbar.LENGTH_SHORT).show();
                    else
                        Snackbar.make(_tv_syncDate, R.string.action_refresh_error, Snackbar.LENGTH_SHORT).show();
                }
                //  Seja qual tiver sido o resultado, reconstruir a UI
                rebuildUI();
            }
        }, this).execute(GeocarAsynckTask.SYNC_DATA, GeocarSharedPrefs.getSession(this).getUsername(), GeocarSharedPrefs
                .getSession(this).getPassw());
    }

    /**
     * Reopens the database for the cached session's user after onPause has closed it.
     */
    protected SQLiteUserDB localDB()
    {
        if (userdb == null)
        {
            userSession();
            userdb = new SQLiteUserDB(this, userSession.getUsername(), 1);
        }
        return userdb;
    }

    protected GeocarSession userSession()
    {
        if (userSession == null)
            userSession = GeocarSharedPrefs.getSession(this);
        return userSession;
    }

    /**
     * Identifies the settings screen's result in onActivityResult.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 5486;

    public void onMenuItemClick(View view)
    {

        int viewID = view.getId();
        // Tapping the button for the current screen only closes the drawer. The list and alert
        // screens replace this activity, settings opens for a result, and about opens on top of
        // this screen.
        if (SELECTED_MENU_ITEM == (viewID))
            mDrawerLayout.closeDrawers();
        else
        {
            if (viewID == R.id.menubtn_listviats)
            {
                Intent startVL = new Intent(getApplicationContext(), ViatsActivity.class);
                startActivity(startVL);
                finish();
            } else if (viewID == R.id.menubtn_listalerts)
            {
                Intent startVL = new Intent(getApplicationContext(), AlertsActivity.class);
                startActivity(startVL);
                finish();
            } else if (viewID == R.id.menubtn_configs)
            {
                Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivityForResult(i, REQUEST_CHANGE_SETTINGS);
            } else if (viewID == R.id.menubtn_info)
            {
                Intent startVL = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(startVL);
            } else if (viewID == R.id.menubtn_loggoff)
            {
                // Logging off cancels the next scheduled sync, clears the session preferences,
                // removes the new-alerts notification and refreshes the widget before finishing.
                SyncService.cancelNextSync(getApplicationContext());
                GeocarSharedPrefs.clearPreferences(getApplicationContext(), "prefs_session");
                NotificationManagerCompat notmg = NotificationManagerCompat.from(this);
                notmg.cancel(SyncService.NEW_ALERTS_NOTIFICATION_ID);
                GeocarSharedPrefs.updateResumeWidget(getApplicationContext());
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // RESULT_OK sets the flag so the next onResume restarts the activity; any other result
        // code from settings clears it.
        if (requestCode == REQUEST_CHANGE_SETTINGS)
            _changeTheme = resultCode == RESULT_OK;

        super.onActivityResult(requestCode, resultCode, data);
    }
}
