// Stand-in for Google Maps' OnMapReadyCallback (a renderer's library, not run here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
