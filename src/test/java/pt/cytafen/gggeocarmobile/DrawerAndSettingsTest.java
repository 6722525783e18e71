/*
 * Drives the navigation drawer, the settings screen and the map-marker preview under Robolectric,
 * each test first signing in against the local fleet server that FleetTestSupport starts. Most
 * tests call logInFull so the session counts as full, then build activities and drive them with
 * synthetic touches, preference commits and lifecycle calls. Results are read from views, started
 * intents, the per-user SQLite database and the shadow AlarmManager. The stored session, default
 * SharedPreferences, user database and sync alarm are shared by every screen within one test, so a
 * change made in one activity can be checked in another.
 */
package pt.cytafen.gggeocarmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.cytafen.core.ggstyles.NavDrawerButton;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.dto.VehicleMarkerConfig;
import pt.cytafen.gggeocarmobile.server.SyncService;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

/**
 * NATIVE graphics mode makes Bitmap and Canvas do real rendering, which the draw helper and the
 * marker icon width comparison rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerAndSettingsTest extends FleetTestSupport {

    /**
     * Sends a down and an up event at (1, 1) with the same timestamp, so the click goes through
     * touch dispatch instead of performClick; given a parent, the events reach the child under its
     * top-left corner.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Draws the whole window into a throwaway bitmap the size of the decor view, so the checks
     * that follow see the views after a full draw pass. The activity must already be laid out,
     * since a zero width or height makes Bitmap.createBitmap throw.
     */
    private static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * The Robolectric shadow of this AlarmManager reports the next scheduled alarm, which is how
     * the tests see a sync being scheduled or cancelled.
     */
    private AlarmManager alarms() {
        return (AlarmManager) ctx.getSystemService(ctx.ALARM_SERVICE);
    }

    @Test
    public void drawerShowsCompanyUnreadBadgeAndSyncTime_backTwiceLeaves() {
        // A full session is needed because a temporary one hides the alerts entry and its badge,
        // as temporarySessionShowsLess shows.
        logInFull();
        ActivityController<ViatsActivity> screen = Robolectric.buildActivity(ViatsActivity.class).setup();
        ViatsActivity activity = screen.get();
        // The DrawerLayout is taken two levels above the content frame, so this cast depends on
        // the layout's nesting.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.content_frame).getParent().getParent();
        // Opening without animation and then idling 100 ms lets the drawer settle before it is
        // drawn and read.
        drawer.openDrawer(GravityCompat.START, false);
        idleFor(100);
        draw(activity);
        assertEquals("Atlantic Freight", text(activity.getWindow().getDecorView(), R.id.tv_abrevia));
        View badge = activity.findViewById(R.id.menubtn_listalerts).findViewById(R.id.tv_badget);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge holds the unread alert count from the server data as text.
        assertEquals("6", ((TextView) badge).getText().toString());
        assertFalse(text(activity.getWindow().getDecorView(), R.id.tv_sync_date).isEmpty());
        Robolectric.buildActivity(AlertsActivity.class).setup(); // reads every alert
        // Pausing and resuming makes the vehicles screen recount unread alerts; with none left the
        // badge is GONE rather than showing 0.
        screen.pause().resume();
        draw(activity);
        assertEquals(View.GONE, badge.getVisibility());

        // A one-element array lets the anonymous callback record the call, as captured locals must
        // be effectively final.
        boolean[] left = new boolean[1];
        activity.getOnBackPressedDispatcher().addCallback(new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                left[0] = true; // what the platform does on back, leaving the app
            }
        });
        // Closing the drawer first means neither back press is spent on it; the first press then
        // stays in the app and only the second falls through to the dispatcher callback.
        drawer.closeDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertFalse(left[0]);
        activity.onBackPressed();
        assertTrue(left[0]);
    }

    @Test
    public void drawerEntriesOpenTheirScreens_logOffClearsTheSession() {
        logInFull();
        ViatsActivity activity = start(ViatsActivity.class, new Intent(ctx, ViatsActivity.class));
        touch(activity.findViewById(R.id.menubtn_info));
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // The About screen is started from the exact intent the drawer sent, and its version line
        // is read from that window.
        assertEquals("Version 1.0", text(start(AboutActivity.class, about).getWindow().getDecorView(), R.id.tv_version));
        // Settings is opened for a result, which the theme test uses to restart the vehicles
        // screen.
        touch(activity.findViewById(R.id.menubtn_configs));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        touch(activity.findViewById(R.id.menubtn_listalerts));
        assertEquals(AlertsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ViatsActivity other = start(ViatsActivity.class, new Intent(ctx, ViatsActivity.class));
        // Scheduling a sync first gives log-off an alarm to cancel, so the null check after it is
        // meaningful.
        SyncService.scheduleNextSync(ctx);
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
        // Logging off clears the stored user name, cancels the sync alarm and finishes the screen.
        touch(other.findViewById(R.id.menubtn_loggoff));
        assertNull(GeocarSharedPrefs.getSession(ctx).getUsername());
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
        assertTrue(other.isFinishing());
    }

    @Test
    public void drawerButtonWithoutClickableOrBackgroundStillClicksAndDrawsItsBadge() {
        // Built in code with only a context, so clickability and badge drawing must come from the
        // class itself.
        NavDrawerButton button = new NavDrawerButton(ctx);
        FrameLayout parent = new FrameLayout(ctx);
        // Measuring and laying out at exactly 400 by 100 gives the button real bounds, so the
        // touch at (1, 1) lands on it.
        parent.addView(button, new FrameLayout.LayoutParams(400, 100));
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 100);
        boolean[] clicked = new boolean[1];
        button.setOnClickListener(v -> clicked[0] = true);
        // The touch goes to the parent, so the click is reached only through normal dispatch to
        // the child.
        touch(parent);
        assertTrue(clicked[0]);

        button.setBadgetText("3");
        parent.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(View.VISIBLE, button.findViewById(R.id.tv_badget).getVisibility());
    }

    @Test
    public void settingsShowStoredValuesAndCopyChangesToUserDatabase() {
        logInFull();
        SQLiteUserDB db = userDB();
        // The interval is stored before Settings opens, so the list preference must show 300000
        // read from the database.
        db.updateIntegerConf(SQLiteUserDB.COLUMN_USERCONFS_SYNCTIME, 300000);
        SettingsActivity settings = start(SettingsActivity.class, new Intent(ctx, SettingsActivity.class));
        // The settings screen uses the framework PreferenceFragment, found through
        // getFragmentManager rather than the support manager.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fl_settings);
        assertEquals("300000", ((ListPreference) fragment.findPreference("prefs_sync")).getValue());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // commit writes at once, so its effects are in place for the checks below: a value of 0
        // stores 0, disables the new-alert preference and leaves no alarm.
        prefs.edit().putString("prefs_sync", "0").commit();
        assertEquals(0, db.getIntegerConf(SQLiteUserDB.COLUMN_USERCONFS_SYNCTIME));
        assertFalse(fragment.findPreference("prefs_notynewalerts").isEnabled());
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
        // A value of 900000 re-enables that preference and schedules an alarm repeating every
        // 900000 ms, fifteen minutes, so the string is used as milliseconds.
        prefs.edit().putString("prefs_sync", "900000").commit();
        assertTrue(fragment.findPreference("prefs_notynewalerts").isEnabled());
        assertEquals(900000, shadowOf(alarms()).getNextScheduledAlarm().getIntervalMs());
        // Each of these three switches is copied into its own boolean column of the user database.
        prefs.edit().putBoolean("prefs_compactviats", true).putBoolean("prefs_distinctviats", true)
                .putBoolean("prefs_notynewalerts", false).commit();
        assertTrue(db.geteBooleanConf(SQLiteUserDB.COLUMN_USERCONFS_LISTCOMPACT));
        assertTrue(db.geteBooleanConf(SQLiteUserDB.COLUMN_USERCONFS_LISTCOLOR));
        assertFalse(db.geteBooleanConf(SQLiteUserDB.COLUMN_USERCONFS_SYNCNOTIFICATIONS));
        db.close();

        // Calling onPreferenceTreeClick directly acts as a tap on the marker entry, which must
        // start the marker settings screen.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference("prefs_mapmarker"));
        assertEquals(SettingMapMarkerActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void themeChangeRestartsSettingsAndTheDrawerScreensDark() {
        logInFull();
        ActivityController<ViatsActivity> vehicles = Robolectric.buildActivity(ViatsActivity.class, new Intent(ctx, ViatsActivity.class)).setup();
        touch(vehicles.get().findViewById(R.id.menubtn_configs));
        Intent openSettings = shadowOf(vehicles.get()).getNextStartedActivityForResult().intent;
        // The result is delivered between pause and resume; on RESULT_OK the vehicles screen
        // finishes and starts a new ViatsActivity.
        vehicles.pause();
        shadowOf(vehicles.get()).receiveResult(openSettings, Activity.RESULT_OK, null);
        vehicles.resume();
        assertTrue(vehicles.get().isFinishing());
        assertEquals(ViatsActivity.class.getName(), shadowOf(vehicles.get()).getNextStartedActivity().getComponent().getClassName());

        SettingsActivity settings = start(SettingsActivity.class, openSettings);
        // Committing a new theme value makes Settings set RESULT_OK, finish and start itself
        // again.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("prefs_theme", "1").commit();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // New instances of both screens resolve a dark window background.
        assertTrue(isDark(start(ViatsActivity.class, new Intent(ctx, ViatsActivity.class))));
        assertTrue(isDark(start(SettingsActivity.class, new Intent(ctx, SettingsActivity.class))));
    }

    /**
     * Resolves android:colorBackground from the activity's theme, following references so data
     * holds the colour itself, and calls it dark when its luminance, 0 for black up to 1 for
     * white, is under 0.5.
     */
    private static boolean isDark(Activity activity) {
        android.util.TypedValue background = new android.util.TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        return android.graphics.Color.luminance(background.data) < 0.5f;
    }

    @Test
    public void markerPreviewFollowsTheSettings_savedWhenClosed() {
        logInFull();
        // The controller is kept so the screen can be closed later, which is when its settings are
        // saved.
        ActivityController<SettingMapMarkerActivity> controller = Robolectric.buildActivity(SettingMapMarkerActivity.class).setup();
        SettingMapMarkerActivity activity = controller.get();
        GoogleMap map = mapOf((GGGoogMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment));
        assertEquals(1, map.getMarkers().size());
        // Icon width with the plate shown, the baseline for the comparison below.
        int withPlate = map.getMarkers().get(0).getOptions().getIcon().getBitmap().getWidth();
        ((Switch) activity.findViewById(R.id.sw_showplate)).setChecked(false);
        ((SeekBar) activity.findViewById(R.id.sb_strokewidth)).setProgress(5);
        // Still a single marker after both changes, so the preview replaces its marker instead of
        // adding one.
        assertEquals(1, map.getMarkers().size());
        assertTrue(map.getMarkers().get(0).getOptions().getIcon().getBitmap().getWidth() < withPlate);

        // Running the close sequence saves the settings, which are then read back through a new
        // database handle.
        controller.pause().stop().destroy();
        SQLiteUserDB db = userDB();
        VehicleMarkerConfig saved = db.getViatsMarkerConfigs();
        db.close();
        assertFalse(saved.isShowPlate());
        assertEquals(5, saved.getStrokeWidth());
    }

    @Test
    public void temporarySessionShowsLess() {
        logIn(); // the stand-in always answers a temporary licence
        ViatsActivity vehicles = start(ViatsActivity.class, new Intent(ctx, ViatsActivity.class));
        // A temporary session hides both the alerts entry and the hiddenfleetsconf view.
        assertEquals(View.GONE, vehicles.findViewById(R.id.menubtn_listalerts).getVisibility());
        assertEquals(View.GONE, vehicles.findViewById(R.id.hiddenfleetsconf).getVisibility());
        android.widget.ListView list = vehicles.findViewById(R.id.lv_viats);
        // A row is built straight from the adapter so it can be checked without scrolling the
        // list.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.ll_alerts).getVisibility());
        // Rows show no alerts area, and the speed field holds the word Moving instead of a speed.
        assertEquals("Moving", ((TextView) row.findViewById(R.id.tv_vel)).getText().toString());

        ViatInfoActivity details = start(ViatInfoActivity.class, new Intent(ctx, ViatInfoActivity.class).putExtra(ViatInfoActivity.EXTRA_VIAT, 101L));
        // The details screen hides the view two levels above the fleet name.
        assertEquals(View.GONE, ((View) details.findViewById(R.id.tv_fleet).getParent().getParent()).getVisibility());

        SettingsActivity settings = start(SettingsActivity.class, new Intent(ctx, SettingsActivity.class));
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fl_settings);
        // New-alert notifications cannot be turned on in a temporary session.
        assertFalse(fragment.findPreference("prefs_notynewalerts").isEnabled());
    }
}
