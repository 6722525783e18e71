/*
 * Stand-in for Google Maps, which Google Play services draws on a phone: not here. It keeps the
 * real API's names and signatures for the members this app calls, and does their work plainly.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
