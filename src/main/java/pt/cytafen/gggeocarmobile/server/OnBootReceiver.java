/*
 * Handles its broadcast by logging boot completion and asking SyncService to schedule the next
 * sync.
 */
package pt.cytafen.gggeocarmobile.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pt.cytafen.core.ggutils.GGLogger;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GGLogger.log_i(getClass().getSimpleName(), "Boot completed");
        SyncService.scheduleNextSync(context);
    }
}
