/*
 * Shows one race event held in a view model shared with the host activity and, for a signed-in
 * team member, lets it be edited and written back to the event's Firestore document. onCreate
 * settles read-only versus edit mode, and onCreateView builds the matching layout. Each event
 * value then flows through onEventChanged into populateFields and the map. In edit mode the widget
 * listeners change the cached Event and the startAt, validFrom and validThru calendars, and
 * saveEvent copies them to Firestore on type and visibility changes and on every pause. Edit mode
 * also shows live checkpoint markers on the map, runs a billing client between onStart and onStop
 * to sell a yearly subscription to the event's creator, and shows whether the user's payment
 * account is connected.
 */
package org.quavedex.touch2race.event.details;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import app.racetime.R;
import app.timeslot.EventDetailsBinding;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.Timestamp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.quavedex.touch2race.ActivityHostFragment;
import org.quavedex.touch2race.CustomApplication;
import org.quavedex.touch2race.dialog.CheckpointDialog;
import org.quavedex.touch2race.dialog.DatePickerDialogFragment;
import org.quavedex.touch2race.dialog.TimeOfDayDialog;
import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.model.GeoRegion;
import org.quavedex.touch2race.model.RaceEvent;

import org.quavedex.touch2race.model.types.EventTypes;
import org.quavedex.touch2race.model.types.RoleTypes;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.core.CalendarUtils;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.RaceService;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.payment.RegistrationFeeSettings;
import org.quavedex.touch2race.payment.stripe.StripeAccountLiveData;
import org.quavedex.touch2race.payment.stripe.StripeClient;
import org.quavedex.touch2race.repository.UserAccount;

/**
 * The billing client built in onStart registers this fragment as its purchase listener, so the
 * outcome of the flow started by the pay button arrives in onPurchasesUpdated.
 */
public class EventDetailsFragment extends ActivityHostFragment implements PurchasesUpdatedListener,
        TimeOfDayDialog.TimeOfDayListener {
    /**
     * Data binding of the edit layout. It stays null in read-only mode, and updateSubscriptionUi
     * does nothing while it is null.
     */
    private EventDetailsBinding binding;


    /**
     * Scoped to the host activity through ViewModelProvider(host), so the event value is the
     * activity's, not this fragment's.
     */
    EventViewModel viewModel;

    MapView mapView;

    Button setLocationButton;

    /**
     * Set only in onMapReady. showLocation and showCheckpoints dereference it, so they must run
     * after the map is ready.
     */
    GoogleMap googleMap;

    /** Marker of the event location. */
    private Marker locationMarker;

    /** A recently acquired location. */
    Location lastLocation;

    /**
     * Frame around the map. showLocation makes it visible; clearLocation makes it INVISIBLE, so it
     * keeps its place in the layout.
     */
    private FrameLayout mapFrame;
    /**
     * Location indicator during location acquisition.
     */
    View locationProgress;

    private TextView eventTitle;

    /**
     * Only the edit layout has a separate date view; read-only mode shows date and time together
     * in startTimeView.
     */
    private TextView startDateView;
    private TextView startTimeView;

    /**
     * Created only in edit mode with an activity host; while it is null, updateVirtualSection
     * returns early.
     */
    private Spinner eventTypeSpinner;

    private SwitchMaterial publicSwitch;

    private ExpandableTextView descriptionView;

    /**
     * Start date and time on screen. It is written by populateFields from the stored event, by
     * both pickers and by onViewStateRestored, and read by saveEvent. populateFields replaces it
     * on each call, so a picked value not yet saved is overwritten when a new event value arrives.
     */
    private Calendar startAt;

    private SwitchMaterial gpsSwitch;

    private TextView deepLinkView;
    private LinearLayout deepLinkSection;

    /**
     * Created empty and filled from outside; each change to its data re-runs populateFields
     * through the observer registered below.
     */
    private ArrayAdapter<GeoRegion> countryAdapter;

    private LinearLayout virtualSection;
    private SwitchMaterial virtualSwitch;
    private SwitchMaterial slottedSwitch;

    private TextView validFromView;
    private TextView validThruView;
    /**
     * Bounds of the window of a virtual event; null means no date has been chosen.
     */
    private Calendar validFrom;
    private Calendar validThru;

    /**
     * Starts true and turns false in onCreate only for a signed-in team member. It must be settled
     * before onCreateView, because it picks the layout and so decides which widgets exist.
     */
    private boolean readOnly = true;

    /**
     * Filled in onCreate from EventTypes.toList, or left empty without a host; it backs the type
     * spinner's adapter.
     */
    private List<EventTypes.EventType> eventTypes;

    private ArrayAdapter<EventTypes.EventType> eventTypeAdapter;

    /**
     * Exists only between onStart and onStop in edit mode. onStop sets it back to null after
     * ending a ready connection.
     */
    private BillingClient billingClient;
    
    /**
     * Yearly subscription product found by the query in onStart. The pay button hands it to the
     * billing flow, so it stays null until that query succeeds.
     */
    private SkuDetails subscriptionDetails;

    /**
     * Its boolean value switches the billing section between the connected and not-connected
     * controls.
     */
    private StripeAccountLiveData connectStatus;

    public static EventDetailsFragment newInstance() {
        return new EventDetailsFragment();
    }

    /**
     * Selects the spinner item whose id matches, stopping at the first match. A null or empty id
     * falls back to MASS_START, and an id that matches no item leaves the selection unchanged. A
     * new selection runs the spinner's listener, which saves only when the type differs from the
     * event's.
     */
    private void selectEventType(String eventTypeId) {
        String safeEventTypeId = eventTypeId;
        if (TextUtils.isEmpty(eventTypeId)) {
            safeEventTypeId = "MASS_START";
        }
        EventTypes.EventType eventType;
        for (int i = 0; i < eventTypeSpinner.getCount(); ++i) {
            eventType = (EventTypes.EventType) eventTypeSpinner.getItemAtPosition(i);
            if (safeEventTypeId.equals(eventType.getEventTypeId())) {
                eventTypeSpinner.setSelection(i);
                break;
            }
        }
    }
    /**
     * Populates the event detail UI elements with data.
     */
    @SuppressLint("StringFormatInvalid")
    private void populateFields() {
        // Returns until both the event and the host exist. It runs for every event value and every
        // change to the country list, so each step must leave the same screen when repeated.
        Event event = viewModel.event.getValue();
        if (event == null || host == null) {
            return;
        }
        eventTitle.setText(event.getTitle());
        Timestamp ts = event.getStartAt();
        if (ts != null) {
            Date date = ts.toDate();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            startAt = cal;
            // Read-only mode joins date and time in one view through a format string; edit mode
            // splits them between the two tappable views.
            DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(host);
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(host);
            Date start = startAt.getTime();
            if (readOnly) {
                startTimeView.setText(getString(R.string.common_date_24h_format,
                        dateFormat.format(start), timeFormat.format(start)));
            } else {
                startDateView.setText(dateFormat.format(startAt.getTime()));
                startTimeView.setText(timeFormat.format(startAt.getTime()));
            }
        }
        String eventTypeId = event.getEventType();
        // Type selection is skipped while the spinner is still empty, so the event's type is
        // applied on a later call.
        if (eventTypeId != null && !readOnly) {
            if (eventTypeSpinner.getCount() > 0) {
                selectEventType(eventTypeId);
            }
        }
        String countryCode = event.getCountryCode();
        // Without a stored country, the device's country is preselected. When that moves the
        // selection, the spinner listener writes it into the event, so the next save stores it.
        if (countryCode == null) {
            countryCode = Utils.getCountryCode(CustomApplication.getAppContext());
        }
        if (countryCode != null && countryAdapter != null) {
            int count = countryAdapter.getCount();
            for (int i = 0; i < count; ++i) {
                if (countryCode.equals(countryAdapter.getItem(i).getGeoCode())) {
                    binding.countrySpinner.setSelection(i);
                }
            }
        }
        if (readOnly && descriptionView != null) {
            descriptionView.setText(event.getDescription());
        }
        Boolean isPublic = event.getIsPublic();
        if (publicSwitch != null) {
            // Setting the switch runs its change listener, which may save the screen and request
            // an invite link by itself.
            if (Boolean.TRUE.equals(isPublic)) {
                if (!publicSwitch.isChecked()) {
                    publicSwitch.setChecked(true);
                }
            } else {
                if (publicSwitch.isChecked()) {
                    publicSwitch.setChecked(false);
                }
            }
        }

        Boolean useGpsHelper = event.getEnableGpsHelper();
        // A null stored value leaves the switch as it is.
        if (useGpsHelper != null && gpsSwitch != null) {
            gpsSwitch.setChecked(useGpsHelper == null ? false : useGpsHelper);
        }

        if (deepLinkSection != null) {
            // A public event with no stored link gets one. The short link is written to the
            // event's deepUrl field, but the link view is not filled here; the section is shown by
            // a later call that finds deepUrl set.
            if (Boolean.TRUE.equals(isPublic)) {
                if (event.getDeepUrl() == null) {
                    String eventId = viewModel.event.getValue().key();
                    String title = event.getTitle();
                    Task<ShortDynamicLink> task = RaceService.createInviteLink(eventId, title);
                    // Passing host ties the completion listener to the activity, so it is removed
                    // when the activity stops.
                    task.addOnCompleteListener(host, linkTask -> {
                        if (linkTask.isSuccessful()) {
                            ShortDynamicLink result = linkTask.getResult();
                            if (result != null) {
                                Uri link = result.getShortLink();
                                if (link != null) {
                                    FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
                                            .document(eventId)
                                            .update("deepUrl", link.toString());
                                }
                            }
                        }
                    });
                    task.addOnFailureListener(CrashReporter::reportError);
                } else {
                    deepLinkView.setText(event.getDeepUrl());
                    deepLinkSection.setVisibility(View.VISIBLE);
                }
            } else {
                deepLinkSection.setVisibility(View.GONE);
            }
        }
        // These run last because they read the spinner, the switches and the event that the steps
        // above have just set.
        updateVirtualSection();
        updateSubscriptionUi();
    }

    /**
     *
     * @param geoPoint A point on a map.
     */
    final void showLocation(GeoPoint geoPoint) {
        // Stores the point in the cached event, so the next saveEvent writes it. Needs an event
        // and a ready googleMap; requireNonNull throws when there is no event.
        Event event = viewModel.event.getValue();
        Objects.requireNonNull(event).setLocation(geoPoint);
        LatLng latLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
        // Only one location marker exists at a time; the old one is removed before the new one is
        // added at zoom level 13.
        if (locationMarker != null) {
            locationMarker.remove();
        }
        locationMarker = googleMap.addMarker(new MarkerOptions().position(latLng));

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
        ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
        // Height follows a 1.6 aspect ratio of the screen width less 32dp. For widthPixels 1080
        // and density 2.75: (1080 − 88) / 1.6 = 620 pixels.
        layoutParams.height = Math.round((screenWidth - 32 * screenDensity) / 1.6f);
        mapView.setLayoutParams(layoutParams);
        if (setLocationButton != null) {
            setLocationButton.setVisibility(View.INVISIBLE);
        }
        mapFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the widgets into the cached event and sends the listed fields as one update to the
     * event's document; fields not in the map are left untouched. An empty title stops it before
     * any write, with a snackbar when the view exists. Country, virtual and slotted values are
     * taken from the event, where their listeners put them, not read from the widgets.
     */
    private void saveEvent() {
        Event event = viewModel.event.getValue();
        if (event == null) {
            return;
        }
        String title = eventTitle.getText().toString();
        if (TextUtils.isEmpty(title)) {
            if (getView() != null) {
                Snackbar.make(getView(),
                        R.string.msg_event_title_required,
                        Snackbar.LENGTH_SHORT)
                        .show();
            }
            return;
        }
        event.setTitle(title);
        // Needs a selected type; the spinner exists in edit mode, the only mode that calls this.
        String eventTypeId = ((EventTypes.EventType) eventTypeSpinner.getSelectedItem()).getEventTypeId();
        event.setEventType(eventTypeId);
        if (startAt != null) {
            event.setStartAt(new Timestamp(startAt.getTime()));
        }
        event.setIsPublic(publicSwitch.isChecked());
        event.setEnableGpsHelper(gpsSwitch.isChecked());
        DocumentReference docRef = FirebaseFirestore.getInstance()
                .collection(EventCollectionName.collectionName())
                .document(event.key());
        Map<String, Object> changes = new HashMap<>();
        changes.put("title", event.getTitle());
        changes.put("eventType", event.getEventType());
        changes.put("startAt", event.getStartAt());
        changes.put("isPublic", event.getIsPublic());
        changes.put("location", event.getLocation());
        changes.put("enableGpsHelper", event.getEnableGpsHelper());
        changes.put("countryCode", event.getCountryCode());
        changes.put("enableVirtual", event.getEnableVirtual());
        changes.put("enableSlotted", event.getEnableSlotted());
        // An end date without a start is dropped. With validFrom unset, both window fields are
        // written as null, even if an end date was picked.
        if (validFrom == null) validThru = null;
        event.setValidFrom(validFrom != null ? new Timestamp(validFrom.getTime()) : null);
        event.setValidThru(validThru != null ? new Timestamp(validThru.getTime()) : null);
        changes.put("validFrom", event.getValidFrom());
        changes.put("validThru", event.getValidThru());
        // A failed write is only reported; the cached event keeps the new values either way.
        docRef.update(changes).addOnFailureListener(CrashReporter::reportError);
    }

    /**
     * Undoes showLocation. It removes the marker, shows the set-location button again, collapses
     * the map to height 0 and clears the event's location, so the next save writes null.
     * lastDistance returns to -1 together with lastLocation.
     */
    private void clearLocation() {
        if (locationMarker != null) {
            locationMarker.remove();
            locationMarker = null;
        }
        if (setLocationButton != null) {
            setLocationButton.setVisibility(View.VISIBLE);
        }
        mapFrame.setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
        layoutParams.height = 0;
        mapView.setLayoutParams(layoutParams);
        lastLocation = null;
        lastDistance = -1f;
        Objects.requireNonNull(viewModel.event.getValue()).setLocation(null);
    }
    /**
     * Builds the edit layout through data binding and wires each control. Most listeners only
     * change the cached event. Firestore writes come from saveEvent, which the type spinner, the
     * public switch and onPause call, and from the public switch's link step.
     */
    private View createEditView(LayoutInflater inflater,
                         @Nullable ViewGroup container,
                         @Nullable Bundle savedInstanceState) {
        binding = EventDetailsBinding.inflate(inflater, container, false);
        // Bound LiveData values in the layout refresh only when a lifecycle owner is set.
        binding.setLifecycleOwner(this);
        binding.setViewModel(viewModel);
        View view = binding.getRoot();
        EventDetailsActivity activity = (EventDetailsActivity) host;
        mapFrame = view.findViewById(R.id.mapFrame);
        mapView = view.findViewById(R.id.event_location_map);
        // MapView needs onCreate forwarded before use; the fragment's lifecycle methods forward
        // the later calls.
        mapView.onCreate(savedInstanceState);
        // The type spinner and, further down, the location button are wired only when an activity
        // host exists.
        if (activity != null) {
            eventTypeAdapter = new ArrayAdapter<>(host,
                    android.R.layout.simple_spinner_item, eventTypes);
            eventTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            eventTypeSpinner = view.findViewById(R.id.eventTypeCtrl);
            eventTypeSpinner.setAdapter(eventTypeAdapter);
            eventTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    Event event = viewModel.event.getValue();
                    if (event != null) {
                        EventTypes.EventType eventType = eventTypeAdapter.getItem(i);
                        // Only a changed type is saved: the first selection just shows the event's type.
                        if (eventType != null && !eventType.getEventTypeId().equals(event.getEventType())) {
                            event.setEventType(eventType.getEventTypeId());
                            saveEvent();
                            updateVirtualSection();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
        eventTitle = view.findViewById(R.id.eventTitleCtrl);
        if (!readOnly) {
            startDateView = view.findViewById(R.id.startDate);
            // The picker opens on the current start, or on today when none is set, and reports to
            // startDateListener.
            startDateView.setOnClickListener(view1 -> {
                Calendar calendar = startAt == null ? Calendar.getInstance() : startAt;
                DatePickerDialogFragment datePickerDialogFragment =
                        DatePickerDialogFragment.newInstance(calendar, startDateListener);

                datePickerDialogFragment.show(host.getSupportFragmentManager(), "datePicker");
            });
        }
        startTimeView = view.findViewById(R.id.startTime);
        if (!readOnly) {
            startTimeView.setOnClickListener(view1 -> {
                int hour;
                int minute;
                if (startAt != null) {
                    hour = startAt.get(Calendar.HOUR_OF_DAY);
                    minute = startAt.get(Calendar.MINUTE);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    minute = calendar.get(Calendar.MINUTE);
                }
                TimeOfDayDialog timeOfDayDialog =
                        TimeOfDayDialog.newInstance(hour, minute, startTimeListener);

                // The child fragment manager ties the dialog to this fragment rather than to the
                // activity.
                timeOfDayDialog.show(getChildFragmentManager(), TimeOfDayDialog.class.getSimpleName());
            });
        }
        publicSwitch = view.findViewById(R.id.isPublicCtl);
        // Turning the switch on with no stored link saves the screen, asks RaceService for an
        // invite link and writes deepUrl and isPublic together. With a link already stored, it
        // only shows the section. Turning it off only hides the section; the next saveEvent writes
        // isPublic false.
        publicSwitch.setOnCheckedChangeListener((compoundButton, isPublic) -> {
            if (isPublic) {
                Event event = viewModel.event.getValue();
                if (event != null && event.getDeepUrl() == null) {
                    // As the type spinner does, the screen is saved before the switch's own write;
                    // at load the switch only shows the stored value, and nothing is saved.
                    if (!Boolean.TRUE.equals(event.getIsPublic())) saveEvent();
                    String eventId = viewModel.event.getValue().key();
                    String title = event.getTitle();
                    Task<ShortDynamicLink> task = RaceService.createInviteLink(eventId, title);
                    task.addOnCompleteListener(host, linkTask -> {
                        if (linkTask.isSuccessful()) {
                            ShortDynamicLink result = linkTask.getResult();
                            if (result != null) {
                                Uri link = result.getShortLink();
                                if (link != null) {
                                    String linkUrl = link.toString();
                                    DocumentReference docRef = FirebaseFirestore.getInstance()
                                            .collection(EventCollectionName.collectionName())
                                            .document(eventId);
                                    Map<String, Object> changes = new HashMap<>();
                                    changes.put("deepUrl", linkUrl);
                                    changes.put("isPublic", true);
                                    // The link view and the cached event are updated at once,
                                    // without waiting for this write.
                                    docRef.update(changes);
                                    deepLinkView.setText(linkUrl);
                                    event.setDeepUrl(linkUrl);
                                    deepLinkSection.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                    task.addOnFailureListener(CrashReporter::reportError);
                } else {
                    deepLinkSection.setVisibility(View.VISIBLE);
                }

            } else {
                deepLinkSection.setVisibility(View.GONE);
            }
        });
        gpsSwitch = view.findViewById(R.id.useGps);
        // The GPS helper decides whether the virtual section can show; its value reaches Firestore
        // only through saveEvent.
        gpsSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            updateVirtualSection();
        });

        locationProgress = view.findViewById(R.id.locationProgressIndicator);

        countryAdapter = new ArrayAdapter<>(host,
                android.R.layout.simple_spinner_item, new ArrayList<>());
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The countries arrive through the binding after the event: the event's country is selected then.
        countryAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                populateFields();
            }
        });
        binding.countrySpinner.setAdapter(countryAdapter);
        // A selection only updates the cached event's country; saveEvent writes it later.
        binding.countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Event event = viewModel.event.getValue();
                if (event != null) {
                    GeoRegion region = countryAdapter.getItem(i);
                    if (region != null) {
                        event.setCountryCode(region.getGeoCode());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        setLocationButton = view.findViewById(R.id.setLocationButton);
        if (activity != null) {
            // Asks the activity for fine location; LocationPermissionCallback receives this
            // fragment and the activity to act on the result.
            setLocationButton.setOnClickListener(view1 -> activity.requestPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    new LocationPermissionCallback(this, activity)));
        }
        ImageButton removeButton = view.findViewById(R.id.remove_event_location_button);
        // Removal stays local until the next save writes the null location.
        removeButton.setOnClickListener(view1 -> {
            clearLocation();
        });
        deepLinkView = view.findViewById(R.id.deepLink);
        deepLinkSection = view.findViewById(R.id.deepLinkSection);
        // Copies the stored link to the clipboard and offers a Share action, which opens the
        // system chooser with the link as plain text. With no stored link, nothing happens.
        deepLinkSection.setOnClickListener(view1 -> {
            String linkUrl = Objects.requireNonNull(viewModel.event.getValue())
                    .getDeepUrl();
            if (linkUrl != null) {
                ClipboardManager clipboard =
                        (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(
                            getString(R.string.event_details_details__link), linkUrl);
                    clipboard.setPrimaryClip(clip);
                    Snackbar snackbar = Snackbar.make(view, R.string.msg_url_in_clipboard,
                            Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.common_share, view2 -> {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, linkUrl);
                        Intent shareIntent = Intent.createChooser(sendIntent,
                                getString(R.string.event_details_details__share_link));

                        startActivity(shareIntent);
                    });
                    snackbar.show();
                }

            }
        });
        virtualSection = view.findViewById(R.id.virtualSection);
        virtualSwitch = view.findViewById(R.id.isVirtual);
        // Virtual mode gates the slotted switch and the window dates; updateVirtualSection
        // re-reads the flag from the event to enable or disable them.
        virtualSwitch.setOnCheckedChangeListener((compoundButton, on) -> {
            Event event = viewModel.event.getValue();
            if (event != null) event.setEnableVirtual(on);
            updateVirtualSection();
        });
        slottedSwitch = view.findViewById(R.id.isSlotted);
        slottedSwitch.setOnCheckedChangeListener((compoundButton, on) -> {
            Event event = viewModel.event.getValue();
            // Only the cached event changes; saveEvent writes enableSlotted.
            if (event != null) event.setEnableSlotted(on);
        });
        validFromView = view.findViewById(R.id.validFromDate);
        validFromView.setOnClickListener(view1 -> {
            // The picker starts on the chosen window start, or on today, and validFromListener
            // receives the result.
            Calendar calendar = validFrom;
            if (calendar == null) calendar = Calendar.getInstance();
            DatePickerDialogFragment.newInstance(calendar,
                    validFromListener)
                    .show(host.getSupportFragmentManager(), "validFromPicker");

        });
        validThruView = view.findViewById(R.id.validThruDate);
        validThruView.setOnClickListener(view1 -> {
            Calendar calendar = validThru;
            if (calendar == null) calendar = Calendar.getInstance();
            DatePickerDialogFragment.newInstance(calendar,
                            validThruListener)
                    .show(host.getSupportFragmentManager(), "validThruPicker");
        });

        binding.serviceFeePayButton.setOnClickListener(view1 -> {
            // Launching needs the ready client from onStart and subscriptionDetails from its
            // query, and the result arrives in onPurchasesUpdated. A response code other than 0,
            // the library's OK code, is reported with a snackbar, as is a client that is not
            // ready.
            if (billingClient.isReady()) {
                BillingFlowParams.Builder purchaseBuilder = BillingFlowParams.newBuilder();
                purchaseBuilder.setSkuDetails(subscriptionDetails);
                BillingFlowParams purchase = purchaseBuilder.build();
                BillingResult response = billingClient.launchBillingFlow(requireActivity(), purchase);
                if (response.getResponseCode() != 0) {
                    CrashReporter.reportError(new IllegalStateException());
                    Snackbar.make(requireView(), R.string.msg_unexpected_error,
                            Snackbar.LENGTH_SHORT).show();
                }
            } else {
                CrashReporter.reportError(new IllegalStateException());
                Snackbar.make(requireView(), R.string.msg_unexpected_error,
                        Snackbar.LENGTH_SHORT).show();
            }
        });
        // Payment-account controls are wired only for a signed-in user. Observing with the view
        // lifecycle owner stops the observer with the view.
        FirebaseUser managerCredentials = FirebaseAuth.getInstance().getCurrentUser();
        if (managerCredentials != null) {
            connectStatus = new StripeAccountLiveData(managerCredentials.getUid());
            connectStatus.observe(getViewLifecycleOwner(), connected -> {
               if (connected) {
                   binding.billingConnectedButton.setVisibility(View.VISIBLE);
                   binding.billingConnectedDesc.setVisibility(View.VISIBLE);
                   binding.billingNotConnectedButton.setVisibility(View.GONE);
                   binding.billingNotConnectedDesc.setVisibility(View.GONE);
                   // When connected, the settings screen receives the event key and country under
                   // package-prefixed extra names.
                   binding.billingConnectedButton.setOnClickListener(view1 -> {
                       Intent intent = new Intent(getContext(), RegistrationFeeSettings.class);
                       Event event = viewModel.event.getValue();
                       if (event != null) {
                           intent.putExtra(Utils.prefixWithPackage("EVENT_KEY"), event.key());
                           intent.putExtra(Utils.prefixWithPackage("COUNTRY_CODE"), event.getCountryCode());
                       }
                       startActivity(intent);
                   });
               } else {
                   binding.billingConnectedButton.setVisibility(View.GONE);
                   binding.billingConnectedDesc.setVisibility(View.GONE);
                   binding.billingNotConnectedButton.setVisibility(View.VISIBLE);
                   binding.billingNotConnectedDesc.setVisibility(View.VISIBLE);
                   // When not connected, a URL built from string resources and the user's id is
                   // opened through ACTION_VIEW.
                   binding.billingNotConnectedButton.setOnClickListener(view2 -> {
                       FirebaseUser credentials = FirebaseAuth.getInstance().getCurrentUser();
                       if (credentials != null) {
                           String id = credentials.getUid();
                           String connectUrl = getString(R.string.stripe_connect_endpoint,
                                   getString(R.string.stripe_connect_live_client_id),
                                   id);
                           Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(connectUrl));
                           startActivity(intent);
                       }
                   });
               }
            });
        }
        return view;
    }
    /**
     * Starts at -1 and returns to -1 whenever the location is cleared.
     */
    float lastDistance = -1f;
    /**
     * Display density and width in pixels, read in onCreate and used by showLocation to size the
     * map.
     */
    private float screenDensity = 0f;
    private int screenWidth = 0;

    /**
     * Runs through getMapAsync from onEventChanged whenever the event has a location.
     */
    final OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(@NonNull GoogleMap googleMap) {
            EventDetailsFragment.this.googleMap = googleMap;
            Event event = viewModel.event.getValue();
            if (event == null) {
                return;
            }
            GeoPoint loc = event.getLocation();
            if (loc != null) {
                showLocation(loc);
            }
            // checkpointMarkers stays non-null after the first call, so checkpoints are set up
            // once per fragment, and only in edit mode.
            if (!readOnly && checkpointMarkers == null) {
                showCheckpoints(event.key());
            }
        }
    };

    /** Markers of the route's checkpoints, kept up to date once the edit map is ready. */
    private List<Marker> checkpointMarkers;

    /** A long press on the map adds a checkpoint there; a tap on a checkpoint edits it. */
    private void showCheckpoints(String eventKey) {
        // The list is created first because the snapshot listener below clears and refills it.
        checkpointMarkers = new ArrayList<>();
        googleMap.setOnMapLongClickListener(latLng -> CheckpointDialog.newInstanceAtLocation(eventKey,
                latLng.latitude, latLng.longitude).show(getParentFragmentManager(), "checkpoint"));
        googleMap.setOnMarkerClickListener(marker -> {
            // Markers without a RaceEvent tag, such as the location marker, return false and keep
            // the map's default click handling; returning true consumes the click.
            if (!(marker.getTag() instanceof RaceEvent)) return false;
            CheckpointDialog.newInstanceForCheckpoint(eventKey, (RaceEvent) marker.getTag())
                    .show(getParentFragmentManager(), "checkpoint");
            return true;
        });
        // Listens to the checkpoints collection of the event's _default route, tied to the
        // activity. Each snapshot removes every marker and rebuilds the set from scratch. A null
        // snapshot, as on an error, leaves the markers as they are.
        FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName()).document(eventKey)
                .collection("routes").document("_default").collection("checkpoints")
                .addSnapshotListener(requireActivity(), (snapshot, e) -> {
                    if (snapshot == null) return;
                    for (Marker marker : checkpointMarkers) marker.remove();
                    checkpointMarkers.clear();
                    for (DocumentSnapshot document : snapshot.getDocuments()) {
                        RaceEvent checkpoint = document.toObject(RaceEvent.class);
                        // The document id is kept on the checkpoint so a tap can open that
                        // checkpoint in the dialog.
                        checkpoint.key(document.getId());
                        Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(
                                checkpoint.getLocation().getLatitude(), checkpoint.getLocation().getLongitude())));
                        marker.setTag(checkpoint);
                        checkpointMarkers.add(marker);
                    }
                });
    }

    /**
     * The read-only layout has no binding and fewer views: startDateView, the switches, the
     * spinners and the link section stay null. The null checks in populateFields,
     * updateVirtualSection and updateSubscriptionUi depend on that.
     */
    private View createReadOnlyView(LayoutInflater inflater,
                         @Nullable ViewGroup container,
                         @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_details_ro, container,  false);
        mapFrame = view.findViewById(R.id.mapFrame);
        eventTitle = view.findViewById(R.id.eventTitleCtrl);
        startTimeView = view.findViewById(R.id.startTime);
        descriptionView = view.findViewById(R.id.eventDescCtl);
        mapView = view.findViewById(R.id.event_location_map);
        mapView.onCreate(savedInstanceState);
        return view;
    }

    /**
     * Replaces only the year, month and day of startAt, keeping its time. With a start already
     * set, a day earlier than that start's day is refused with a snackbar. If the start falls on
     * day D, picking D − 1 is refused, while D or any later day is accepted whatever the time. An
     * IllegalArgumentException clears the date view.
     */
    private final DatePickerDialogFragment.DateSelectedListener startDateListener
            = date -> {
        if (date != null) {
            try {
                if (startAt != null) {
                    Calendar day = Calendar.getInstance();
                    day.set(Calendar.YEAR, startAt.get(Calendar.YEAR));
                    day.set(Calendar.MONTH, startAt.get(Calendar.MONTH));
                    day.set(Calendar.DAY_OF_MONTH, startAt.get(Calendar.DAY_OF_MONTH));
                    day = CalendarUtils.startOfDay(day);
                    Calendar testDate = Calendar.getInstance();
                    testDate.set(Calendar.YEAR, date.get(Calendar.YEAR));
                    testDate.set(Calendar.MONTH, date.get(Calendar.MONTH));
                    testDate.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
                    CalendarUtils.endOfDay(testDate);
                    if (testDate.compareTo(day) < 0) {
                        Snackbar.make(requireView(), R.string.event_details_details__date_ahead_only,
                                Snackbar.LENGTH_LONG).show();
                        return;
                    }
                }
                if (startAt == null) {
                    startAt = Calendar.getInstance();
                }

                startAt.set(Calendar.YEAR, date.get(Calendar.YEAR));
                startAt.set(Calendar.MONTH, date.get(Calendar.MONTH));
                startAt.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
                DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(host);
                startDateView.setText(dateFormat.format(startAt.getTime()));
            } catch (IllegalArgumentException e) {
                startDateView.setText(null);
            }
        }
    };

    private final TimeOfDayDialog.TimeOfDayListener startTimeListener
            = (hour, minute) -> {
        try {
            if (startAt == null) {
                startAt = Calendar.getInstance();
            }
            startAt.set(Calendar.HOUR_OF_DAY, hour);
            startAt.set(Calendar.MINUTE, minute);
            DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(host);
            startTimeView.setText(dateFormat.format(startAt.getTime()));
        } catch (IllegalArgumentException e) {
            startTimeView.setText(null);
        }
    };

    /** A time picker recreated with this fragment hands its time over here. */
    @Override
    public void onTimeChosen(int hour, int minute) {
        startTimeListener.onTimeChosen(hour, minute);
    }

    /**
     * Sets the year, month and day of validFrom, creating it on first use. A null date or an
     * IllegalArgumentException puts back the select-date prompt, while the Calendar keeps its
     * value.
     */
    private final DatePickerDialogFragment.DateSelectedListener validFromListener
            = date -> {
                if (date != null) {
                    try {
                        if (validFrom == null) {
                            validFrom = Calendar.getInstance();
                        }
                        validFrom.set(Calendar.YEAR, date.get(Calendar.YEAR));
                        validFrom.set(Calendar.MONTH, date.get(Calendar.MONTH));
                        validFrom.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
                        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(host);
                        validFromView.setText(dateFormat.format(validFrom.getTime()));
                    } catch (IllegalArgumentException e) {
                        validFromView.setText(R.string.event_details_details__select_date);
                    }
                } else {
                    validFromView.setText(R.string.event_details_details__select_date);
                }
    };

    /**
     * Same steps as validFromListener, applied to the end of the window.
     */
    private final DatePickerDialogFragment.DateSelectedListener validThruListener
            = date -> {
        if (date != null) {
            try {
                if (validThru == null) {
                    validThru = Calendar.getInstance();
                }
                validThru.set(Calendar.YEAR, date.get(Calendar.YEAR));
                validThru.set(Calendar.MONTH, date.get(Calendar.MONTH));
                validThru.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
                DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(host);
                validThruView.setText(dateFormat.format(validThru.getTime()));
            } catch (IllegalArgumentException e) {
                validThruView.setText(R.string.event_details_details__select_date);
            }
        } else {
            validThruView.setText(R.string.event_details_details__select_date);
        }
    };

    /**
     * Displays options depending on what kind of events are enabled, such as virtual or slotted.
     */
    private void updateVirtualSection() {
        // Returns at once in read-only mode, where the spinner is never created. The section shows
        // only for a TIME_TRIAL type with the GPS helper on; otherwise it is hidden and the
        // event's virtual values are left as they are.
        if (eventTypeSpinner == null) return;
        EventTypes.EventType eventType = (EventTypes.EventType) eventTypeSpinner.getSelectedItem();
        if ("TIME_TRIAL".equals(eventType.getEventTypeId())
                && gpsSwitch.isChecked()) {
            virtualSection.setVisibility(View.VISIBLE);
            Event event = viewModel.event.getValue();
            if (event != null) {
                // Slotted and the window dates are enabled only while virtual mode is on.
                // validFrom and validThru are reloaded from the event here, so unsaved picks give
                // way to stored dates. A stored null keeps the old Calendar but shows the prompt.
                boolean enableVirtual = event.getEnableVirtual();
                // setChecked runs the switch listener only on a real change, and that listener
                // writes the same value back into the event.
                virtualSwitch.setChecked(enableVirtual);
                slottedSwitch.setEnabled(enableVirtual);
                validFromView.setEnabled(enableVirtual);
                validThruView.setEnabled(enableVirtual);
                slottedSwitch.setChecked(event.getEnableSlotted());
                if (event.getValidFrom() != null) {
                    validFrom = Calendar.getInstance();
                    validFrom.setTime(event.getValidFrom().toDate());
                    DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(host);
                    validFromView.setText(dateFormat.format(validFrom.getTime()));
                } else {
                    validFromView.setText(R.string.event_details_details__select_date);
                }
                if (event.getValidThru() != null) {
                    validThru = Calendar.getInstance();
                    validThru.setTime(event.getValidThru().toDate());
                    DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(host);
                    validThruView.setText(dateFormat.format(validThru.getTime()));
                } else {
                    validThruView.setText(R.string.event_details_details__select_date);
                }
            }
        } else {
            virtualSection.setVisibility(View.GONE);
        }
    }

    /**
     * Only delegates; the items inflated in onCreateOptionsMenu get no handling here.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // The map view created in onCreateView is told of each lifecycle step, as MapView requires.
    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
    }

    @Override
    public void onPause() {
        if (mapView != null) mapView.onPause();
        if (!readOnly) {
            saveEvent();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) mapView.onDestroy();
        super.onDestroyView();
    }

    /**
     * Only startAt survives recreation through the bundle, under START_AT; the window dates are
     * reloaded from the event by updateVirtualSection.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (startAt != null) {
            outState.putSerializable("START_AT", startAt);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Edit mode builds a new billing client on every start, with pending purchases enabled and
     * this fragment as purchase listener. It then looks up the yearly subscription to fill
     * subscriptionDetails and the payment text.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) mapView.onStart();

        if (!readOnly) {
            BillingClient.Builder billingBuilder = BillingClient.newBuilder(host);
            billingBuilder.setListener(this);
            billingBuilder.enablePendingPurchases();
            billingClient = billingBuilder.build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    // 0 is the library's OK code. Any other setup result leaves
                    // subscriptionDetails null, and the pay button then has no product to launch.
                    if (billingResult.getResponseCode() == 0) {
                        SkuDetailsParams.Builder subsPram = SkuDetailsParams.newBuilder();
                        subsPram.setSkusList(Collections.singletonList("subs_full_year"));
                        subsPram.setType("subs");
                        billingClient.querySkuDetailsAsync(subsPram.build(), (skuResult, list) -> {
                            if (skuResult.getResponseCode() == 0 && list != null) {
                                for (SkuDetails productDetails : list) {
                                    if ("subs_full_year".equals(productDetails.getSku())) {
                                        subscriptionDetails = productDetails;
                                        // The explanation text gets the free_quota value from
                                        // Remote Config and the product's formatted price.
                                        Long quota = FirebaseRemoteConfig.getInstance().getLong("free_quota");
                                        binding.paymentReasonText.setText(getString(R.string.event_details_details__payment_expl,
                                                quota,
                                                productDetails.getPrice()));
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A lost connection is only reported; nothing here reconnects.
                    CrashReporter.reportError(new IllegalStateException());
                }
            });
        }
    }

    @Override
    public void onStop() {
        if (mapView != null) mapView.onStop();
        if (!readOnly) {
            // billingClient returns to null after ending, and the next onStart builds a new one.
            if (billingClient != null && billingClient.isReady()) {
                billingClient.endConnection();
                billingClient = null;
            }
        }
        super.onStop();
    }

    /**
     * Restores startAt from the bundle and shows it in the same layout-specific format as
     * populateFields.
     */
    @SuppressLint("StringFormatInvalid")
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("START_AT")) {
            startAt = (Calendar) savedInstanceState.getSerializable("START_AT");
        }
        if (startAt != null) {
            DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(host);
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(host);
            Date start = startAt.getTime();
            if (readOnly) {
                startTimeView.setText(getString(R.string.common_date_24h_format,
                        dateFormat.format(start), timeFormat.format(start)));
            } else {
                startDateView.setText(dateFormat.format(startAt.getTime()));
                startTimeView.setText(timeFormat.format(startAt.getTime()));
            }
        }

        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Called once from onCreateView with the current value and afterwards by the LiveData
     * observer; populateFields reads the view model, not the argument. A located event loads the
     * map asynchronously; otherwise the location views are cleared.
     */
    public void onEventChanged(Event event) {
        if (event == null) {
            return;
        }
        populateFields();
        if (mapView != null) {
            event = viewModel.event.getValue();
            if (event != null && event.getLocation() != null) {
                mapView.getMapAsync(mapReadyCallback);
            } else {
                clearLocation();
            }

        }
    }

    /**
     * A null purchase list ends the call at once, whatever the response code. Code 0 (OK) handles
     * each purchased yearly subscription that is not yet acknowledged. Code 1, the library's
     * user-cancelled code, is only logged to Analytics. Any other code goes to Crashlytics and
     * shows a snackbar.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (purchases != null) {
            int result = billingResult.getResponseCode();
            if (result == 0) {
                for (Purchase purchase : purchases) {
                    if ("subs_full_year".equals(purchase.getSku())) {
                        // State 1 is the library's purchased state; purchases already acknowledged
                        // are skipped.
                        if (purchase.getPurchaseState() == 1) {
                            if (!purchase.isAcknowledged()) {
                                UserAccount.addSubscription(purchase.getOrderId(), (docRef, e) -> {
                                    // The order matters: the subscription is recorded first, and a
                                    // failed record returns here, so the purchase is neither
                                    // acknowledged nor refreshed.
                                    if (e != null) return;
                                    StripeClient stripeClient;
                                    AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                                    builder.setPurchaseToken(purchase.getPurchaseToken());
                                    AcknowledgePurchaseParams ackParameters = builder.build();
                                    billingClient.acknowledgePurchase(ackParameters, ackResult -> {
                                        if (ackResult.getResponseCode() == 0) {
                                            Snackbar.make(binding.getRoot(), R.string.checkout__msg_subs_purchased,
                                                    Snackbar.LENGTH_SHORT).show();
                                        } else {
                                            CrashReporter.reportError(new Exception(ackResult.getDebugMessage()));
                                            Snackbar.make(binding.getRoot(), R.string.msg_unexpected_error,
                                                    Snackbar.LENGTH_SHORT).show();
                                        }
                                    });
                                    Event event = viewModel.event.getValue();
                                    if (event != null) {
                                        stripeClient = new StripeClient();
                                        // updateSubscriptionUi runs only when the fetch raises no
                                        // exception. Its isActive result is not used, because that
                                        // method queries Firestore itself.
                                        stripeClient.fetchSubscriptionActive(event.key(),
                                                (isActive, exception) -> {
                                                    if (exception == null) {
                                                        updateSubscriptionUi();
                                                    }
                                                });
                                    }
                                });
                            }
                        } else {
                            // Other purchase states are left unhandled.
                            purchase.getPurchaseState();
                        }
                    }
                }
            } else if (result == 1) {
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireContext());
                analytics.logEvent("racetime_payment_cancelled", null);
            } else  {
                FirebaseCrashlytics.getInstance().recordException(new Exception(billingResult.getDebugMessage()));
                Snackbar.make(binding.getRoot(), R.string.msg_payment_error,
                        Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * readOnly is settled before super.onCreate, from the signed-in state and the USER_ROLE intent
     * extra; with no user or a non-member role the fragment stays read-only. The view model, event
     * types and screen metrics set here are needed by onCreateView and showLocation.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            if (host != null) {
                String userRole = host.getIntent().getStringExtra(Utils.prefixWithPackage("USER_ROLE"));
                if (RoleTypes.isTeamMember(userRole)) {
                    readOnly = false;
                }
            }
        }
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked.
        setHasOptionsMenu(true);
        eventTypes = host != null ? EventTypes.toList(host) : new ArrayList<>();
        viewModel = new ViewModelProvider(host).get(EventViewModel.class);
        DisplayMetrics dm = host.getResources().getDisplayMetrics();
        screenDensity = dm.density;
        screenWidth = dm.widthPixels;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.opts_event_details, menu);
    }

    /**
     * The direct onEventChanged call fills the new view at once. observe then delivers the current
     * value again when the view lifecycle starts, so population runs twice and must be repeatable.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        if (readOnly) {
            view = createReadOnlyView(inflater, container, savedInstanceState);
        } else {
            view = createEditView(inflater, container, savedInstanceState);
        }
        onEventChanged(viewModel.event.getValue());
        viewModel.event.observe(getViewLifecycleOwner(), this::onEventChanged);
        return view;
    }

    /**
     * Hides the payment section unless the signed-in user created the event. Otherwise it queries
     * the creator's subscriptions whose thruDate is now or later, and counts one as active only if
     * its fromDate is also now or earlier. A subscription starting tomorrow leaves the button
     * enabled; one that started yesterday and has not ended disables it and labels it subscribed.
     * An empty result leaves the button unchanged.
     */
    void updateSubscriptionUi() {
        Event event = viewModel.event.getValue();
        if (event != null && binding != null) {
            FirebaseUser credentials = FirebaseAuth.getInstance().getCurrentUser();
            if (credentials == null || !credentials.getUid().equals(event.getCreatedBy())) {
                binding.paymentSection.setVisibility(View.GONE);
                return;
            }
            Timestamp now = Timestamp.now();
            if (event.getCreatedBy() != null) {
                Task<QuerySnapshot> userTask =
                        FirebaseFirestore.getInstance()
                                .collection("users")
                                .document(event.getCreatedBy())
                                .collection("subscriptions")
                                .whereGreaterThanOrEqualTo("thruDate", now)
                                .get();
                // Both callbacks are tied to the activity, so they are dropped when it stops.
                userTask.addOnSuccessListener(requireActivity(), snapshot -> {
                    if (!snapshot.isEmpty()) {
                        boolean subscribed = false;
                        for (DocumentSnapshot document : snapshot.getDocuments()) {
                            Timestamp fromDate = document.getTimestamp("fromDate");
                            if (fromDate != null && now.compareTo(fromDate) >= 0) {
                                subscribed = true;
                                break;
                            }
                        }
                        binding.serviceFeePayButton.setEnabled(!subscribed);
                        binding.serviceFeePayButton.setText(subscribed ? R.string.event_details_details__subscribed :
                                R.string.event_details_details__subscribe);
                    }
                });
                userTask.addOnFailureListener(requireActivity(), CrashReporter::reportError);
            }

        }
    }
}
