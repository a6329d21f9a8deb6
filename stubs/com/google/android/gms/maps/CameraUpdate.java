// Stand-in for Google Maps' CameraUpdate: a move of the camera, applied by GoogleMap.moveCamera
// or animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition from, MapView view);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
