/*
 * Map marker for a stop along a route. It shows a supplied vehicle bitmap as is, or else draws a
 * filled circle in the stop colour with the stop number in white.
 */
package pt.cytafen.gggeocarmobile.dto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.maps.model.LatLng;

import pt.cytafen.core.gggoogmaps.GGMarker;

public class PercursoStopMarker extends GGMarker {

    private int _pathNumber, _stopColor;
    private Bitmap _viatIcon;

    public PercursoStopMarker (Context ctx, LatLng locPoint, int pathNumber, int stopColor, Bitmap viatIcon) {
        // pathNumber also serves as the id passed to the superclass.
        super (ctx, pathNumber, locPoint);
        _pathNumber = pathNumber;
        _viatIcon = viatIcon;
        paint.setTextSize(14 * covertMetric);
        paint.setStrokeWidth(2 * covertMetric);
        _stopColor = stopColor;
    }

    @Override
    protected void buildIcon() {
        if (_viatIcon != null ) {
            bitIcon = _viatIcon;
        }
        else {
            // Circle of radius 12*covertMetric filling a square bitmap twice that size; a stop
            // number of 0 leaves the circle blank.
            float circleR = (12 * covertMetric);
            bitIcon = Bitmap.createBitmap((int)(circleR*2), (int)circleR*2, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas (bitIcon);
            paint.setColor(_stopColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);
            c.drawCircle(circleR, circleR, circleR, paint);
            if ( _pathNumber != 0 ) {
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(255);
                drawTextCentred(c, _pathNumber + "", circleR, circleR);
            }
        }
    }

    private void drawTextCentred(Canvas c, String text, float cx, float cy) {
        Rect rText = new Rect();
        paint.getTextBounds(text, 0, text.length(), rText);
        // Subtracts the exact centre of the text bounds so the glyphs, not the baseline, are
        // centred. Bounds centred at (10, -7), drawn at (24, 24), put the text origin at (14, 31).
        c.drawText(text, cx - rText.exactCenterX(), cy - rText.exactCenterY(), paint);
    }

    public int getPathNumber() {
        return _pathNumber;
    }

    /**
     * Only stores the bitmap; it is used the next time buildIcon runs.
     */
    public void setViatIcon(Bitmap icon) {
        _viatIcon = icon;
    }


}
