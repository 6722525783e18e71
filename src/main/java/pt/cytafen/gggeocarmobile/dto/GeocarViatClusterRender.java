/*
 * Draws each single vehicle through the map clustering library. Its marker gets the vehicle's
 * position, bitmap icon and anchor offset before the default renderer adds it.
 */
package pt.cytafen.gggeocarmobile.dto;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class GeocarViatClusterRender extends DefaultClusterRenderer<GeocarViatura> {

    public GeocarViatClusterRender(Context context, GoogleMap map, ClusterManager<GeocarViatura> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(GeocarViatura item, MarkerOptions markerOptions) {
        // Elements 0 and 1 of getIconOffset become the horizontal and vertical anchor fractions of
        // the bitmap, so the icon is placed relative to the point by that offset.
        super.onBeforeClusterItemRendered(item, markerOptions.position(item.getPosition())
                .anchor(item.getIconOffset()[0], item.getIconOffset()[1])
                .icon(BitmapDescriptorFactory.fromBitmap(item.getBitmapIcon())));
    }
}
