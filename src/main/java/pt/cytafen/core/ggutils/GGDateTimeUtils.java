package pt.cytafen.core.ggutils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GGDateTimeUtils {

    /**
     * Date and time in the device's short formats.
     */
    public static String getFormatedDateTime(Context ctx, Date date) {
        return DateFormat.getDateFormat(ctx).format(date) + " " + DateFormat.getTimeFormat(ctx).format(date);
    }

    /**
     * The date in the given pattern, such as yyyy-MM-dd, with ASCII digits.
     */
    public static String getFormatedDateTime(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * A duration as hours and minutes. For example, 5400000 ms gives "1h 30m".
     */
    public static String getFormatedTimeElapsed(long ms) {
        long minutes = ms / 60000;
        return String.format(Locale.US, "%dh %02dm", minutes / 60, minutes % 60);
    }
}
