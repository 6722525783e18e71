/*
 * Drives a home-screen widget that, on each update, shows a no-info message when the session has
 * no username. Otherwise it fills five counters from that user's local database and makes each
 * tile open the matching screen. The single RemoteViews built here is pushed to every widget id in
 * the update.
 */
package pt.cytafen.gggeocarmobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import pt.cytafen.gggeocarmobile.dto.GeocarSession;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

public class ResumeWidget extends AppWidgetProvider
{

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[]
            appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_resume);

        GeocarSession session = GeocarSharedPrefs.getSession(context);

        // A null username means no one is logged in, so only the no-info text is shown.
        if (session.getUsername() == null)
        {
            mRemoteViews.setViewVisibility(R.id.ll_content, View.GONE);
            mRemoteViews.setViewVisibility(R.id.tv_noinfo, View.VISIBLE);
        } else
        {


            // The database is opened for each update and closed once the counts have been read.
            SQLiteUserDB db = new SQLiteUserDB(context, session.getUsername(), 1);

            // The counts are read by position: 0 moving, 1 paused, 2 stopped, 3 problems, 4
            // alerts.
            int[] valuesVResume = db.getCountsToResume();

            mRemoteViews.setTextViewText(R.id.tv_onmove_count, valuesVResume[0] + "");
            mRemoteViews.setTextViewText(R.id.tv_pause_count, valuesVResume[1] + "");
            mRemoteViews.setTextViewText(R.id.tv_stop_count, valuesVResume[2] + "");
            mRemoteViews.setTextViewText(R.id.tv_probs_count, valuesVResume[3] + "");
            mRemoteViews.setTextViewText(R.id.tv_alerts_count, valuesVResume[4] + "");

            // Each PendingIntent gets its own request code, 0 to 5. Intents that differ only in
            // extras would otherwise resolve to the same PendingIntent, and FLAG_UPDATE_CURRENT
            // would then overwrite every tile's filter with the last one. NEW_TASK is required to
            // start an activity from the widget's context, and CLEAR_TASK replaces any existing
            // task.
            mRemoteViews.setOnClickPendingIntent(R.id.ll_onmove,
                    PendingIntent.getActivity(context, 0,
                            new Intent(context, ViatsActivity.class).addFlags(Intent
                                    .FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .putExtra("extra_filter", "1000"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            mRemoteViews.setOnClickPendingIntent(R.id.ll_pause,
                    PendingIntent.getActivity(context, 1,
                            new Intent(context, ViatsActivity.class).addFlags(Intent
                                    .FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .putExtra("extra_filter", "0100"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            mRemoteViews.setOnClickPendingIntent(R.id.ll_stop,
                    PendingIntent.getActivity(context, 2,
                            new Intent(context, ViatsActivity.class).addFlags(Intent
                                    .FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .putExtra("extra_filter", "0010"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            mRemoteViews.setOnClickPendingIntent(R.id.ll_probs,
                    PendingIntent.getActivity(context, 3,
                            new Intent(context, ViatsActivity.class).addFlags(Intent
                                    .FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .putExtra("extra_filter", "0001"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            // The title button opens the same list screen with its own filter string.
            mRemoteViews.setOnClickPendingIntent(R.id.bt_title,
                    PendingIntent.getActivity(context, 4,
                            new Intent(context, ViatsActivity.class).addFlags(Intent
                                    .FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .putExtra("extra_filter", "1110"),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            // The alerts tile opens the alerts screen without a filter extra.
            mRemoteViews.setOnClickPendingIntent(R.id.ll_alerts,
                    PendingIntent.getActivity(context, 5,
                            new Intent(context, AlertsActivity.class).addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                                            .FLAG_ACTIVITY_CLEAR_TASK),
                            PendingIntent.FLAG_UPDATE_CURRENT));

            // Content is shown and the no-info text hidden only after every counter and click
            // target has been set.
            mRemoteViews.setViewVisibility(R.id.ll_content, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.tv_noinfo, View.GONE);

            db.close();
        }

        // Atualizar.
        appWidgetManager.updateAppWidget(appWidgetIds, mRemoteViews);

    }

}
