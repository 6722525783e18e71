/*
 * Tests app start-up and login: the launcher screen asks for permissions and then opens either
 * login or the vehicles screen, while LoginActivity signs in against the local fleet server,
 * stores the session and syncs vehicles into a per-user database. Error cases are read from the
 * snackbar text, located in the window through the Material snackbar id.
 */
package pt.cytafen.gggeocarmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import pt.cytafen.core.ggutils.GGUtils;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.server.GeocarAsynckTask;
import pt.nibble.onmove.InitialActivity;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest extends FleetTestSupport {

    /** Launches the launcher activity, grants what it asks for and lets the splash pass. */
    private InitialActivity launch() {
        // The launcher intent comes from the package manager, so the activity starts as it would
        // from the home screen.
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        InitialActivity activity = Robolectric.buildActivity(InitialActivity.class, launcher).setup().get();
        // The activity must have requested permissions during setup; otherwise request is null and
        // the next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf((Application) ctx).grantPermissions(request.requestedPermissions);
        // A new int array holds zeros, and PackageManager.PERMISSION_GRANTED is 0, so every
        // permission is reported as granted.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idleFor(1000);
        return activity;
    }

    @Test
    public void startWithoutSessionAsksForPermissionsThenLogin_andBackEndsTheApp() {
        InitialActivity activity = launch();
        assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(java.util.Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.FOREGROUND_SERVICE)));
        // Without a session the launcher opens login for a result.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // Cancelling login finishes the launcher, ending the app.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWithSessionOpensVehiclesAndSchedulesSync() {
        // A plain, temporary login is enough for the launcher to go straight to the vehicles
        // screen and schedule sync.
        logIn();
        InitialActivity activity = launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViatsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(ctx.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void loginStoresSessionAndSyncsIntoUsersOwnDatabase() {
        LoginActivity activity = logIn(USER, PASSWORD);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The stored user name is the SHA-1 of the typed name, and the same hash names the user's
        // database file.
        assertEquals(GGUtils.SHA1(USER), GeocarSharedPrefs.getSession(ctx).getUsername());
        assertEquals("Atlantic Freight", GeocarSharedPrefs.getSession(ctx).getEmpresa());
        assertTrue(ctx.getDatabasePath(GGUtils.SHA1(USER) + ".db").exists());
        // The sync filled t_viats with six vehicles from the server data.
        Cursor vehicles = userDB().getDB().rawQuery("SELECT COUNT(*) FROM t_viats", null);
        vehicles.moveToFirst();
        assertEquals(6, vehicles.getInt(0));
        vehicles.close();
        // the next login screen fills in the last user name, and no password as it wasn't saved
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(USER, ((EditText) again.findViewById(R.id.et_login_user)).getText().toString());
        assertEquals("", ((EditText) again.findViewById(R.id.et_login_pass)).getText().toString());
    }

    @Test
    public void loginErrorsShowTheirMessages() {
        // An empty user name gets the same invalid-credentials message as a wrong password.
        LoginActivity empty = logIn("", "x");
        waitFor(() -> snackbarText(empty) != null);
        assertSnackbar(empty, R.string.login_invalid_credentials);

        LoginActivity wrong = logIn(USER, "wrong");
        waitFor(() -> snackbarText(wrong) != null);
        assertSnackbar(wrong, R.string.login_invalid_credentials);
        // A failed login leaves no session stored.
        assertNull(GeocarSharedPrefs.getSession(ctx).getUsername());

        // Points the app at port 9 on the local host, away from the running server, so the request
        // fails with the network error; the running server is still stopped after the test.
        System.setProperty(GeocarAsynckTask.SERVER_URL_SETTING, "http://127.0.0.1:9/public/");
        LoginActivity offline = logIn(USER, PASSWORD);
        waitFor(() -> snackbarText(offline) != null);
        assertSnackbar(offline, R.string.async_network_error);
    }

    /**
     * Returns null while no snackbar text view is in the window, which is what the waitFor
     * conditions poll for.
     */
    static String snackbarText(Activity activity) {
        android.view.View text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((android.widget.TextView) text).getText().toString();
    }

    /**
     * Compares against the resolved string resource, so the check follows whatever that text is.
     */
    static void assertSnackbar(Activity activity, int message) {
        assertEquals(activity.getString(message), snackbarText(activity));
    }
}
