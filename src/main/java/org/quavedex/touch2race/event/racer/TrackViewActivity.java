/*
 * Shows one participant's recorded track for an event on a map, with the event's checkpoints drawn
 * as markers that turn green once the track has reached them. The event and participant ids come
 * from the launch intent or from saved state, and they fix the Firestore checkpoints collection
 * and the repository. When the map is ready, three jobs start independently: a location lookup
 * that centers the camera, a checkpoint query that places markers, and a track load that draws the
 * polyline and marks reached checkpoints. The reached-checkpoint set and the id-to-marker map let
 * the last two finish in either order.
 */
package org.quavedex.touch2race.event.racer;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import app.racetime.R;
import app.timeslot.ActivityTrackViewBinding;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quavedex.touch2race.BaseActivity;
import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.model.RaceEvent;
import org.quavedex.touch2race.model.TrackPoint;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.repository.RaceRepository;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.Utils;

public class TrackViewActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Both ids are written in onSaveInstanceState and read back in onCreate, so they survive
     * recreation.
     */
    private String eventId;
    private String participantId;
    private RaceRepository repository;
    private com.google.firebase.firestore.CollectionReference checkpointsQuery;
    private GoogleMap map;
    private boolean firstLoad = true;
    /**
     * Maps checkpoint document ids to markers, filled as the checkpoint query returns; the track
     * load uses it to recolor markers already drawn.
     */
    private Map<String, Marker> markersById = new HashMap<>();
    // checkpoints the track reached, for markers drawn after the track arrived
    private Set<String> reachedIds = new HashSet<>();
    private ActivityTrackViewBinding binding;
    /**
     * The camera is saved in onPause and reapplied by centerMap only after its first call.
     */
    private CameraPosition savedCameraPosition;
    private IconGenerator reachedMarkerFactory;
    private IconGenerator unreachedMarkerFactory;

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.map = googleMap;

        // The progress bar stays until the track load reports back, with data or with an error.
        binding.progressBar.setVisibility(View.VISIBLE);

        TrackViewActivity activity = this;

        // Either outcome ends in centerMap. With permission, the last known location is passed,
        // and it may itself be null.
        requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, new PermissionCallback() {
            @Override
            public void onPermissionGranted(String permission) {
                LocationServices.getFusedLocationProviderClient(activity).getLastLocation().addOnSuccessListener(activity::centerMap);
            }

            @Override
            public void onPermissionDenied(String permission) {
                centerMap(null);
            }
        });

        // This listener is bound to the activity, so the Task API drops it when the activity
        // stops.
        checkpointsQuery.get().addOnSuccessListener(this, snapshots -> {
            if (!snapshots.isEmpty()) {
                for (DocumentSnapshot snapshot : snapshots.getDocuments()) {
                    RaceEvent event = snapshot.toObject(RaceEvent.class);
                    if (event == null) continue;

                    GeoPoint point = event.getLocation();
                    LatLng coords = new LatLng(point.getLatitude(), point.getLongitude());
                    // The label is the sequence number, else the finish text for the finish, else
                    // null. It is also stored as the marker tag so the track load can rebuild the
                    // icon in green.
                    String label;
                    if (event.getSequenceNum() != null) {
                        label = event.getSequenceNum().toString();
                    } else if ("finish".equals(event.getType())) {
                        label = getString(R.string.event_details_map__finish);
                    } else {
                        label = null;
                    }

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(coords);
                    // reachedIds covers checkpoints the track already hit before this query
                    // returned.
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap((reachedIds.contains(snapshot.getId()) ? reachedMarkerFactory : unreachedMarkerFactory).makeIcon(label)));

                    Marker marker = map.addMarker(markerOptions);
                    marker.setTag(label);

                    markersById.put(snapshot.getId(), marker);
                }
            }
        });

        // The track may arrive before the checkpoint markers. In that case the checkpoint hits
        // find no marker yet; reachedIds keeps them so the markers are drawn reached.
        repository.loadTracks(participantId, (tracks, error) -> {
            // On error a short message is shown, and with no points an indefinite one. Otherwise
            // position points become the polyline in list order, and checkpoint points mark their
            // checkpoint reached.
            binding.progressBar.setVisibility(View.INVISIBLE);

            if (error != null) {
                Snackbar.make(binding.getRoot(), R.string.msg_unexpected_error, Snackbar.LENGTH_LONG).show();
            } else {
                if (tracks == null || tracks.size() == 0) {
                    Snackbar.make(binding.getRoot(), R.string.track__no_track, Snackbar.LENGTH_INDEFINITE).show();
                } else {
                    List<LatLng> points = new ArrayList<>(tracks.size());
                    Iterator<TrackPoint> iter = tracks.iterator();
                    while (iter.hasNext()) {
                        TrackPoint point = iter.next();
                        if ("position".equals(point.getT())) {
                            points.add(new LatLng(point.getLat(), point.getLng()));
                        } else if ("checkpoint".equals(point.getT())) {
                            // A checkpoint point names the reached checkpoint's document id in its
                            // comments field. The id is recorded in reachedIds, and if the marker
                            // already exists its icon is redrawn green with its stored label.
                            String sourceId = point.getComments();
                            reachedIds.add(sourceId);
                            if (markersById.containsKey(sourceId)) {
                                Marker marker = markersById.get(sourceId);
                                if (marker != null) {
                                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(reachedMarkerFactory.makeIcon((String) marker.getTag())));
                                }
                            }
                        }
                    }

                    // Only position points make the line; if the track holds only checkpoint
                    // points, an empty polyline is added.
                    map.addPolyline(
                            new PolylineOptions()
                                    .addAll(points)
                                    .color(0xFFFFAB40)
                    );
                }
            }
        });

    }

    /**
     * Places the camera once, on the first call. One checkpoint gets zoom 15 on it, and several
     * are fitted into bounds with 100 px padding. With none, the event's own location at zoom 15
     * is used, then the given device location, and otherwise the camera stays put. Later calls
     * only restore the camera saved in onPause, if any.
     */
    public void centerMap(Location location) {
        if (firstLoad) {
            // A second query of the same collection, separate from the marker query in onMapReady.
            Task<QuerySnapshot> checkpointsTask = checkpointsQuery.get();
            checkpointsTask.addOnSuccessListener(snapshots -> {
                if (snapshots.size() == 1) {
                    RaceEvent checkpoint = snapshots.getDocuments().iterator().next().toObject(RaceEvent.class);
                    if (checkpoint != null) {
                        GeoPoint coords = checkpoint.getLocation();
                        if (coords != null) {
                            LatLng ll = new LatLng(coords.getLatitude(), coords.getLongitude());
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 15));
                        }
                    }
                } else if (snapshots.size() > 1) {
                    LatLngBounds.Builder bb = new LatLngBounds.Builder();
                    Iterator<DocumentSnapshot> iter = snapshots.getDocuments().iterator();
                    while (iter.hasNext()) {
                        RaceEvent checkpoint = iter.next().toObject(RaceEvent.class);
                        if (checkpoint != null) {
                            GeoPoint point = checkpoint.getLocation();
                            if (point != null) {
                                bb.include(new LatLng(point.getLatitude(), point.getLongitude()));
                            }
                        }
                    }
                    // Checkpoints without a location are left out of the bounds.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bb.build(), 100));
                } else {
                    Task<DocumentSnapshot> eventTask = FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName()).document(eventId).get();
                    eventTask.addOnSuccessListener(eventSnapshot -> {
                        if (eventSnapshot.exists()) {
                            Event event = eventSnapshot.toObject(Event.class);
                            if (event != null) {
                                GeoPoint coords = event.getLocation();
                                if (coords != null) {
                                    LatLng ll = new LatLng(coords.getLatitude(), coords.getLongitude());
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 15));
                                } else if (location != null) {
                                    LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 15));
                                }
                            }
                        }
                    });
                    eventTask.addOnFailureListener(CrashReporter::reportError);
                }
            });

            checkpointsTask.addOnFailureListener(CrashReporter::reportError);

            // firstLoad is cleared once the query is issued, not when it finishes, so a second
            // call in the meantime only restores the saved camera.
            firstLoad = false;
        } else if (savedCameraPosition != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(savedCameraPosition));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityTrackViewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A fresh launch reads package-prefixed intent extras; a recreated one reads the plain
        // keys that onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            participantId = intent.getStringExtra(Utils.prefixWithPackage("participantId"));
            eventId = intent.getStringExtra(Utils.prefixWithPackage("EVENT_KEY"));
        } else {
            participantId = savedInstanceState.getString("participantId");
            eventId = savedInstanceState.getString("EVENT_KEY");
        }

        // Without an event id no repository is created.
        if (eventId != null) {
            repository = new RaceRepository(eventId);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // The two factories differ only in style, red for markers not yet reached and green for
        // reached checkpoints.
        unreachedMarkerFactory = new IconGenerator(this);
        unreachedMarkerFactory.setTextAppearance(R.style.MarkerTextGreen);
        unreachedMarkerFactory.setStyle(IconGenerator.STYLE_RED);

        reachedMarkerFactory = new IconGenerator(this);
        reachedMarkerFactory.setTextAppearance(R.style.MarkerTextGreen);
        reachedMarkerFactory.setStyle(IconGenerator.STYLE_GREEN);

        // Checkpoints of the event's default route, under the event document at
        // routes/_default/checkpoints; both the marker query and centerMap read it.
        checkpointsQuery = FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
                .document(eventId)
                .collection("routes")
                .document("_default")
                .collection("checkpoints");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Keeps the current camera so that a later centerMap call can restore it.
        if (map != null) {
            savedCameraPosition = map.getCameraPosition();
        }

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("EVENT_KEY", eventId);
        outState.putString("participantId", participantId);
        super.onSaveInstanceState(outState);
    }
}
