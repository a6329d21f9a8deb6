package org.quavedex.touch2race.core.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import androidx.lifecycle.LiveData;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;

/**
 * Publishes device locations from the fused location provider as LiveData. Updates are requested
 * only while observers are active and are stopped when the last one leaves.
 */
public class LocationLiveData extends LiveData<Location> {

    private FusedLocationProviderClient client;
    private LocationRequest request;
    private boolean latestOnly = false;

    /**
     * The last known location, if any, is published at once so that the first observers do not
     * have to wait for a fresh fix. A null result leaves the value unset.
     */
    public LocationLiveData(Context context, LocationRequest request, boolean latestOnly) {
        client = LocationServices.getFusedLocationProviderClient(context);
        this.request = request;
        this.latestOnly = latestOnly;

        client.getLastLocation()
                .addOnSuccessListener(location -> {
                    if (location != null) {
                        setValue(location);
                    }
                });
    }

    private LocationCallback callback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // With latestOnly, each batch publishes only its newest location. Otherwise every
            // location in the batch is published in order, and setValue hands each one to active
            // observers straight away.
            if (latestOnly) {
                Location lastLocation = locationResult.getLastLocation();
                if (lastLocation != null) {
                    LocationLiveData.this.setValue(lastLocation);
                }
            } else {
                for (Location location : locationResult.getLocations()) {
                    LocationLiveData.this.setValue(location);
                }
            }
        }
    };

    // start location updates
    @SuppressLint("MissingPermission")
    @Override
    protected void onActive() {
        // The caller must already hold location permission, since it is not checked here. A null
        // looper delivers callbacks on the calling thread's looper, which matters because setValue
        // requires the main thread.
        client.requestLocationUpdates(request, callback, null);
    }

    // stop location updates
    @Override
    protected void onInactive() {
        client.removeLocationUpdates(callback);
    }
}
