package pt.cytafen.core.ggutils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. The one-argument log_d uses a shared tag.
 */
public class GGLogger {

    private static final String TAG = "GGLogger";

    public static void log_i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void log_e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void log_d(String msg) {
        Log.d(TAG, msg);
    }

    public static void log_d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
