/*
 * Covers the paths screen, which fetches one vehicle's points for a day, splits them into paths
 * and shows each as a card plus a polyline and markers on the map. Each test logs in fully, opens
 * the screen for a vehicle id and waits through awaitFetch, then checks cards, the map and charts,
 * or the loading, error and retry states. Two tests change the time zone or the AsyncTask executor
 * before opening.
 */
package pt.cytafen.gggeocarmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;

@RunWith(RobolectricTestRunner.class)
public class PathsTest extends FleetTestSupport {

    /**
     * Opens the screen for one vehicle with the car icon and returns only after the first fetch
     * ends in points or a message.
     */
    private PercursosActivity openPaths(long vehicle) {
        PercursosActivity activity = start(PercursosActivity.class, new Intent(ctx, PercursosActivity.class)
                .putExtra(PercursosActivity.EXTRA_VIAT_ID, vehicle).putExtra(PercursosActivity.EXTRA_VIAT_ICON, "car"));
        awaitFetch(activity);
        return activity;
    }

    /**
     * The wait ends when the message panel is hidden, meaning points were shown, or when an error
     * or empty-day text is set, so callers check which case happened; waitFor gives up after 15
     * seconds.
     */
    private static void awaitFetch(PercursosActivity activity) {
        View msg = activity.findViewById(R.id.ll_screenmsg);
        TextView text = activity.findViewById(R.id.tv_errormsg);
        waitFor(() -> msg.getVisibility() == View.GONE || text.getText().length() > 0);
    }

    /**
     * Reads each card's distance text in card order, the order the assertions expect.
     */
    private static List<String> distances(PercursosActivity activity) {
        LinearLayout cards = activity.findViewById(R.id.ll_paths);
        List<String> distances = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            distances.add(((TextView) cards.getChildAt(i).findViewById(R.id.tv_distance)).getText().toString());
        }
        return distances;
    }

    /** The texts the chart draws: its legend, then its axis labels. */
    private static List<String> drawnTexts(LineChart graph) {
        List<String> texts = new ArrayList<>();
        // A Canvas with no bitmap that records the text passed to the drawText(String, float,
        // float, Paint) overload only; text drawn through other overloads is not collected.
        graph.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void previousDaySplitsIntoPaths_dropsOnePointAndZeroKmOnes_andDrawsThem() {
        logInFull();
        PercursosActivity activity = openPaths(101);
        // Moves the date back one day, which starts a new fetch.
        activity.findViewById(R.id.ib_dateprev).performClick();
        awaitFetch(activity);

        // gaps over ten minutes and "7" points split the day; repeated stops add nothing; the two
        // one-point paths and the zero-km one are dropped (a path of the early hours of today may follow)
        List<String> distances = distances(activity);
        assertEquals(List.of("13.000 km", "19.000 km", "12.000 km"), distances.subList(0, 3));
        assertFalse(distances.contains("0.000 km"));
        GoogleMap map = mapOf((GGGoogMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment));
        assertEquals(distances.size(), map.getPolylines().size());
        assertEquals(distances.size() + 1, map.getMarkers().size());
        View firstCard = ((LinearLayout) activity.findViewById(R.id.ll_paths)).getChildAt(0);
        // The average is 25 because all five speeds count: 30 + 55 + 0 + 40 + 0 = 125, and 125 / 5
        // = 25; leaving out the first point would give 95 / 4, about 24.
        LineChart graph = firstCard.findViewById(R.id.velgraph);
        // the first path's speeds are 30, 55, 0, 40 and 0: the first point counts in the average
        assertEquals("Average 25 km/h, maximum 55 km/h", drawnTexts(graph).get(0));

        ((CheckBox) firstCard.findViewById(R.id.cb_pathvisible)).setChecked(false);
        // Unchecking one card removes only its polyline and unchecks the all box; checking all
        // again restores every polyline.
        assertEquals(distances.size() - 1, map.getPolylines().size());
        assertFalse(((CheckBox) activity.findViewById(R.id.cb_all)).isChecked());
        ((CheckBox) activity.findViewById(R.id.cb_all)).setChecked(true);
        assertEquals(distances.size(), map.getPolylines().size());
    }

    @Test
    public void todaysNewestPathEndsInTheVehicleIcon() {
        // a zone where it is now about noon, so the vehicle's last hour lies within today
        int offset = 12 - java.time.LocalTime.now(java.time.ZoneOffset.UTC).getHour();
        // Etc/GMT names carry a reversed sign, so Etc/GMT-3 is three hours ahead of UTC. At 09 UTC
        // the offset is 3 and Etc/GMT-3 gives local noon; at 20 UTC it is -8 and Etc/GMT+8 gives
        // noon too. Every UTC hour yields an offset from -11 to 12, all valid names, and this
        // replaces the UTC default set before each test.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset)));
        logInFull();
        PercursosActivity activity = openPaths(101);
        List<Marker> markers = mapOf((GGGoogMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMarkers();
        // The last marker ends today's newest path and must carry exactly the car icon bitmap the
        // screen was opened with.
        Bitmap end = markers.get(markers.size() - 1).getOptions().getIcon().getBitmap();
        assertTrue(end.sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.viaticon_car)));
    }

    @Test
    public void rotationWhileLoadingDismissesTheLoadingDialog() {
        logInFull();
        // An executor that drops every task keeps the fetch from running, so the loading dialog
        // stays up.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the day's points are still loading
        ActivityController<PercursosActivity> paths = Robolectric.buildActivity(PercursosActivity.class,
                new Intent(ctx, PercursosActivity.class).putExtra(PercursosActivity.EXTRA_VIAT_ID, 101L)).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Recreating the activity must dismiss the old instance's dialog.
        paths.recreate();
        assertFalse(loading.isShowing());
    }

    @Test
    public void networkErrorOffersRetry_andEmptyDaySaysSo() throws Exception {
        logInFull();
        // With the server stopped before opening, the first fetch fails with the network error and
        // offers retry.
        stopServer();
        PercursosActivity activity = openPaths(104);
        assertEquals(activity.getString(R.string.async_network_error),
                ((TextView) activity.findViewById(R.id.tv_errormsg)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_retry).getVisibility());

        // A new server on the same data writes its new port into the server URL, so the retry
        // reaches it.
        startServer("stubs/fleet_data.json");
        activity.findViewById(R.id.bt_retry).performClick();
        awaitFetch(activity);
        // Vehicle 104 has no points for that day, so the screen says so and hides retry.
        assertEquals(activity.getString(R.string.last_paths_no_results),
                ((TextView) activity.findViewById(R.id.tv_errormsg)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.bt_retry).getVisibility());
    }
}
