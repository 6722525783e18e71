/*
 * Stand-in for Google Maps, which Google Play services draws on a phone: not here. It keeps the
 * real API's names and signatures for the members this app calls, and does their work plainly.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A linear projection of the camera: 256 * 2^zoom pixels span 360 degrees of longitude, and a
 * degree of latitude takes as many pixels as a degree of longitude.
 */
public final class Projection {

    static final float MAX_ZOOM = 21f;

    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    private double pixelsPerDegree(float zoom) {
        return 256 * Math.pow(2, zoom) / 360;
    }

    public Point toScreenLocation(LatLng location) {
        double scale = pixelsPerDegree(camera.zoom);
        return new Point((int) Math.round(width / 2.0 + (location.longitude - camera.target.longitude) * scale),
                (int) Math.round(height / 2.0 - (location.latitude - camera.target.latitude) * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = pixelsPerDegree(camera.zoom);
        return new LatLng(camera.target.latitude - (point.y - height / 2.0) / scale,
                camera.target.longitude + (point.x - width / 2.0) / scale);
    }

    /** Stand-in only: where a marker's icon lies on the view. */
    public RectF iconRect(MarkerOptions options) {
        Bitmap icon = options.getIcon().getBitmap();
        Point p = toScreenLocation(options.getPosition());
        float left = p.x - options.getAnchorU() * icon.getWidth();
        float top = p.y - options.getAnchorV() * icon.getHeight();
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }

    float zoomToFit(LatLngBounds bounds, int padding) {
        double spanLon = bounds.northeast.longitude - bounds.southwest.longitude;
        double spanLat = bounds.northeast.latitude - bounds.southwest.latitude;
        double scale = Math.min(Math.max(width - 2 * padding, 1) / Math.max(spanLon, 1e-9),
                Math.max(height - 2 * padding, 1) / Math.max(spanLat, 1e-9));
        return (float) Math.min(MAX_ZOOM, Math.log(scale * 360 / 256) / Math.log(2));
    }
}
