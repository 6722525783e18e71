/*
 * Robolectric tests of the work done without a screen. The sync alarm starts SyncService, whose
 * finishing broadcast refreshes open screens and whose notification lists the alerts that are new
 * since the last read. The boot receiver schedules the alarm again, and the home-screen widget
 * shows counts that each open the matching list.
 */
package pt.cytafen.gggeocarmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pt.cytafen.core.ggutils.GGDateTimeUtils;
import pt.cytafen.gggeocarmobile.server.OnBootReceiver;
import pt.cytafen.gggeocarmobile.server.SyncAlarmReceiver;
import pt.cytafen.gggeocarmobile.server.SyncService;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends FleetTestSupport {

    @Test
    public void alarmStartsSyncService_whichBroadcastsAndNotifiesOnlyNewAlerts() throws Exception {
        // The first data file is served and read, so its two alerts count as seen before the
        // second file is served.
        stopServer();
        startServer("src/test/resources/alerts_before.json");
        logInFull();
        Robolectric.buildActivity(AlertsActivity.class).setup().pause().stop().destroy(); // reads both alerts
        stopServer();
        startServer("src/test/resources/alerts_after.json"); // a newer event, a known alert, a new alert

        // The alarm receiver takes the app's package as an extra and starts SyncService rather
        // than syncing itself.
        new SyncAlarmReceiver().onReceive(ctx, new Intent().putExtra(SyncAlarmReceiver.EXTRA_APP, ctx.getPackageName()));
        Intent service = shadowOf((Application) ctx).getNextStartedService();
        assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
        List<Intent> broadcasts = new ArrayList<>();
        // Registered before the service runs, so its finishing broadcast is caught.
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(SyncService.BR_ACTION_SYNC_COMPLETE));
        // The detail screen is opened and its sync date blanked, so the later assertion shows that
        // the broadcast rewrote it.
        ViatInfoActivity details = start(ViatInfoActivity.class, new Intent(ctx, ViatInfoActivity.class).putExtra(ViatInfoActivity.EXTRA_VIAT, 101L));
        ((TextView) details.findViewById(R.id.tv_sync_date)).setText("");
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(SyncService.class, service).create().startCommand(0, 1);
        waitFor(() -> !broadcasts.isEmpty());
        // The broadcast names the app that asked for the sync.
        assertEquals(ctx.getPackageName(), broadcasts.get(0).getStringExtra(SyncService.EXTRA_FROM_APP));

        SQLiteUserDB db = userDB();
        idleFor(100); // open screens rebuild on the broadcast
        // The detail screen's date is the saved last-sync time, in the device's short date and
        // time formats.
        assertEquals(GGDateTimeUtils.getFormatedDateTime(ctx, new Date(db.getLongConf(SQLiteUserDB.COLUMN_USERCONFS_LASTSYNC))),
                ((TextView) details.findViewById(R.id.tv_sync_date)).getText().toString());
        // Two alerts are unread after the sync, and the notification counts the same two.
        assertEquals(2, db.getAlertNotReadedCount());
        db.close();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alerts = shadowOf(nm).getNotification(SyncService.NEW_ALERTS_NOTIFICATION_ID);
        assertEquals("2 new alerts", alerts.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(2, alerts.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        // Tapping the notification opens the alerts list.
        Intent opens = shadowOf(alerts.contentIntent).getSavedIntent();
        assertEquals(AlertsActivity.class.getName(), opens.getComponent().getClassName());

        // After a reboot an alarm is scheduled again.
        new OnBootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(shadowOf((android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null);
    }

    @Test
    public void widgetCountsVehiclesByStatusAndAlerts_eachCountOpensItsList() {
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        // Two widgets are placed, so the test can check that an update reaches each one.
        int widget = shadowOf(manager).createWidget(ResumeWidget.class, R.layout.widget_resume);
        int second = shadowOf(manager).createWidget(ResumeWidget.class, R.layout.widget_resume);
        // Before any login the widget shows its no-information text.
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(widget).findViewById(R.id.tv_noinfo).getVisibility());

        logInFull(); // the sync updates the widget
        idleFor(100);
        View view = shadowOf(manager).getViewFor(widget);
        String[] counts = new String[5];
        int[] ids = {R.id.tv_onmove_count, R.id.tv_pause_count, R.id.tv_stop_count, R.id.tv_probs_count, R.id.tv_alerts_count};
        for (int i = 0; i < ids.length; i++) {
            counts[i] = ((TextView) view.findViewById(ids[i])).getText().toString();
        }
        // moving, idle, stopped, silent for over three days; alert events
        assertEquals(List.of("2", "1", "2", "1", "12"), List.of(counts));
        assertEquals("12", text(shadowOf(manager).getViewFor(second), R.id.tv_alerts_count)); // every placed widget

        // Tapping the stopped tile opens ViatsActivity with a filter string for that status; the
        // alerts tile opens the alerts list.
        view.findViewById(R.id.ll_stop).performClick();
        Intent stopped = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(ViatsActivity.class.getName(), stopped.getComponent().getClassName());
        assertEquals("0010", stopped.getStringExtra(ViatsActivity.EXTRA_APPLY_FILTER));
        view.findViewById(R.id.ll_alerts).performClick();
        assertEquals(AlertsActivity.class.getName(), shadowOf((Application) ctx).getNextStartedActivity().getComponent().getClassName());
    }
}
