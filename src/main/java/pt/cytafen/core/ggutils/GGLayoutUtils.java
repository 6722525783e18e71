package pt.cytafen.core.ggutils;

import android.content.Context;

public class GGLayoutUtils {

    /**
     * The platform's status bar height in pixels, 0 when there is none.
     */
    public static int getStatusBarHeight(Context ctx) {
        int resId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? ctx.getResources().getDimensionPixelSize(resId) : 0;
    }
}
