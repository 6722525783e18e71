/*
 * Shows a MapView with a zoom-to-extent button in its top-end corner, and lets callers act on the
 * GoogleMap before it exists. onCreateView builds the views and asks for the map. Until the map
 * arrives, work passed to onMapReadyCallback waits in _pending; it then runs in order, and work
 * passed after that runs at once. setCenterMap and addGGPoint both go through that queue. The
 * button never moves the camera itself; it only calls the listener set with
 * setOnZoomMaxEztentClickListenner, and the fragment forwards its own lifecycle to the MapView.
 */
package pt.cytafen.core.gggoogmaps;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import pt.cytafen.core.ggutils.R;

/**
 * A map with a zoom-to-all button. Callbacks given before the map is ready run as soon as it is.
 */
public class GGGoogMapFragment extends Fragment {

    /**
     * Camera zoom level addGGPoint uses when zoom is true; higher levels show a smaller area in
     * more detail.
     */
    private static final float POINT_ZOOM = 16f;

    public interface OnZoomMaxEztentClickListenner {
        void onZoomMaxEztentClickListenner();
    }

    private MapView _mapView;
    private GoogleMap _map;
    /**
     * Callbacks queued while _map is null; they are drained and the list emptied once, in the
     * map-ready callback.
     */
    private final List<OnMapReadyCallback> _pending = new ArrayList<>();
    private OnZoomMaxEztentClickListenner _zoomListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        _mapView = new MapView(inflater.getContext());
        // The MapView needs its onCreate, with the saved state, before it is used; the later
        // lifecycle calls are forwarded in the overrides below.
        _mapView.onCreate(savedInstanceState);
        root.addView(_mapView);

        ImageButton zoomAll = new ImageButton(inflater.getContext());
        zoomAll.setImageResource(R.drawable.ic_zoom_extent);
        zoomAll.setColorFilter(ContextCompat.getColor(inflater.getContext(), R.color.gggoog_btn_icon_color));
        zoomAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing.
                if (_zoomListener != null) {
                    _zoomListener.onZoomMaxEztentClickListenner();
                }
            }
        });
        // Added after the map, so the FrameLayout draws the button on top of it.
        root.addView(zoomAll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        _mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // _map is set before draining, so a callback that itself calls onMapReadyCallback
                // runs at once rather than landing in a list that is about to be cleared.
                _map = googleMap;
                for (OnMapReadyCallback callback : new ArrayList<>(_pending)) {
                    callback.onMapReady(googleMap);
                }
                _pending.clear();
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        _mapView.onResume();
    }

    @Override
    public void onPause() {
        _mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        _mapView.onDestroy();
        super.onDestroyView();
    }

    public void setOnZoomMaxEztentClickListenner(OnZoomMaxEztentClickListenner listener) {
        _zoomListener = listener;
    }

    /**
     * Runs the callback now when the map is ready, else as soon as it is.
     */
    public void onMapReadyCallback(OnMapReadyCallback callback) {
        // Once the map exists, the callback runs synchronously on the caller's thread, before this
        // method returns.
        if (_map != null) {
            callback.onMapReady(_map);
        } else {
            _pending.add(callback);
        }
    }

    public void setCenterMap(final LatLng center) {
        onMapReadyCallback(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(center));
            }
        });
    }

    /**
     * Adds the marker with its icon and anchor, clearing the map first when asked. zoom centres and
     * zooms in on it; center only centres.
     */
    public void addGGPoint(final GGMarker marker, final boolean clear, final boolean center, final boolean zoom) {
        onMapReadyCallback(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (clear) {
                    googleMap.clear();
                }
                // Fractions of the icon's size; the default .5, .5 puts the icon's centre on the
                // point. getBitmapIcon builds the icon on its first use.
                float[] anchor = marker.getIconOffset();
                googleMap.addMarker(new MarkerOptions()
                        .position(marker.getLocPoint())
                        .anchor(anchor[0], anchor[1])
                        .icon(BitmapDescriptorFactory.fromBitmap(marker.getBitmapIcon())));
                // zoom wins over center: with zoom true the camera both centres and zooms to
                // POINT_ZOOM, whatever center is, and with both false the camera stays where it
                // is.
                if (zoom) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getLocPoint(), POINT_ZOOM));
                } else if (center) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getLocPoint()));
                }
            }
        });
    }
}
