/*
 * Stand-in for Google Maps, which Google Play services draws on a phone: not here. It keeps the
 * real API's names and signatures for the members this app calls, and does their work plainly.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, Projection projection) {
                return new CameraPosition(latLng, current.zoom, 0, 0);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, Projection projection) {
                return new CameraPosition(latLng, Math.min(zoom, Projection.MAX_ZOOM), 0, 0);
            }
        });
    }

    /** The bounds' centre, at the greatest zoom that keeps them inside the map less padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, Projection projection) {
                return new CameraPosition(bounds.getCenter(), projection.zoomToFit(bounds, padding), 0, 0);
            }
        });
    }
}
