// Stand-in for Google Maps' CameraUpdateFactory: the camera moves the code asks for, worked out on
// the Web Mercator projection with 256 dp tiles (the bounds fit uses the map view's size).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((from, view) -> new CameraPosition(latLng, zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((from, view) -> position);
    }

    /** Centres the bounds and zooms in as far as they still fit in the view less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((from, view) -> {
            float density = view.getResources().getDisplayMetrics().density;
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            double width = Math.max(1, view.getWidth() - 2 * padding) / density;
            double height = Math.max(1, view.getHeight() - 2 * padding) / density;
            double dx = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
            double dy = Math.abs(mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude));
            double zoomX = dx <= 0 ? 21 : log2(width / (256 * dx));
            double zoomY = dy <= 0 ? 21 : log2(height / (256 * dy));
            float zoom = (float) Math.max(2, Math.min(21, Math.min(zoomX, zoomY)));
            return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
        });
    }

    /** The latitude's y on a Mercator world of height 1. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
