/*
 * Stand-in for Google Maps, which Google Play services draws on a phone: not here. It keeps the
 * real API's names and signatures for the members this app calls, and does their work plainly.
 */
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.RectF;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws each item through the renderer, and joins items whose icons overlap at the current camera
 * into one marker with their count. Re-clusters when the camera comes to rest.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private final Map<Marker, T> itemMarkers = new HashMap<>();
    private final List<Marker> markers = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterItemClickListener<T> itemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setAnimation(boolean animate) {
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    public void cluster() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        itemMarkers.clear();
        Projection projection = map.getProjection();
        List<List<T>> groups = new ArrayList<>();
        List<List<MarkerOptions>> groupOptions = new ArrayList<>();
        List<RectF> groupRects = new ArrayList<>();
        for (T item : items) {
            MarkerOptions options = renderer.itemOptions(item);
            RectF rect = projection.iconRect(options);
            int g = 0;
            while (g < groups.size() && !RectF.intersects(groupRects.get(g), rect)) {
                g++;
            }
            if (g == groups.size()) {
                groups.add(new ArrayList<T>());
                groupOptions.add(new ArrayList<MarkerOptions>());
                groupRects.add(rect);
            } else {
                groupRects.get(g).union(rect);
            }
            groups.get(g).add(item);
            groupOptions.get(g).add(options);
        }
        for (int g = 0; g < groups.size(); g++) {
            List<T> group = groups.get(g);
            if (group.size() == 1) {
                Marker marker = map.addMarker(groupOptions.get(g).get(0));
                itemMarkers.put(marker, group.get(0));
                markers.add(marker);
            } else {
                double lat = 0, lon = 0;
                for (T item : group) {
                    lat += item.getPosition().latitude / group.size();
                    lon += item.getPosition().longitude / group.size();
                }
                markers.add(map.addMarker(renderer.clusterOptions(new LatLng(lat, lon), group.size())));
            }
        }
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    /** An item's marker goes to the item-click listener; a cluster's marker is left to the map. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = itemMarkers.get(marker);
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }
}
