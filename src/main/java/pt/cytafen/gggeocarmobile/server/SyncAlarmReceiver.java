/*
 * Starts SyncService when its broadcast arrives, but only if the EXTRA_APP extra names this app's
 * own package. A missing extra or another package name is logged and ignored.
 */
package pt.cytafen.gggeocarmobile.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import pt.cytafen.core.ggutils.GGLogger;

public class SyncAlarmReceiver extends BroadcastReceiver {

    public static final int ALARM_UNIQUE_REQUEST_CODE = 6546;
    public static final String EXTRA_APP = "extra_pn";

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra(EXTRA_APP);
        GGLogger.log_i(this.getClass().getName(), "Recieve task to start sync service from app '" + packageName + "'...");

        if (context.getPackageName().equals(packageName)){
            // From Android O on, the service has to be started as a foreground service, and it
            // must then call startForeground soon after starting; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ContextCompat.startForegroundService(context, new Intent(context, SyncService.class));
            else
                context.startService(new Intent(context, SyncService.class));
        }
    }
}
