package pt.cytafen.gggeocarmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.cytafen.gggeocarmobile.dto.GeocarSession;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.server.GeocarAsynckTask;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

/**
 * Starts a fresh fleet-server stand-in (stubs/fleet_server.py) for each test on a free local port
 * and points the app at it. Helpers log in through LoginActivity and wait for background tasks.
 */
public abstract class FleetTestSupport {

    static final String USER = "demo";
    static final String PASSWORD = "demo123";

    protected final Context ctx = RuntimeEnvironment.getApplication();
    private Process server;

    @Before
    public void startServer() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC")); // the data's times are UTC
        startServer("stubs/fleet_data.json");
    }

    /** Starts the stand-in on the given data file (after stopServer, for a second one). */
    void startServer(String dataFile) throws Exception {
        server = new ProcessBuilder("python3", "stubs/fleet_server.py", "0", dataFile)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty(GeocarAsynckTask.SERVER_URL_SETTING, "http://127.0.0.1:" + port + "/public/");
    }

    @After
    public void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Signs in through the login screen, as a user would; returns the finished screen. */
    LoginActivity logIn(String user, String password) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = login.get();
        ((EditText) activity.findViewById(R.id.et_login_user)).setText(user);
        ((EditText) activity.findViewById(R.id.et_login_pass)).setText(password);
        activity.findViewById(R.id.btn_signin).performClick();
        return activity;
    }

    /** Logs in with the data's account and waits for the sync to finish. */
    void logIn() {
        LoginActivity activity = logIn(USER, PASSWORD);
        waitFor(activity::isFinishing);
    }

    /** Logs in, then stores the same session as a full (not temporary) one: test code only. */
    void logInFull() {
        logIn();
        GeocarSession s = GeocarSharedPrefs.getSession(ctx);
        GeocarSharedPrefs.changeSession(ctx, s.getUsername(), s.getPassw(), s.getEmpresa(), false);
    }

    SQLiteUserDB userDB() {
        return new SQLiteUserDB(ctx, GeocarSharedPrefs.getSession(ctx).getUsername(), 1);
    }

    static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The map a map fragment holds (the stand-in's map is ready as soon as the fragment's view is). */
    static GoogleMap mapOf(GGGoogMapFragment fragment) {
        GoogleMap[] map = new GoogleMap[1];
        fragment.onMapReadyCallback(googleMap -> map[0] = googleMap);
        return map[0];
    }

    static <T extends Activity> T start(Class<T> type, android.content.Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
