// Stand-in for play-services-location's FusedLocationProviderClient, on the platform
// LocationManager (the real client talks only to the Google Play services app): the last known
// location is the newest of the providers', and updates come from the providers that the request's
// priority asks for (high accuracy: GPS and network; balanced: network, else GPS; low power:
// network; no power: passive). As the real one, the calls need a location permission
// (SecurityException otherwise).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new IdentityHashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static List<String> providersFor(LocationRequest request) {
        switch (request.getPriority()) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
            case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:
                return Arrays.asList(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER);
            case LocationRequest.PRIORITY_LOW_POWER:
                return Collections.singletonList(LocationManager.NETWORK_PROVIDER);
            default:
                return Collections.singletonList(LocationManager.PASSIVE_PROVIDER);
        }
    }

    public Task<Location> getLastLocation() {
        try {
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return Tasks.forResult(best);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** A callback already registered has its request replaced. A null looper is the caller's. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        Looper target = looper != null ? looper : Looper.myLooper();
        if (target == null) throw new IllegalStateException("Can't create handler inside thread that has not called Looper.prepare()");
        Delivery delivery = new Delivery(callback, request.getNumUpdates());
        List<String> providers = new ArrayList<>(providersFor(request));
        if (request.getPriority() == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                && manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            providers.remove(LocationManager.GPS_PROVIDER);
        }
        providers.retainAll(manager.getAllProviders());
        listeners.put(callback, delivery);
        for (String provider : providers) {
            // Only the interval and smallest displacement reach the platform, and the request's
            // fastest interval and max wait time are never read, so fixes come as often as each
            // provider sends them and are never batched as the real client does.
            manager.requestLocationUpdates(provider, request.getInterval(),
                    request.getSmallestDisplacement(), delivery, target);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
        return Tasks.forResult(null);
    }

    private class Delivery implements LocationListener {
        private final LocationCallback callback;
        private int remaining;

        Delivery(LocationCallback callback, int numUpdates) {
            this.callback = callback;
            this.remaining = numUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (listeners.get(callback) != this || remaining <= 0) return;
            if (--remaining == 0) removeLocationUpdates(callback);
            // Each fix from each provider is its own one-location result counted against
            // numUpdates, so high accuracy can interleave GPS and network fixes, where the real
            // client fuses its sources.
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
