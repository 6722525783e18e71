/*
 * Robolectric tests of the alerts screens against the fleet data loaded by logInFull. Opening the
 * list marks every alert read and clears the notification, the filter dialog narrows the tabs, and
 * a plate search narrows the list. Each alert type shows its own message, and deleting an event on
 * the detail screen updates both the database and the place shown. Shared helpers such as start,
 * idleFor, waitFor and userDB come from FleetTestSupport.
 */
package pt.cytafen.gggeocarmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import pt.cytafen.gggeocarmobile.adapters.AlertsEventsListAdapter;
import pt.cytafen.gggeocarmobile.fragments.DialogFragmentAlertsFilter;
import pt.cytafen.gggeocarmobile.fragments.FragmentAlerts;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends FleetTestSupport {

    /**
     * Starts the screen with the given intent, then lets 100 ms of pending work run before any
     * assertion.
     */
    private AlertsActivity openAlerts(Intent intent) {
        AlertsActivity activity = start(AlertsActivity.class, intent);
        idleFor(100);
        return activity;
    }

    /**
     * Returns the list of the first FragmentAlerts among the attached fragments, and fails the
     * test when there is none.
     */
    private static ListView firstTabList(AlertsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentAlerts) {
                return f.getView().findViewById(R.id.lv_alerts);
            }
        }
        throw new AssertionError("no alerts page");
    }

    @Test
    public void alertsOpenOneTabPerTypeAndMarkAllRead_typeFilterIsSaved() {
        logInFull();
        SQLiteUserDB db = userDB();
        assertEquals(6, db.getAlertNotReadedCount());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
        // A notification with id 23 is posted first, so the test can check that opening the screen
        // removes it.
        nm.notify(23, new Notification.Builder(ctx, "alerts").setSmallIcon(R.drawable.final_notify_icon).build());

        AlertsActivity activity = openAlerts(new Intent(ctx, AlertsActivity.class));
        TabLayout tabs = activity.findViewById(R.id.tl_tabs);
        // Eleven tabs: All, then the type tabs starting with Speed.
        assertEquals(11, tabs.getTabCount());
        assertEquals("All", tabs.getTabAt(0).getText().toString());
        assertEquals("Speed", tabs.getTabAt(1).getText().toString());
        // Opening the screen alone marks all six alerts read.
        assertEquals(0, db.getAlertNotReadedCount());
        assertNull(shadowOf(nm).getNotification(23));

        ListView list = firstTabList(activity);
        assertEquals(6, list.getAdapter().getCount());
        // Row 0 is the newest alert, a speed alert for AA-01-BB.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Speed alert", text(newest, R.id.tv_title));
        assertEquals("AA-01-BB went over the 90 km/h limit.", text(newest, R.id.tv_text));
        newest.findViewById(R.id.bt_more).performClick();
        // Its More button starts AlertEventsActivity for alert 501.
        assertEquals(501L, shadowOf(activity).getNextStartedActivity().getLongExtra(AlertEventsActivity.EXTRA_ALERT_ID, -1));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_viewconfs));
        idleFor(100);
        // The filter dialog is found by the tag AlertsActivity's class name.
        DialogFragmentAlertsFilter dialog = (DialogFragmentAlertsFilter) activity.getSupportFragmentManager()
                .findFragmentByTag(AlertsActivity.class.getName());
        View dialogView = dialog.getView();
        // Unticking these eight types leaves only speed and geofence ticked, so the saved setting
        // lists vel and geof and the tabs fall from 11 to 3: All plus those two.
        for (int id : new int[]{R.id.cb_dist, R.id.cb_poi, R.id.cb_bat, R.id.cb_comb, R.id.cb_pan, R.id.cb_ign, R.id.cb_rel, R.id.cb_relcan}) {
            ((CheckBox) dialogView.findViewById(id)).setChecked(false);
        }
        dialogView.findViewById(R.id.bt_ok).performClick();
        idleFor(100);
        assertEquals(" :vel:geof", db.getStringConf(SQLiteUserDB.COLUMN_USERCONFS_ALERTSVISIBLES));
        assertEquals(3, tabs.getTabCount());
        db.close();
    }

    @Test
    public void alertsSearchedByPlate() {
        logInFull();
        AlertsActivity activity = openAlerts(new Intent(ctx, AlertsActivity.class)
                .putExtra(AlertsActivity.EXTRA_SEARCH_FOR_PLATE, "aa-01"));
        // The lowercase partial plate aa-01 still matches, giving 2 of the 6 alerts.
        assertEquals(2, firstTabList(activity).getAdapter().getCount());
    }

    @Test
    public void eachAlertTypeHasItsMessage() throws Exception {
        logInFull();
        // Each row holds the alert id, the message expected in tv_msg and the value expected in
        // the first event row, which is empty for alert 502.
        String[][] expected = {
                {"503", "CC-03-DD came within 850 m of Setúbal depot.", "Entered the place"},
                {"504", "AA-01-BB crossed the geofence Lisbon downtown.", "Left the geofence"},
                {"505", "EE-05-FF had its ignition switched.", "Ignition switched off"},
                {"502", "BB-02-CC has done 14.0 km.", ""}};
        for (String[] alert : expected) {
            AlertEventsActivity activity = start(AlertEventsActivity.class, new Intent(ctx, AlertEventsActivity.class)
                    .putExtra(AlertEventsActivity.EXTRA_ALERT_ID, Long.parseLong(alert[0])));
            assertEquals(alert[1], text(activity.getWindow().getDecorView(), R.id.tv_msg));
            ListView events = activity.findViewById(R.id.lv_alerts);
            assertEquals(alert[2], text(events.getAdapter().getView(0, null, events), R.id.tv_value));
        }
        // Rows inflate from themed views, so the adapter gets a context wrapped in AppTheme.
        android.content.Context themed = new android.view.ContextThemeWrapper(ctx, R.style.AppTheme);
        assertNotNull(new AlertsEventsListAdapter(themed, "vel", new JSONArray("[null]"), null)
                .getView(0, null, new ListView(themed))); // a malformed event still gets a row
    }

    @Test
    public void eventPlaceIsFetchedAndKept_deletingEventsRebuildsThenCloses() throws Exception {
        logInFull();
        // Kept as a controller so that the activity can be recreated later in the test.
        ActivityController<AlertEventsActivity> controller = Robolectric.buildActivity(AlertEventsActivity.class,
                new Intent(ctx, AlertEventsActivity.class).putExtra(AlertEventsActivity.EXTRA_ALERT_ID, 501L)).setup();
        AlertEventsActivity activity = controller.get();
        ListView events = activity.findViewById(R.id.lv_alerts);
        assertEquals(2, events.getAdapter().getCount());
        assertEquals("96 km/h", text(events.getAdapter().getView(0, null, events), R.id.tv_value));
        TextView address = activity.findViewById(R.id.tv_address);
        // The address arrives asynchronously, so the test polls until the text is filled.
        waitFor(() -> address.getText().length() > 0);
        assertEquals("Avenida Marginal, Algés", address.getText().toString()); // the track point of the newest event

        events.getAdapter().getView(0, null, events).findViewById(R.id.ib_clear).performClick();
        waitFor(() -> events.getAdapter().getCount() == 1);
        SQLiteUserDB db = userDB();
        Cursor alert = db.getAlertEvents(501);
        alert.moveToFirst();
        // Column 7 of the alert row holds the events as a JSON array, now one long.
        assertEquals(1, new JSONArray(alert.getString(7)).length());
        alert.close();

        waitFor(() -> address.getText().toString().equals("Avenida 24 de Julho, Lisboa"));
        // With the server stopped, the recreated screen can only show the address it kept across
        // recreation.
        stopServer();
        controller.recreate();
        AlertEventsActivity rotated = controller.get();
        assertEquals("Avenida 24 de Julho, Lisboa", ((TextView) rotated.findViewById(R.id.tv_address)).getText().toString());

        startServer("stubs/fleet_data.json");
        ListView left = rotated.findViewById(R.id.lv_alerts);
        left.getAdapter().getView(0, null, left).findViewById(R.id.ib_clear).performClick();
        // Deleting the last event closes the screen and removes the alert from the database.
        waitFor(rotated::isFinishing);
        assertTrue(db.getAlertEvents(501).getCount() == 0);
        db.close();
    }
}
