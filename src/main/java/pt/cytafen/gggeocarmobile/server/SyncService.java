/*
 * Runs one background data sync per start and tells the user about unread alerts it brings in.
 * onStartCommand reads the stored session, goes foreground with a low-importance notification,
 * reads the user's sync-notification setting, and hands the sync to GeocarAsynckTask. The task's
 * callback broadcasts BR_ACTION_SYNC_COMPLETE on success, may call notifyNewAlerts, then drops the
 * foreground notification and stops that start. notifyNewAlerts builds one inbox-style
 * notification from the user's unread alert rows. The static scheduleNextSync and cancelNextSync
 * set or remove the repeating alarm that fires SyncAlarmReceiver, both using the same receiver
 * class and request code so they address one alarm.
 */
package pt.cytafen.gggeocarmobile.server;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener;
import pt.cytafen.gggeocarmobile.AlertsActivity;
import pt.cytafen.gggeocarmobile.R;
import pt.cytafen.gggeocarmobile.dto.GeocarSession;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

public class SyncService extends Service {
    /**
     * Extra key under which the completion broadcast carries this app's package name.
     */
    public static final String EXTRA_FROM_APP = "app_pn";
    /**
     * Action of the broadcast sent only after a sync whose result starts with SUCESS.
     */
    public static final String BR_ACTION_SYNC_COMPLETE = "sync_cmplete";

    /**
     * Fixed id for the alerts notification, so posting again replaces the earlier one instead of
     * stacking a second.
     */
    public static final int NEW_ALERTS_NOTIFICATION_ID = 23;

    /**
     * Set at each onStartCommand; notifyNewAlerts reuses it to open the same user's database, so
     * it holds the user of the most recent start.
     */
    private GeocarSession currentSession;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null means clients cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        currentSession = GeocarSharedPrefs.getSession(this);
        // A null username means no one is logged in, so nothing is shown or synced and the method
        // falls straight through to START_NOT_STICKY.
        if (currentSession.getUsername() != null) {
            GGLogger.log_d(getClass().getName(), "Sync data...");

            // Built from the package name; on Android O and later the foreground notification must
            // name a channel that exists, so it is created just below.
            String channelSYId = getApplicationContext().getPackageName() + ".syncservice";
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // Create channel to show notifications.
                NotificationChannel notificationChannel = new NotificationChannel(channelSYId, getString(R.string.settings_autosync_title), NotificationManager.IMPORTANCE_MIN);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                // Creating a channel that already exists does not duplicate it, so this can run on
                // every start.
                notificationManager.createNotificationChannel(notificationChannel);

                Notification not = (new Notification.Builder(this, channelSYId))
                        .setSmallIcon(R.drawable.final_notify_icon)
                        .setContentTitle(getString(R.string.finalapp_name))
                        .setContentText(getString(R.string.settings_autosync_title))
                                .setAutoCancel(true).build();

                // Called before the sync starts so the service is in the foreground for the whole
                // task; stopForeground(true) in the callback later removes this notification.
                startForeground(99, not);
            }
            else{
                // Below O, NotificationCompat ignores the channel id, so no channel has to be
                // created here.
                Notification not = (new NotificationCompat.Builder(this, channelSYId))
                        .setSmallIcon(R.drawable.final_notify_icon)
                        .setContentTitle(getString(R.string.finalapp_name))
                        .setContentText(getString(R.string.settings_autosync_title))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setAutoCancel(true)
                        .build();
                startForeground(99, not);
            }

            // The setting is read once and the database closed before the task runs; the final
            // copy is what the callback sees later, even if the setting changes meanwhile.
            SQLiteUserDB userDB = new SQLiteUserDB(this, currentSession.getUsername(), 1);
            final boolean showNotifications = userDB.geteBooleanConf(SQLiteUserDB.COLUMN_USERCONFS_SYNCNOTIFICATIONS);
            userDB.close();

            // The task gets the sync action plus username and password, and its result string
            // drives the callback below; updateMessage is left empty, so progress messages are
            // dropped.
            new GeocarAsynckTask(new GGAsyncTaskListener() {
                @Override
                public void updateMessage(String message) {

                }

                @Override
                public void onFinishedTask(String result) {

                    // The result is read as colon-separated fields, e.g. "SUCESS:3" gives
                    // ["SUCESS", "3"]; the first field must equal the literal SUCESS to count as
                    // success.
                    String[] infoData = result.split(":");
                    if(infoData[0].equals("SUCESS")){
                        Intent intent=new Intent(BR_ACTION_SYNC_COMPLETE);
                        intent.putExtra(EXTRA_FROM_APP, getPackageName());
                        sendBroadcast(intent);

                        //Se o 2º valor for um numero e for maior que 0 então tem novos alertas
                        if(infoData.length > 1 && showNotifications && (Integer.parseInt(infoData[1]) > 0)){
                            // Reached only with the setting on and a second field above zero:
                            // "SUCESS:3" gets here, "SUCESS:0" or a bare "SUCESS" does not.
                            notifyNewAlerts();
                        }
                    }
                    // Runs for every result, successful or not, removes notification 99 and ends
                    // this start of the service.
                    stopForeground(true);
                    // Passing startId stops the service only if no newer start has arrived since,
                    // so a later overlapping start is not ended by this one.
                    stopSelf(startId);
                }
            }, this, false).execute(new String[]{GeocarAsynckTask.SYNC_DATA, currentSession.getUsername(), currentSession.getPassw()});
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    /**
     * Reads the user's alerts not yet read in the app, turns up to ten of them into lines of an
     * inbox-style notification, and posts it with a tap action that opens AlertsActivity. With
     * zero rows nothing is posted, but the cursor and database are still closed at the end.
     */
    private void notifyNewAlerts(){
        SQLiteUserDB userDB = new SQLiteUserDB(this, currentSession.getUsername(), 1);
        Cursor alerts = userDB.getAlertNotReadedOnAPP();
        // The full row count, not the at most ten lines shown, feeds the badge number and the
        // summary text.
        final int alertsCount = alerts.getCount();

        GGLogger.log_d("Notificações para " + alertsCount + " alertas despoletados");

        if(alertsCount > 0) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(getString(R.string.alerts_notifications_descr));
            String message = "";
            // message is reset each pass, so a failed parse or an unlisted type adds an empty line
            // rather than repeating the previous alert's text.
            for(int i = 0; alerts.moveToNext() && i < 10; i++){
                message = "";
                // Column 5 holds the type that picks the message template, column 4 the name shown
                // in it.
                String alertType = alerts.getString(5);
                String alertName = alerts.getString(4);
                try {
                    // Column 7 holds a JSON array; only the first element's "val" string is used,
                    // split on ';', e.g. "a;b" gives vals[0]="a" and vals[1]="b".
                    JSONArray alertData = new JSONArray(alerts.getString(7));
                    if(alertData.length() > 0) {
                        String[] vals = alertData.getJSONObject(0).getString("val").split(";");
                        switch (alertType){
                            case "vel":
                                // The "vel" template takes the second field as a float.
                                message = String.format(getString(R.string.alert_msg_str_vel), alertName, Float.parseFloat(vals[1]));
                                break;
                            case "rel":
                                message = String.format(getString(R.string.alert_msg_str_rel), alertName, vals[0]);
                                break;
                            case "relcan":
                                message = String.format(getString(R.string.alert_msg_str_relcan), alertName, vals[0]);
                                break;
                            case "geof":
                                // "geof" takes column 6 as it is, not the split fields.
                                message = String.format(getString(R.string.alert_msg_str_geof), alertName, alerts.getString(6));
                                break;
                            case "bat":
                                // These types need only the alert name.
                                message = String.format(getString(R.string.alert_msg_str_bat), alertName);
                                break;
                            case "pan":
                                message = String.format(getString(R.string.alert_msg_str_pan), alertName);
                                break;
                            case "ign":
                                message = String.format(getString(R.string.alert_msg_str_ign), alertName);
                                break;
                            case "comb":
                                message = String.format(getString(R.string.alert_msg_str_comb), alertName);
                                break;
                            case "poi":
                                // For "poi", column 6 is a JSON object whose integer "d" and
                                // string "n" feed the message.
                                JSONObject alert_info_val = new JSONObject(alerts.getString(6));
                                    int distance = alert_info_val.getInt("d");
                                    String poiName = alert_info_val.getString("n");
                                String distStr;

                                // Under 1000 prints whole metres, otherwise kilometres with one
                                // decimal in the default locale: 850 gives "850 m", 2500 gives
                                // "2.5 km", or "2,5 km" where the comma is the decimal mark.
                                if(distance < 1000)
                                    distStr = String.format(Locale.getDefault(), "%d m", distance);
                                else
                                    distStr = String.format(Locale.getDefault(), "%.1f km", distance / 1000f);
                                message = String.format(getString(R.string.alert_msg_str_poi), alertName, distStr, poiName);
                                break;
                            case "dist":
                                // "dist" divides the first field by 1000 before formatting, e.g.
                                // "12500" becomes 12.5.
                                message = String.format(getString(R.string.alert_msg_str_dist), alertName, (Float.parseFloat(vals[0]) / 1000f));
                                break;
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is logged and the switch skipped; the line for this alert is
                    // still added below with whatever message holds.
                    GGLogger.log_e(getClass().getName(), "JSONException: " + e.getMessage());
                }
                // Templates may contain HTML markup, so lines go through fromHtml; the overload
                // with a mode flag exists only from N, so older versions use the single-argument
                // one.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    inboxStyle.addLine(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
                else
                    inboxStyle.addLine(Html.fromHtml(message));
            }

            Intent launchIntent = new Intent(this, AlertsActivity.class);
            // NEW_TASK with CLEAR_TASK starts AlertsActivity in a fresh task, clearing whatever of
            // the app was open; the extra marks that the launch came from this notification.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchIntent.putExtra(AlertsActivity.EXTRA_OPEN_BY_NOTIFICATION, true);

            String channelId = getApplicationContext().getPackageName() + ".alerts";
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras on each post.
            NotificationCompat.Builder n = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.final_notify_icon)
                    .setContentTitle(getString(R.string.alerts_notifications_descr))
                    .setStyle(inboxStyle)
                    .setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setNumber(alertsCount)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true);

            // Subtext and summary use the singular string for one alert and the plural string,
            // formatted with the count, otherwise.
            if(alertsCount == 1){
                n.setSubText(getString(R.string.alerts_count_one));
                inboxStyle.setSummaryText(getString(R.string.alerts_count_one));
            }
            else{
                n.setSubText(getString(R.string.alerts_count_multiple, alertsCount));
                inboxStyle.setSummaryText(getString(R.string.alerts_count_multiple, alertsCount));
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // High importance on O and later plays the part PRIORITY_MAX plays on older
                // versions, since there the channel's importance replaces per-notification
                // priority.
                NotificationChannel notificationChannel = new NotificationChannel(channelId,getString(R.string.alerts_notifications_descr), NotificationManager.IMPORTANCE_HIGH);
                n.setChannelId(channelId);
                notificationChannel.setShowBadge(true);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(notificationChannel);
                notificationManager.notify(NEW_ALERTS_NOTIFICATION_ID, n.build());
            }
            else {
                NotificationManagerCompat notificationManager;
                notificationManager = NotificationManagerCompat.from(this);
                // Issue the notification
                notificationManager.notify(NEW_ALERTS_NOTIFICATION_ID, n.build());
            }
        }
        // Closed whether or not a notification was posted.
        alerts.close();
        userDB.close();
    }

    /**
     * Schedules the repeating sync alarm from the user's stored interval in ms. An interval of
     * zero or less leaves the alarm untouched. Same receiver and request code ALARM_UNIQUE_REQUEST_CODE with
     * FLAG_UPDATE_CURRENT, so calling again replaces the existing alarm instead of adding one.
     */
    public static void scheduleNextSync(Context context){
        GGLogger.log_i("SyncService", "Start SyncAlarmReceiver ...");
        GeocarSession session = GeocarSharedPrefs.getSession(context);
        // Without a logged-in user there is no user database to read the interval from, so no
        // alarm is set.
        if(session.getUsername() == null) {
            GGLogger.log_i("SyncService", "...... Session is null!!");
            return;
        }
        SQLiteUserDB userDB = new SQLiteUserDB(context, session.getUsername(), 1);
        final long syncSpeed = userDB.getIntegerConf(SQLiteUserDB.COLUMN_USERCONFS_SYNCTIME);
        userDB.close();

        if (syncSpeed > 0){
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, SyncAlarmReceiver.class);
            intent.putExtra("extra_pn", context.getPackageName());
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, SyncAlarmReceiver.ALARM_UNIQUE_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            GGLogger.log_i("SyncService", "...... Set repeting SyncAlarmReceiver with " + syncSpeed + " ms ...");
            // Wall-clock alarm, first firing 20000 ms (20 s) from now, then about every syncSpeed
            // ms; inexact so the system may batch it, and RTC does not wake a sleeping device.
            // E.g. 900000 gives a first run at now plus 20 s and roughly every 15 minutes after.
            alarmMgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 20000, syncSpeed, alarmIntent);
        }
        else
            GGLogger.log_i("SyncService", "...... Sync preference is off!!");
    }

    /**
     * Cancels the alarm set by scheduleNextSync; when none is set, the cancel has no effect.
     */
    public static void cancelNextSync(Context context){
        GGLogger.log_i("SyncService", "Stop SyncAlarmReceiver ...");
        Intent intentCancel = new Intent(context, SyncAlarmReceiver.class);
        // Must match the receiver class and request code used when scheduling. Extras are not
        // part of the match.
        PendingIntent alarmIntentCancel = PendingIntent.getBroadcast(context, SyncAlarmReceiver.ALARM_UNIQUE_REQUEST_CODE, intentCancel, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmIntentCancel);
    }
}
