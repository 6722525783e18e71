/*
 * ViewPager whose swiping can be turned off at runtime.
 */
package pt.cytafen.gggeocarmobile.dto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {
    private boolean _canScroll = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        _canScroll = canScroll;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Reporting that the touched child can scroll makes ViewPager leave the drag to it, so
        // page swipes are ignored while scrolling is disabled.
        if (!_canScroll) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
