/*
 * Static helpers over app preferences. One private file holds the current session under short
 * keys, another keeps the last-used login as Base64-encoded values, and the default preferences
 * supply the theme choice. changeSession and getSession are a write/read pair, as are
 * changeSavedCredentials and getSavedCredentials. clearPreferences empties either file by name,
 * and updateResumeWidget asks every placed ResumeWidget to refresh.
 */
package pt.cytafen.gggeocarmobile.dto;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.annotation.Nullable;

import pt.cytafen.gggeocarmobile.ResumeWidget;

public class GeocarSharedPrefs {

    public static final String PREFS_LASTLOGGED = "prefs_last";
    public static final String PREFS_LASTLOGGED_USERNAME = "uname";
    public static final String PREFS_LASTLOGGED_USERPASSWD = "upwd";

    public static final String PREFS_SESSION = "prefs_session";
    private static final String PREFS_SESSION_USERNAME = "un";
    private static final String PREFS_SESSION_USERPASS = "up";
    private static final String PREFS_SESSION_ABREVIA = "a";
    private static final String PREFS_SESSION_ISTEMP = "t";

    public static void changeSession(Context ctx, String username, String passw, String empresa, boolean isTemp) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE).edit();
        editor.putString(PREFS_SESSION_USERNAME, username);
        editor.putString(PREFS_SESSION_USERPASS, passw);
        editor.putString(PREFS_SESSION_ABREVIA, empresa);
        editor.putBoolean(PREFS_SESSION_ISTEMP, isTemp);
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // getSession right after sees the new session.
        editor.apply();
    }

    /**
     * Keys that were never written come back as null strings and a false temp flag, so an empty
     * file still yields a GeocarSession object.
     */
    public static GeocarSession getSession(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
        return new GeocarSession(
                prefs.getString(PREFS_SESSION_USERNAME, null),
                prefs.getString(PREFS_SESSION_USERPASS, null),
                prefs.getString(PREFS_SESSION_ABREVIA, null),
                prefs.getBoolean(PREFS_SESSION_ISTEMP, false)
        );
    }

    /**
     * A null passwd removes any stored password, so getSavedCredentials then returns null in its
     * place; the username is always written.
     */
    public static void changeSavedCredentials(Context context, String username, @Nullable String passwd) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_LASTLOGGED, context.MODE_PRIVATE).edit();
        editor.putString(PREFS_LASTLOGGED_USERNAME, Base64.encodeToString(username.getBytes(), Base64.DEFAULT));
        if(passwd!=null){
            editor.putString(PREFS_LASTLOGGED_USERPASSWD, Base64.encodeToString(passwd.getBytes(), Base64.DEFAULT));
        }else{
            editor.remove(PREFS_LASTLOGGED_USERPASSWD);
        }
        editor.apply();
    }

    /**
     * Returns two elements, the username at 0 and the password at 1, each null when its key is
     * absent; decoding uses the same default charset as the encoding in changeSavedCredentials.
     */
    public static String[] getSavedCredentials(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_LASTLOGGED, context.MODE_PRIVATE);
        String uname = prefs.contains(PREFS_LASTLOGGED_USERNAME) ?
                new String(Base64.decode(prefs.getString(PREFS_LASTLOGGED_USERNAME, ""), Base64.DEFAULT)) : null;
        String upwd = prefs.contains(PREFS_LASTLOGGED_USERPASSWD) ?
                new String(Base64.decode(prefs.getString(PREFS_LASTLOGGED_USERPASSWD, ""), Base64.DEFAULT)) : null;

        return new String[]{uname, upwd};
    }

    /**
     * Takes a file name such as PREFS_SESSION or PREFS_LASTLOGGED and removes all of its keys.
     */
    public static void clearPreferences(Context ctx, String prefsFile) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    public static boolean isDarkTheme(Context ctx) {
        // A missing prefs_theme reads as "0", so only a stored "1" selects the dark theme.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("prefs_theme", "0").equals("1");
    }

    public static void updateResumeWidget(Context context) {
        Intent intent = new Intent(context, ResumeWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, ResumeWidget.class);
        // The array is empty when no widget is placed.
        int[] appWidgetIds = mgr.getAppWidgetIds(cn);

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // The explicit intent goes to ResumeWidget, carrying the ids of every placed instance to
        // update.
        context.sendBroadcast(intent);

    }
}
