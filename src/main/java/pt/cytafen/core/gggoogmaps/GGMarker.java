package pt.cytafen.core.gggoogmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;

import com.google.android.gms.maps.model.LatLng;

/**
 * A map point with an icon that the subclass draws in buildIcon. The constructors don't build the
 * icon, so subclasses set their own fields first.
 */
public abstract class GGMarker {

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The display density, to turn dp into pixels. */
    protected float covertMetric;
    protected Bitmap bitIcon;
    /** The icon's anchor as fractions of its width and height. */
    protected float[] iconOffset = new float[]{.5f, .5f};
    protected LatLng locPoint;
    private final long _id;

    public GGMarker(Context ctx, long id, double lat, double lng) {
        this(ctx, id, new LatLng(lat, lng));
    }

    public GGMarker(Context ctx, long id, LatLng point) {
        _id = id;
        locPoint = point;
        covertMetric = ctx.getResources().getDisplayMetrics().density;
    }

    protected abstract void buildIcon();

    public long getId() {
        return _id;
    }

    public double getLat() {
        return locPoint.latitude;
    }

    public double getLon() {
        return locPoint.longitude;
    }

    public LatLng getLocPoint() {
        return locPoint;
    }

    public void setCurPosition(double lat, double lon) {
        locPoint = new LatLng(lat, lon);
    }

    public float[] getIconOffset() {
        return iconOffset;
    }

    public Bitmap getBitmapIcon() {
        if (bitIcon == null) {
            buildIcon();
        }
        return bitIcon;
    }
}
