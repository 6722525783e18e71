/*
 * Tests the vehicles screen: its list, search, the filter panel and its stored settings, the map
 * tab with clustering and popups, on-demand sync, and the per-vehicle details screen. Each test
 * logs in fully so the list holds the vehicles synced from the local fleet server, then opens
 * ViatsActivity and idles briefly so the list is filled. Checks read rows built from the list
 * adapter, markers on the map, intents the screens start and settings read back from the user
 * database. Settings a test writes to the database before opening the screen are picked up when it
 * loads.
 */
package pt.cytafen.gggeocarmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.cytafen.core.ggutils.GGDateTimeUtils;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.dto.GeocarViatura;
import pt.cytafen.gggeocarmobile.fragments.FragmentViatsGMap;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

@RunWith(RobolectricTestRunner.class)
public class VehiclesTest extends FleetTestSupport {

    /**
     * Idles 100 ms after setup so loading posted to the main looper has run before the list is
     * read.
     */
    private ViatsActivity openVehicles(Intent intent) {
        ViatsActivity activity = start(ViatsActivity.class, intent);
        idleFor(100);
        return activity;
    }

    private ViatsActivity openVehicles() {
        return openVehicles(new Intent(ctx, ViatsActivity.class));
    }

    /**
     * Reads the plate from column 1 of each row's cursor; a list that is not visible yields an
     * empty result.
     */
    static List<String> plates(ListView list) {
        List<String> plates = new ArrayList<>();
        if (list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                plates.add(((Cursor) list.getAdapter().getItem(i)).getString(1));
            }
        }
        return plates;
    }

    /**
     * Builds a fresh row view with nothing to recycle, so any position can be checked without
     * scrolling.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Sets the toolbar search text without submitting it; the list filters on the text change
     * alone.
     */
    private static void search(ViatsActivity activity, String text) {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(text, false);
    }

    @Test
    public void listShowsVehiclesAndOpensTheirScreens() {
        logInFull();
        ViatsActivity activity = openVehicles();
        ListView list = activity.findViewById(R.id.lv_viats);
        // silent vehicles are hidden by default ('1110'); sorted by plate
        assertEquals(Arrays.asList("AA-01-BB", "BB-02-CC", "CC-03-DD", "EE-05-FF", "FF-06-GG"), plates(list));
        View first = row(list, 0);
        // The first row in plate order is vehicle 101, moving at 62 km/h, with CAN data and four
        // alerts.
        assertEquals("62 km/h", text(first, R.id.tv_vel));
        assertEquals("North", text(first, R.id.tv_frota));
        assertEquals("2100 rpm", text(first, R.id.tv_can_rpm));
        assertEquals("4", text(first, R.id.tv_alerts_count));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.ll_caninfo).getVisibility()); // STD
        assertEquals("--", text(row(list, 2), R.id.tv_cond));

        // A row click opens details with the row's adapter id, 101 for the first plate.
        list.performItemClick(first, 0, list.getAdapter().getItemId(0));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViatInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(101L, details.getLongExtra(ViatInfoActivity.EXTRA_VIAT, -1));
        // The alerts area opens AlertsActivity searching for the row's plate, and the paths button
        // passes the vehicle id and icon name.
        first.findViewById(R.id.ll_alerts).performClick();
        assertEquals("AA-01-BB", shadowOf(activity).getNextStartedActivity().getStringExtra(AlertsActivity.EXTRA_SEARCH_FOR_PLATE));
        first.findViewById(R.id.bt_viewpaths).performClick();
        Intent paths = shadowOf(activity).getNextStartedActivity();
        assertEquals(101L, paths.getLongExtra(PercursosActivity.EXTRA_VIAT_ID, -1));
        assertEquals("car", paths.getStringExtra(PercursosActivity.EXTRA_VIAT_ICON));
    }

    @Test
    public void searchMatchesPlateDriverOrFleet_evenWithAQuote() {
        logInFull();
        ViatsActivity activity = openVehicles();
        ListView list = activity.findViewById(R.id.lv_viats);
        // Matching ignores case: lower-case cc-03 finds CC-03-DD.
        search(activity, "cc-03");
        assertEquals(Arrays.asList("CC-03-DD"), plates(list));
        // A fleet name matches every vehicle of that fleet.
        search(activity, "vans");
        assertEquals(Arrays.asList("EE-05-FF", "FF-06-GG"), plates(list));
        // A query holding a single quote still filters and finds a driver's name.
        search(activity, "o'neill");
        assertEquals(Arrays.asList("EE-05-FF"), plates(list));
        // With no match the no-results text is shown.
        search(activity, "nobody");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_noresults).getVisibility());
    }

    @Test
    public void compactRowsAndDistinctStatusColoursAsSet() {
        logInFull();
        SQLiteUserDB db = userDB();
        // Both settings are stored before the screen opens, so the list is built with them.
        db.updateBooleanConf(SQLiteUserDB.COLUMN_USERCONFS_LISTCOMPACT, true);
        db.updateBooleanConf(SQLiteUserDB.COLUMN_USERCONFS_LISTCOLOR, true);
        db.close();
        ListView list = openVehicles().findViewById(R.id.lv_viats);
        View moving = row(list, 0), idle = row(list, 1);
        // Compact rows have no fleet field at all.
        assertEquals(null, moving.findViewById(R.id.tv_frota));
        // The status strip's background must be a ColorDrawable for this cast.
        int movingColour = ((android.graphics.drawable.ColorDrawable) moving.findViewById(R.id.ll_status).getBackground()).getColor();
        int idleColour = ((android.graphics.drawable.ColorDrawable) idle.findViewById(R.id.ll_status).getBackground()).getColor();
        // Moving and idle rows take the play and pause status colours.
        assertEquals(ctx.getColor(R.color.viat_status_back_play), movingColour);
        assertEquals(ctx.getColor(R.color.viat_status_back_pause), idleColour);
    }

    @Test
    public void filterPanelSavesStatusFleetsAndOrder_andAppliesAtOnce() {
        logInFull();
        ViatsActivity activity = openVehicles();
        // The view-settings menu item opens the filter panel; 400 ms lets it show before its
        // controls are used.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_viewconfs));
        idleFor(400);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_filterviats).getVisibility());
        ((CheckBox) activity.findViewById(R.id.cb_onmove)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.cb_nocomunic)).setChecked(true);
        LinearLayout fleets = activity.findViewById(R.id.ll_fleets);
        assertEquals(3, fleets.getChildCount());
        ((CheckBox) fleets.getChildAt(0)).setChecked(false); // North
        ((Spinner) activity.findViewById(R.id.sp_listsort)).setSelection(3); // newest first
        // Saving applies the choices and closes the panel, leaving it INVISIBLE rather than GONE.
        activity.findViewById(R.id.ib_saveandclose).performClick();
        idleFor(400);

        // With moving vehicles and fleet North left out, the silent vehicle DD-04-EE now appears,
        // and order 3 puts the newest first.
        assertEquals(Arrays.asList("CC-03-DD", "EE-05-FF", "DD-04-EE"), plates(activity.findViewById(R.id.lv_viats)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fl_filterviats).getVisibility());
        SQLiteUserDB db = userDB();
        // The status choices, hidden fleets and sort order are each stored in the user database.
        assertEquals("0111", db.getStringConf(SQLiteUserDB.COLUMN_USERCONFS_VIATS_STATUSVISIBLES));
        assertEquals("-1,1", db.getStringConf(SQLiteUserDB.COLUMN_USERCONFS_FLEETS_HIDDEN));
        assertEquals(3, db.getIntegerConf(SQLiteUserDB.COLUMN_USERCONFS_VIATS_ORDER));
        db.close();
    }

    @Test
    public void hidingAFleetKeepsAFleetWhoseIdIsItsPrefixShown() throws Exception {
        // Copies the server data to a temporary file with both fields that hold 3 rewritten to 13,
        // so fleet 1's id becomes a prefix of another fleet's id.
        Path data = Files.createTempFile("fleet_data", ".json");
        Files.writeString(data, Files.readString(Path.of("stubs/fleet_data.json"))
                .replace("\"i\": 3,", "\"i\": 13,").replace("\"fid\": 3,", "\"fid\": 13,"));
        // The server restarts on the changed data before login so the sync stores it.
        stopServer();
        startServer(data.toString());
        logInFull();
        ViatsActivity activity = openVehicles();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_viewconfs));
        idleFor(400);
        LinearLayout fleets = activity.findViewById(R.id.ll_fleets);
        ((CheckBox) fleets.getChildAt(2)).setChecked(false); // Vans, id 13
        activity.findViewById(R.id.ib_saveandclose).performClick();
        idleFor(400);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_viewconfs));
        idleFor(400);
        // After hiding fleet 13 and reopening the panel, fleet 1 must still be checked: hiding 13
        // does not match 1 as a prefix.
        assertTrue(((CheckBox) fleets.getChildAt(0)).isChecked()); // North, id 1
        Files.delete(data);
    }

    @Test
    public void widgetStatusFilterAppliesOnFirstLoad() {
        logInFull();
        // The status filter passed in the intent is applied on the first load, leaving only
        // DD-04-EE.
        ViatsActivity activity = openVehicles(new Intent(ctx, ViatsActivity.class).putExtra(ViatsActivity.EXTRA_APPLY_FILTER, "0001"));
        assertEquals(Arrays.asList("DD-04-EE"), plates(activity.findViewById(R.id.lv_viats)));
    }

    /**
     * Sends a down and an up at the given point with the same time, a tap on whatever lies there.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void mapShowsVehiclesClusteredOrNot_tapOpensPopup_zoomFramesAll() {
        logInFull();
        ViatsActivity activity = openVehicles();
        // Switching to the map tab puts the map fragment in fl_viats, whose own child holds the
        // Google map.
        activity.findViewById(R.id.tabmap).performClick();
        idleFor(100);
        FragmentViatsGMap mapTab = (FragmentViatsGMap) activity.getSupportFragmentManager().findFragmentById(R.id.fl_viats);
        GGGoogMapFragment mapFragment = (GGGoogMapFragment) mapTab.getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap map = mapOf(mapFragment);
        // the three Lisbon vehicles overlap into one cluster at their mean; Matosinhos and Coimbra stand alone
        assertEquals(3, map.getMarkers().size());
        // The cluster marker sits at the mean latitude: (38.692 + 38.8 + 38.6) / 3 = 116.092 / 3,
        // about 38.69733, checked to within 1e-9.
        assertEquals((38.692 + 38.8 + 38.6) / 3, map.getMarkers().get(0).getPosition().latitude, 1e-9);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_viewconfs));
        idleFor(400);
        ((Switch) activity.findViewById(R.id.sw_mapclustering)).setChecked(false);
        activity.findViewById(R.id.ib_saveandclose).performClick();
        idleFor(400);
        // With clustering off, each of the five shown vehicles has its own marker.
        assertEquals(5, map.getMarkers().size());

        Marker coimbra = null;
        // Finds the marker by its vehicle's plate; every marker's tag must be a GeocarViatura, and
        // if none matches, coimbra stays null.
        for (Marker m : map.getMarkers()) {
            if (((GeocarViatura) m.getTag()).getMatricula().equals("FF-06-GG")) coimbra = m;
        }
        // The map fragment's first child is the view that receives the touches.
        View mapView = ((ViewGroup) mapFragment.getView()).getChildAt(0);
        RectF icon = map.getProjection().iconRect(coimbra.getOptions());
        // Tapping the centre of the icon's screen rectangle selects that marker and opens the
        // popup.
        tap(mapView, icon.centerX(), icon.centerY());
        idleFor(500);
        View popup = mapTab.getView().findViewById(R.id.cv_popup);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("FF-06-GG", text(popup, R.id.tv_plate));
        // The popup's summary and paths button open details and paths for vehicle 106.
        popup.findViewById(R.id.ll_resumecontent).performClick();
        assertEquals(106L, shadowOf(activity).getNextStartedActivity().getLongExtra(ViatInfoActivity.EXTRA_VIAT, -1));
        popup.findViewById(R.id.bt_viewpaths).performClick();
        assertEquals(106L, shadowOf(activity).getNextStartedActivity().getLongExtra(PercursosActivity.EXTRA_VIAT_ID, -1));
        search(activity, "nobody"); // the popup stays open, its vehicle no longer selected
        popup.findViewById(R.id.bt_viewpaths).performClick();
        popup.findViewById(R.id.ll_alerts).performClick();
        // Once the vehicle is deselected, neither button starts anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Clearing the search brings every vehicle back before the zoom check.
        search(activity, "");

        // Moves the camera far from every vehicle at zoom 15, so only the zoom-to-all button can
        // bring them into view.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 15));
        ((ViewGroup) mapFragment.getView()).getChildAt(1).performClick(); // the zoom-to-all button
        // After zoom-to-all, each marker's screen point lies inside the map view, edges included.
        for (Marker m : map.getMarkers()) {
            Point p = map.getProjection().toScreenLocation(m.getPosition());
            assertTrue(p.x >= 0 && p.x <= mapView.getWidth() && p.y >= 0 && p.y <= mapView.getHeight());
        }
    }

    @Test
    public void syncOnDemandRebuildsAndShowsErrors() throws Exception {
        logInFull();
        ViatsActivity activity = openVehicles();
        SQLiteUserDB db = userDB();
        long before = db.getLongConf(SQLiteUserDB.COLUMN_USERCONFS_LASTSYNC);
        // Sleeping 5 ms makes the new sync time strictly greater even at millisecond resolution.
        Thread.sleep(5);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // Waits on the stored time, since the refresh finishes in the background.
        waitFor(() -> db.getLongConf(SQLiteUserDB.COLUMN_USERCONFS_LASTSYNC) > before);
        idleFor(100);
        // The drawer's sync line must show the stored time formatted by GGDateTimeUtils for this
        // context.
        long after = db.getLongConf(SQLiteUserDB.COLUMN_USERCONFS_LASTSYNC);
        db.close();
        assertEquals(GGDateTimeUtils.getFormatedDateTime(activity, new Date(after)),
                ((TextView) activity.findViewById(R.id.tv_sync_date)).getText().toString());

        // Storing a wrong password makes the next refresh fail at the server, shown as the refresh
        // error.
        GeocarSharedPrefs.changeSession(ctx, GeocarSharedPrefs.getSession(ctx).getUsername(), "wrong", "x", false);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitFor(() -> StartAndLoginTest.snackbarText(activity) != null);
        StartAndLoginTest.assertSnackbar(activity, R.string.action_refresh_error);

        stopServer();
        // A new screen is opened because the first one still shows a snackbar, which would satisfy
        // the wait at once.
        ViatsActivity offline = openVehicles();
        offline.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitFor(() -> StartAndLoginTest.snackbarText(offline) != null);
        StartAndLoginTest.assertSnackbar(offline, R.string.async_network_error);
    }

    @Test
    public void detailsShowTheVehicleAndOpenItsPlaceInAMapApp() {
        logInFull();
        ViatInfoActivity activity = start(ViatInfoActivity.class, new Intent(ctx, ViatInfoActivity.class).putExtra(ViatInfoActivity.EXTRA_VIAT, 101L));
        assertEquals("AA-01-BB", activity.getSupportActionBar().getTitle());
        // The status line combines the state and the speed.
        assertEquals("Moving (62 km/h)", text(activity.getWindow().getDecorView(), R.id.tv_status));
        assertEquals("North", text(activity.getWindow().getDecorView(), R.id.tv_fleet));
        assertEquals("2100 rpm", text(activity.getWindow().getDecorView(), R.id.tv_can_rpm));
        GoogleMap map = mapOf((GGGoogMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment));
        assertEquals(1, map.getMarkers().size());
        LatLng position = map.getMarkers().get(0).getPosition();
        // The marker sits at the vehicle's exact position, compared with zero tolerance.
        assertEquals(38.692, position.latitude, 0);
        assertEquals(-9.26, position.longitude, 0);

        // The geo URI the screen is expected to build, with nine decimals per coordinate.
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=38.692000000,-9.260000000"));
        // Registering a map app for that intent lets the screen's view intent resolve.
        ResolveInfo mapApp = new ResolveInfo();
        mapApp.activityInfo = new ActivityInfo();
        mapApp.activityInfo.packageName = "maps.app";
        mapApp.activityInfo.name = "maps.app.Main";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(geo, mapApp);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_external));
        assertEquals(geo.getData(), shadowOf(activity).getNextStartedActivity().getData());

        List<Runnable> tasks = new ArrayList<>();
        // Collects AsyncTask runnables instead of running them, so the refresh can be finished at
        // a chosen moment.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<ViatInfoActivity> paused = Robolectric.buildActivity(ViatInfoActivity.class,
                new Intent(ctx, ViatInfoActivity.class).putExtra(ViatInfoActivity.EXTRA_VIAT, 101L)).setup();
        paused.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // The refresh completes and posts its result while the screen is paused; after resume the
        // status is still shown.
        paused.pause();
        tasks.forEach(Runnable::run); // the refresh ends while the screen is paused
        idleFor(100);
        paused.resume();
        assertEquals("Moving (62 km/h)", text(paused.get().getWindow().getDecorView(), R.id.tv_status));
        // Resets the executor so later tasks run as usual.
        ShadowPausedAsyncTask.reset();

        // Vehicle 102, the STD one, has its CAN section hidden.
        ViatInfoActivity std = start(ViatInfoActivity.class, new Intent(ctx, ViatInfoActivity.class).putExtra(ViatInfoActivity.EXTRA_VIAT, 102L));
        assertEquals(View.GONE, std.findViewById(R.id.ll_caninfo).getVisibility());
        // An id the database does not hold makes the details screen finish at once.
        ViatInfoActivity unknown = start(ViatInfoActivity.class, new Intent(ctx, ViatInfoActivity.class).putExtra(ViatInfoActivity.EXTRA_VIAT, 999L));
        assertTrue(unknown.isFinishing());
    }
}
