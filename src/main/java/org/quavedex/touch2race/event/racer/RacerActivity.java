/*
 * Drives a racer's own screen for one event: a map that follows the device, the route's checkpoint
 * and finish markers, and one main button to join or leave the race. Three view-model streams feed
 * it. The event sets the GPS and time-trial rules and the start window, the participant document
 * sets the confirmed, started and finished flags and the slot, and the checkpoints set the
 * markers. Each participant update recomputes the button and the message from those flags.
 * Pressing the button either confirms the racer in the repository and, when GPS is required,
 * starts TraceService, or clears the confirmation and stops that service.
 */
package org.quavedex.touch2race.event.racer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import app.racetime.R;
import app.timeslot.ActivityRacerBinding;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.maps.android.ui.IconGenerator;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.quavedex.touch2race.base.EventActivity;
import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.model.KeyedEntity;
import org.quavedex.touch2race.model.RaceEvent;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.repository.RaceRepository;
import org.quavedex.touch2race.service.TraceService;
import org.quavedex.touch2race.core.CalendarUtils;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.core.live.LocationLiveData;

public class RacerActivity extends EventActivity implements OnMapReadyCallback {

    /**
     * Only set when a time-trial start is made; it is kept so that a second start or onDestroy can
     * cancel it.
     */
    private CountDownTimer countDownTimer;
    /**
     * confirmed, started and finished mirror the participant document: the confirmed field, and
     * whether startTime and finishTime are present. Only the participant observer changes them,
     * and all three start false.
     */
    private boolean confirmed = false;
    private boolean started = false;
    private boolean finished = false;
    /**
     * gpsRequired, timeTrial and slotted come from the event in bindEvent. timeTrial stays false
     * unless the event is a virtual, GPS-helped time trial with both validity timestamps.
     */
    private boolean gpsRequired = false;
    /**
     * firstLoad makes bindEvent swap the progress bar for the button on the first event only;
     * cameraAdjusted makes followLocation pick its zoom on the first fix only.
     */
    private boolean firstLoad = true;
    private boolean cameraAdjusted = false;
    private boolean timeTrial = false;
    private boolean slotted = false;
    /**
     * Inclusive bounds of the time-trial start window, null until bindEvent sets them. The window
     * spans either the days from validFrom to validThru or, when slotted, a single slot.
     */
    private Date windowStart;
    private Date windowEnd;
    /**
     * Calendar built from validFrom in bindEvent. The participant observer uses it as the
     * reference day for a slot and skips the slot while it is null.
     */
    private Calendar slotDay;
    private ActivityRacerBinding binding;
    private RacerViewModel viewModel;
    private RaceRepository repository;
    private GoogleMap map;

    /**
     * Narrows the window to one ten-minute slot when the event is slotted. The slot start comes
     * from CalendarUtils.slotToCalendar on the reference day. The end is that start plus 10
     * minutes less 1 ms, so a slot starting 09:00 ends at 09:09:59.999 and currentWindowState
     * already treats 09:10:00 as closed. It does nothing when slotted is false, so callers need
     * not check.
     */
    private void applySlot(Calendar ref, Long slotNum) {
        if (slotted) {
            Calendar cal = CalendarUtils.slotToCalendar(ref.getTime(), slotNum.intValue());
            windowStart = cal.getTime();
            cal.add(Calendar.MINUTE, 10);
            cal.add(Calendar.MILLISECOND, -1);
            windowEnd = cal.getTime();
        }
    }

    /**
     * Joins the race. Each failed check returns before anything is written: a closed time-trial
     * window shows a dialog, no active network shows a snackbar, and a required but disabled GPS
     * shows another. Only then is the service started (when GPS is required) and confirmed set to
     * true for the signed-in user. When GPS is not required, no service runs and only the
     * confirmation is written.
     */
    private void startParticipation() {
        if (timeTrial && currentWindowState() != 0) {
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            Calendar cal = Calendar.getInstance();
            // The dialog shows the end as windowEnd plus 1 ms, so a slot ending at 09:09:59.999
            // reads as 09:10.
            cal.setTimeInMillis(windowEnd.getTime());
            cal.add(Calendar.MILLISECOND, 1);
            String message = getString(R.string.racer__msg_not_this_time, formatter.format(windowStart), formatter.format(cal.getTime()));
            new MaterialAlertDialogBuilder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.common_got_it, null)
                    .show();
            return;
        }

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the network check is skipped rather than blocking the
        // start.
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
                Snackbar.make(binding.coordinator, "Please connect to the Internet and try again", Snackbar.LENGTH_LONG).show();
                return;
            }
        }

        if (gpsRequired) {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);

            if (lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Snackbar.make(binding.coordinator, "Please enable GPS and try again", Snackbar.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, TraceService.class);
            // The service learns the event through this extra. For time trials it also gets the
            // virtual flag and, if loaded, the participant as a Racer keyed by its document id.
            intent.putExtra(Utils.prefixWithPackage("EVENT_KEY"), eventId);
            if (timeTrial) {
                intent.putExtra(Utils.prefixWithPackage("virtual"), true);

                // The participant may not have arrived yet; the service is then started without
                // it.
                DocumentSnapshot doc = viewModel.getParticipant().getValue();
                if (doc != null) {
                    KeyedEntity participant = doc.toObject(Racer.class);
                    participant.key(doc.getId());
                    intent.putExtra(Utils.prefixWithPackage("participant"), participant);
                }

                startTrackingService(intent);

                // A 15 s countdown with a 1 s tick. The message shows whole seconds left, 14 down
                // to 0 from integer division, and is cleared when it finishes. A countdown still
                // running from an earlier start is cancelled first.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                countDownTimer = new CountDownTimer(15000, 1000) {

                    @Override
                    public void onFinish() {
                        showMessage(null);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        showMessage(getString(R.string.racer__msg_countdown, millisUntilFinished / 1000));
                    }
                };

                countDownTimer.start();
            } else {
                startTrackingService(intent);
            }
        }

        // Nothing is written without a signed-in user.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            repository.setConfirmed(eventId, user.getUid(), true);
        }
    }

    /**
     * startForegroundService exists only from Android O (API 26); older versions fall back to
     * startService.
     */
    private void startTrackingService(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Sets the button and message from confirmed and started. The participant observer runs it
     * last, after updateStartedState and updateFinishedState, so its choices win where they
     * overlap. With confirmed and started both true it changes nothing and leaves
     * updateStartedState's stop button. A confirmed racer who has not started sees a spinner and
     * waiting text when GPS is required, or else a disabled clear icon.
     */
    private void updateButtons() {
        if (confirmed) {
            if (!started) {
                if (gpsRequired) {
                    binding.mainAction.setVisibility(View.INVISIBLE);
                    binding.progressBar.setVisibility(View.VISIBLE);
                    showMessage(getString(R.string.msg_wait_start));
                } else {
                    binding.mainAction.setImageResource(R.drawable.ic_clear_black_36dp);
                    binding.mainAction.setVisibility(View.VISIBLE);
                    binding.mainAction.setEnabled(false);
                    showMessage(null);
                    binding.progressBar.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // Started without confirmation: the button stays disabled, so it cannot stop the run.
            if (started) {
                binding.mainAction.setImageResource(R.drawable.ic_clear_black_36dp);
                binding.mainAction.setEnabled(false);
                showMessage(null);
            } else {
                binding.mainAction.setImageResource(R.drawable.ic_done_black_24dp);
                // For a time trial the message follows the window. Too early names the start, open
                // asks to confirm, and closed also disables the button through disableButton.
                if (timeTrial) {
                    int windowState = currentWindowState();
                    if (windowState == -1) {
                        showMessage(getString(R.string.racer__msg_too_early,
                                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(windowStart)));
                    } else if (windowState == 0) {
                        showMessage(getString(R.string.racer__msg_confirm));
                    } else if (windowState == 1) {
                        showMessage(getString(R.string.racer__msg_start_closed));
                        disableButton();
                    } else {
                        showMessage(null);
                    }
                } else {
                    showMessage(getString(R.string.msg_confirm_participation));
                }
            }
        }
    }

    /**
     * Finished overrides the stop button set by updateStartedState, since the observer runs this
     * right after it.
     */
    private void updateFinishedState() {
        if (finished) {
            binding.mainAction.setImageResource(R.drawable.ic_clear_black_36dp);
            binding.mainAction.setVisibility(View.VISIBLE);
            binding.mainAction.setEnabled(false);
            binding.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only time trials are locked this way; for other events the button is left as it is.
     */
    private void disableButton() {
        if (timeTrial) {
            binding.mainAction.setImageResource(R.drawable.ic_clear_black_36dp);
            binding.mainAction.setVisibility(View.VISIBLE);
            binding.mainAction.setEnabled(false);
        }
    }

    /**
     * A started race gets an enabled stop button, which onMainAction routes to stopParticipation.
     */
    private void updateStartedState() {
        if (started) {
            binding.mainAction.setImageResource(R.drawable.ic_stop_black_24dp);
            binding.mainAction.setVisibility(View.VISIBLE);
            binding.mainAction.setEnabled(true);
            binding.progressBar.setVisibility(View.VISIBLE);
            showMessage(null);
        }
    }

    /**
     * A null message clears the text and hides the whole box rather than showing it empty.
     */
    private void showMessage(String message) {
        if (message == null) {
            binding.message.setText(null);
            binding.messageBox.setVisibility(View.INVISIBLE);
        } else {
            binding.message.setText(message);
            binding.messageBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the confirmation for the signed-in user and stops TraceService; unlike
     * startParticipation it makes no network or GPS checks.
     */
    private void stopParticipation() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            repository.setConfirmed(eventId, user.getUid(), false);
        }

        stopService(new Intent(this, TraceService.class));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Until this runs, map is null, and both followLocation and the checkpoint observer do
        // nothing with it.
        this.map = googleMap;

        map.setIndoorEnabled(false);

        // The my-location layer is turned on only when both fine and coarse location are granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            map.setMyLocationEnabled(true);
        }
    }

    /**
     * Recenters the camera on each location fix while keeping bearing and tilt. The first fix sets
     * the zoom nine tenths of the way from the minimum to the maximum level: a range of 2 to 21
     * gives 2 + 19 / 10 * 9 = 19.1. Later fixes keep whatever zoom the user chose.
     */
    private void followLocation(Location location) {
        if (map == null) return;
        float minZoom = map.getMinZoomLevel();
        CameraPosition position = map.getCameraPosition();
        float newZoom = position.zoom;
        if (!cameraAdjusted) {
            float spread = map.getMaxZoomLevel() - minZoom;
            newZoom = minZoom + spread / 10 * 9;
            cameraAdjusted = true;
        }
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.bearing(position.bearing);
        builder.target(latLng);
        builder.tilt(position.tilt);
        builder.zoom(newZoom);
        CameraPosition cameraPosition = builder.build();

        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    // -1 before the start window, 1 after it, 0 while it is open
    private int currentWindowState() {
        // Both bounds count as open. The method relies on windowStart and windowEnd being set,
        // which bindEvent does whenever it sets timeTrial.
        Date today = new Date();
        if (today.compareTo(windowStart) < 0) {
            return -1;
        } else if (today.compareTo(windowEnd) > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Applies each event update; a null event closes the screen. Otherwise it stores the GPS rule.
     * For a virtual GPS time trial with both validity dates, it turns on time-trial mode and sets
     * the window from the start of validFrom's day to the end of validThru's day. The window is
     * narrowed to the racer's slot when the event is slotted and the participant is already
     * loaded. Unless the racer has started or finished, the message then reflects the window.
     */
    protected void bindEvent(Event event) {
        if (event == null) {
            finish();
        } else {
            gpsRequired = event.getEnableGpsHelper();

            if (firstLoad) {
                binding.progressBar.setVisibility(View.INVISIBLE);
                binding.mainAction.setVisibility(View.VISIBLE);
                firstLoad = false;
            }

            // All three conditions are needed; a time trial without the GPS helper or without
            // virtual mode is handled like any other event.
            if ("TIME_TRIAL".equals(event.getEventType()) && gpsRequired && event.getEnableVirtual()) {
                Timestamp validFromTS = event.getValidFrom();
                Timestamp validThruTS = event.getValidThru();

                if (validFromTS != null && validThruTS != null) {
                    timeTrial = true;
                    slotted = event.getEnableSlotted();
                    Date validFrom = validFromTS.toDate();
                    Calendar from = Calendar.getInstance();
                    from.setTime(validFrom);
                    slotDay = from;
                    // windowEnd is read back from to after endOfDay, whose return value is
                    // ignored, so it relies on that call changing to itself.
                    windowStart = CalendarUtils.startOfDay(from).getTime();
                    windowEnd = validThruTS.toDate();
                    Calendar to = Calendar.getInstance();
                    to.setTime(windowEnd);
                    CalendarUtils.endOfDay(to);
                    windowEnd = to.getTime();

                    // The participant may load before or after the event, so the slot is applied
                    // both here and in the participant observer, whichever sees both values last.
                    if (slotted) {
                        DocumentSnapshot doc = viewModel.getParticipant().getValue();
                        if (doc != null) {
                            Long slotNum = doc.getLong(Racer.FD_SLOT);
                            if (slotNum != null) {
                                applySlot(from, slotNum);
                            }
                        }
                    }

                    // This only sets the message; the button is left to updateButtons and
                    // disableButton.
                    if (!started && !finished) {
                        int windowState = currentWindowState();
                        if (windowState == -1) {
                            showMessage(getString(R.string.racer__msg_too_early,
                                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(windowStart)));
                        } else if (windowState == 1) {
                            showMessage(getString(R.string.racer__msg_start_closed));
                            disableButton();
                        } else {
                            showMessage(getString(R.string.racer__msg_confirm));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityRacerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // ViewModelProvider keeps the same view model across configuration changes, so loaded data
        // survives a rotation.
        viewModel = new ViewModelProvider(this).get(RacerViewModel.class);

        // The repository is bound to this event and is used for the setConfirmed writes.
        repository = new RaceRepository(eventId);

        // Following the device needs fine location; without it the map never moves on its own.
        // Updates come every 5 s, at most every 2 s, at high accuracy, and only after a move of 3
        // m or more.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationRequest request = new LocationRequest();
            request.setInterval(5000);
            request.setFastestInterval(2000);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setSmallestDisplacement(3);
            LocationLiveData locationLiveData = new LocationLiveData(this, request, true);

            locationLiveData.observe(this, this::followLocation);
        }

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapView);
        mapFragment.getMapAsync(this);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            viewModel.load(eventId, user.getUid());

            // A document without data resets the three flags but leaves the button and message
            // untouched.
            viewModel.getParticipant().observe(this, snapshot -> {
                if (snapshot != null) {
                    Map<String, Object> doc = Utils.checkMap(snapshot.getData());
                    if (doc == null) {
                        finished = false;
                        started = false;
                        confirmed = false;
                    } else {
                        // slotted is only true once bindEvent has run, so a slot seen in an
                        // earlier snapshot is picked up by bindEvent instead.
                        if (slotted && snapshot.contains(Racer.FD_SLOT)) {
                            Long slotNum = snapshot.getLong(Racer.FD_SLOT);
                            // A slot is applied only once the event has set the reference day,
                            // validFrom's day, as the event observer does.
                            if (slotNum != null && slotDay != null) {
                                applySlot(slotDay, slotNum);
                            }
                        }

                        // The order matters: started, then finished, then updateButtons, so each
                        // later step overrides the button state set by the earlier one.
                        started = doc.get("startTime") != null;
                        updateStartedState();
                        finished = doc.get("finishTime") != null;
                        updateFinishedState();
                        Object conf = doc.get("confirmed");
                        // Anything other than a Boolean true, including a missing field, counts as
                        // not confirmed.
                        confirmed = (conf instanceof Boolean) && ((Boolean) conf);
                        updateButtons();
                    }
                }
            });

            // Each emission clears the map and redraws every marker, so removed checkpoints
            // disappear. If the map is not ready yet the list is dropped, and nothing is drawn
            // until the next emission.
            viewModel.getCheckpoints().observe(this, checkpoints -> {
                if (map != null) {
                    map.clear();
                }
                if (checkpoints != null && checkpoints.size() > 0 && map != null) {
                    Iterator<RaceEvent> iter = checkpoints.iterator();
                    while (iter.hasNext()) {
                        RaceEvent checkpoint = iter.next();
                        if (checkpoint == null) continue;

                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(checkpoint.getLocation().getLatitude(), checkpoint.getLocation().getLongitude()));

                        // Checkpoints get a green icon with their sequence number and the finish
                        // gets a red one; any other type keeps the default marker with no title.
                        if ("checkpoint".equals(checkpoint.getType())) {
                            IconGenerator markerFactory = new IconGenerator(this);
                            markerFactory.setTextAppearance(R.style.MarkerTextGreen);
                            markerFactory.setColor(Color.GREEN);
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerFactory.makeIcon(checkpoint.getSequenceNum().toString())));
                            markerOptions.title(getString(R.string.event_details_map__checkpoint));
                        } else if ("finish".equals(checkpoint.getType())) {
                            IconGenerator markerFactory = new IconGenerator(this);
                            markerFactory.setTextAppearance(R.style.MarkerTextRed);
                            markerFactory.setColor(Color.RED);
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerFactory.makeIcon(getString(R.string.event_details_map__finish))));
                        }

                        Marker marker = map.addMarker(markerOptions);
                        // The RaceEvent itself is kept as the marker tag.
                        marker.setTag(checkpoint);
                    }

                }
            });
        }

        // When getEvent returns null no event is bound, and the screen keeps its initial layout.
        LiveData<Event> data = viewModel.getEvent();
        if (data != null) {
            data.observe(this, this::bindEvent);
        }
    }

    @Override
    protected void onDestroy() {
        // The countdown must not outlive the screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Bound to the main button; started, which mirrors the participant's startTime, picks between
     * stop and start.
     */
    public void onMainAction(View view) {
        if (started) {
            stopParticipation();
        } else {
            startParticipation();
        }
    }
}
