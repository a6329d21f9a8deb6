/*
 * Shows public events starting from today as markers on a MapView and follows the device's
 * location. onCreate asks the host BaseActivity for fine-location permission and builds the
 * Firestore query. onCreateView creates the MapView and requests the map asynchronously, and
 * onMapReady attaches a snapshot listener that adds, moves or removes markers from document
 * changes. Each marker is tagged with its Event, so a marker click opens the editor for that
 * event. onPause detaches the listener and location updates and onResume reattaches them, clearing
 * old markers first; the fragment's lifecycle calls are forwarded to the MapView.
 */
package org.quavedex.touch2race;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.racetime.R;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.core.CalendarUtils;
import org.quavedex.touch2race.core.CrashReporter;

public class EventsMapFragment extends EventEditFragment implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener {

    private MapView mapView;
    private GoogleMap googleMap;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * One entry per added event that has a location. The Event stored in each marker's tag is used
     * to match MODIFIED and REMOVED changes and to handle clicks.
     */
    private List<Marker> markers = new ArrayList<>();
    /**
     * Built in onCreate; onMapReady and onResume attach listeners to it.
     */
    Query query;
    /**
     * Non-null exactly while the snapshot listener is attached; onResume reattaches only when this
     * is null.
     */
    ListenerRegistration listenerRegistration;

    @Override
    public void onPause() {
        if (listenerRegistration != null) {
            listenerRegistration.remove();
            // Set to null to mark the listener as detached, so onResume knows to attach it again.
            listenerRegistration = null;
        }
        if (fusedLocationClient != null) {
            // Uses the same callback object registered in onResume, which is what identifies the
            // updates to stop.
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        // MapView needs each lifecycle event forwarded to it from its host.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        // The listener removed in onPause is attached again once the map is ready (before that,
        // onMapReady attaches it). It replays every event as ADDED, so the old markers go first.
        if (googleMap != null && listenerRegistration == null) {
            for (Marker m : markers) {
                m.remove();
            }
            markers.clear();
            listenerRegistration = query.addSnapshotListener(eventListener);
        }

        // Location updates are requested on every resume while the permission is held, and removed
        // on every pause.
        if (host != null &&
                ContextCompat.checkSelfPermission(host, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (fusedLocationClient != null) {
                fusedLocationClient.requestLocationUpdates(createLocationRequest(), locationCallback, null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The tag is the Event stored when the marker was added.
        Event event = (Event) marker.getTag();
        if (event != null && event.key() != null) {
            openEventEditor(event);
        } else {
            CrashReporter.reportError(new IllegalStateException());
        }
        // Returning false keeps the map's default marker behaviour of centring the camera and
        // showing the info window.
        return false;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;
        // progressBar is inherited and assigned in onCreateView, which runs before the map becomes
        // ready.
        progressBar.setVisibility(View.VISIBLE);
        // The first attach of the listener; attaches after a pause happen in onResume.
        listenerRegistration = query.addSnapshotListener(eventListener);
        // The task from query.get() hides the progress bar when it completes, whether it succeeded
        // or failed. The snapshot listener gives no such completion signal.
        query.get().addOnCompleteListener(task -> progressBar.setVisibility(View.INVISIBLE));

        this.googleMap.setOnMarkerClickListener(this);

        // If the permission is granted only after this point, onPermissionGranted turns on the
        // location layer instead.
        if (host != null && fusedLocationClient != null && ContextCompat.checkSelfPermission(host, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.googleMap.setMyLocationEnabled(true);
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(host, location -> {
                        if (location != null && this.googleMap != null) {
                            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                            // Zoom level 13 is used for the first centring; later updates keep
                            // whatever zoom the user has chosen.
                            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
                        }
                    });
        }
    }

    @Override
    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // host must be a BaseActivity and already set when onCreate runs.
        final BaseActivity baseActivity = (BaseActivity) host;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(baseActivity);
        // When the permission is already held, the callback runs synchronously here, while
        // googleMap is still null, so only the settings check takes effect.
        baseActivity.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                new BaseActivity.PermissionCallback() {
            @Override
            public void onPermissionGranted(String permission) {
                LocationRequest locationRequest = createLocationRequest();

                // Create LocationSettingsRequest object using location request
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                builder.addLocationRequest(locationRequest);
                LocationSettingsRequest locationSettingsRequest = builder.build();

                // Check whether location settings are satisfied
                SettingsClient settingsClient = LocationServices.getSettingsClient(baseActivity);
                // Checks the device's location settings against the high-accuracy request; a
                // resolvable failure shows the system dialog through handleResolvableException.
                Task<LocationSettingsResponse> locationResponse = settingsClient.checkLocationSettings(locationSettingsRequest);
                locationResponse.addOnSuccessListener(locationSettingsResponse -> {
                    // Current location settings are satisfied
                });
                locationResponse.addOnFailureListener(baseActivity::handleResolvableException);

                // Applies only when the map was ready before the permission was granted.
                if (fusedLocationClient != null && googleMap != null) {
                    googleMap.setMyLocationEnabled(true);
                    fusedLocationClient.getLastLocation()
                            .addOnSuccessListener(host, location -> {
                                if (location != null && googleMap != null) {
                                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
                                }
                            });
                }
            }

            @Override
            public void onPermissionDenied(String permission) {
                // Returns true when the user has denied the permission before but has not blocked
                // further prompts; that case shows an indefinite snackbar with a button that opens
                // app settings.
                boolean shouldProvideRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);

                if (shouldProvideRationale) {
                    // Requires a view with id coordinator in the host activity's layout.
                    Snackbar snackbar = Snackbar.make(baseActivity.findViewById(R.id.coordinator),
                            R.string.msg_location_permission_rationale, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.common_allow, view -> baseActivity.openAppSettings());
                    snackbar.show();
                } else {
                    Snackbar.make(baseActivity.findViewById(R.id.coordinator),
                            R.string.msg_location_serv_not_permited, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // The lower bound is the Calendar that CalendarUtils.startOfDay returns for the current
        // time.
        Calendar startDate = CalendarUtils.startOfDay(Calendar.getInstance());

        // Matches only public events whose startAt is at or after that bound, at most 1000 of
        // them; Firestore serves an equality filter combined with a range filter on another field
        // through a composite index.
        query = FirebaseFirestore.getInstance()
                .collection(EventCollectionName.collectionName())
                .whereEqualTo("isPublic", Boolean.TRUE)
                .whereGreaterThanOrEqualTo("startAt", new Timestamp(startDate.getTime()))
                .limit(1000L);
    }

    private LocationRequest createLocationRequest() {
        // Updates come every 10 s, or as often as every 5 s, at high accuracy, and only after the
        // device moves at least 10 m.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // 10 meters
        locationRequest.setSmallestDisplacement(10f);
        return locationRequest;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events_map, null);

        progressBar = view.findViewById(R.id.progressBar);

        // Gets the MapView from the XML layout and creates it
        mapView = view.findViewById(R.id.mapView);
        // The saved state is forwarded so the map can restore its camera.
        mapView.onCreate(savedInstanceState);
        // Calls onMapReady on this fragment once the map is available.
        mapView.getMapAsync(this);

        return view;
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        // Cleared so that later location and snapshot callbacks, which check googleMap, skip any
        // map work.
        googleMap = null;
        super.onDestroy();
    }

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Recentres on the latest fix and keeps the current zoom, unlike the fixed zoom of 13
            // used for the first centring.
            Location location = locationResult.getLastLocation();
            if (location != null && googleMap != null) {
                CameraPosition cameraPosition = googleMap.getCameraPosition();
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, cameraPosition.zoom));
            }
        }
    };

    EventListener<QuerySnapshot> eventListener = new EventListener<QuerySnapshot>() {
        @Override
        public void onEvent(@Nullable QuerySnapshot querySnapshot,
                            @Nullable FirebaseFirestoreException e) {
            // Firestore sends no further events to a listener after it reports an error, so the
            // markers stay as they were.
            if (e != null) {
                CrashReporter.reportError(e);
                return;
            }

            if (querySnapshot == null) {
                return;
            }
            // Only changes since the previous snapshot are listed; the first snapshot after
            // attaching reports every matching document as ADDED.
            for (DocumentChange dc : querySnapshot.getDocumentChanges()) {
                QueryDocumentSnapshot doc = dc.getDocument();
                Event event = doc.toObject(Event.class);
                // The key comes from the document id and is what markers are matched by.
                event.key(doc.getId());
                GeoPoint location = event.getLocation();
                switch (dc.getType()) {
                    case ADDED:
                        // Events without a location get no marker, and a later MODIFIED change for
                        // such an event finds no marker to move.
                        if (location != null && googleMap != null) {
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));

                            Marker marker = googleMap.addMarker(markerOptions);
                            marker.setTag(event);
                            markers.add(marker);
                        }
                        break;
                    case MODIFIED:
                        if (location != null && googleMap != null) {
                            for (Marker m : markers) {
                                Event other = (Event) m.getTag();
                                // Matches by key, because the tag holds the Event object from the
                                // earlier change, not the new one.
                                if (other != null && event.key().equals(other.key())) {
                                    m.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                                    break;
                                }
                            }
                        }
                        break;
                    case REMOVED:
                        for (Marker m : markers) {
                            Event other = (Event) m.getTag();
                            if (other != null && event.key().equals(other.key())) {
                                m.remove();
                                // Removing from the list during a for-each loop is allowed here
                                // only because the loop breaks immediately afterwards.
                                markers.remove(m);
                                break;
                            }
                        }
                        break;
                }
            }
        }
    };
}
