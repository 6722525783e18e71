/*
 * Stand-in for Google Maps, which Google Play services draws on a phone: not here. It keeps the
 * real API's names and signatures for the members this app calls, and does their work plainly.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, Projection projection);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
