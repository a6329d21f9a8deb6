package org.quavedex.touch2race.core.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import androidx.lifecycle.LiveData;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.a_2;

public class LocationLiveData extends LiveData<Location> {

    private a_2 client;
    private LocationRequest request;
    private boolean latestOnly = false;

    /**
     * The last known location is fetched once here, before any observer, and posted only when
     * non-null.
     */
    public LocationLiveData(Context context, LocationRequest request, boolean latestOnly) {
        client = com.google.android.gms.location.d_2.b(context);
        this.request = request;
        this.latestOnly = latestOnly;

        client.t()
                .i(location -> {
                    if (location != null) {
                        m(location);
                    }
                });
    }

    private com.google.android.gms.location.b_2 callback = new com.google.android.gms.location.b_2() {
        @Override
        public void b(LocationResult locationResult) {
            // Latest-only mode posts just the newest location of a batch; otherwise each one is
            // posted in order.
            if (latestOnly) {
                Location lastLocation = locationResult.q();
                if (lastLocation != null) {
                    LocationLiveData.this.m(lastLocation);
                }
            } else {
                for (Location location : locationResult.v()) {
                    LocationLiveData.this.m(location);
                }
            }
        }
    };

    // start location updates
    @SuppressLint("MissingPermission")
    @Override
    protected void i() {
        client.v(request, callback, null);
    }

    // stop location updates
    @Override
    protected void j() {
        // Removal needs the same callback instance that was registered.
        client.u(callback);
    }
}
