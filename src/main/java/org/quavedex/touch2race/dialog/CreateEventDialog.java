/*
 * Collects a new event's title, type, visibility and start date and time in a dialog, then writes
 * the event to Firestore. The date and time pickers both edit the shared startAt calendar, which
 * is saved with the instance state and restored on recreation. createEvent first adds the event
 * document, then commits a batch that stores its id, an owner role for the current user and a
 * billing thresholds document. Only after that commit succeeds does it subscribe to the event's
 * topic, optionally open the details screen, dismiss the dialog and notify the listener.
 * onCreateDialog must run before createEvent, because it sets activity, binding and analytics.
 */
package org.quavedex.touch2race.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.racetime.R;
import app.timeslot.DialogNewEventBinding;

import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.Timestamp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Calendar;
import java.util.TimeZone;

import org.quavedex.touch2race.event.details.EventDetailsActivity;
import org.quavedex.touch2race.model.RoleAssignment;
import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.model.Quota;
import org.quavedex.touch2race.model.types.EventTypes;
import org.quavedex.touch2race.model.types.RoleTypes;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.repository.UserAccount;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.Utils;

public class CreateEventDialog extends DialogFragment implements TimeOfDayDialog.TimeOfDayListener {
    /**
     * Called only after both the add and the follow-up batch succeed, whichever button was used.
     */
    public interface Listener {
        void onEventCreated();
    }

    /**
     * Null until onCreateDialog runs; onPickDate and createEvent dereference it without a check.
     */
    @Nullable private FragmentActivity activity;
    /**
     * Starts at the moment the dialog object is built and is replaced by the saved calendar when
     * the dialog is recreated.
     */
    private Calendar startAt = Calendar.getInstance();
    /**
     * Null when the fragment manager recreates the dialog through the no-arg constructor, which is
     * why createEvent checks it before calling.
     */
    private Listener listener;
    private DialogNewEventBinding binding;
    /**
     * Set in onCreateDialog, and createEvent skips logging while it is still null.
     */
    private FirebaseAnalytics analytics;

    public CreateEventDialog(Listener listener) {
        this.listener = listener;
    }

    /** For recreation by the fragment manager, which restores no listener. */
    public CreateEventDialog() {
    }

    /**
     * Copies only year, month and day into startAt, so a time chosen earlier is kept; for example,
     * 14:30 on the 1st becomes 14:30 on the 5th after picking the 5th.
     */
    private DatePickerDialogFragment.DateSelectedListener dateListener = new DatePickerDialogFragment.DateSelectedListener() {
        @Override
        public void onDateSelected(Calendar date) {
            startAt.set(Calendar.YEAR, date.get(Calendar.YEAR));
            startAt.set(Calendar.MONTH, date.get(Calendar.MONTH));
            startAt.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
            java.text.DateFormat df = android.text.format.DateFormat.getMediumDateFormat(getActivity());
            binding.startDateView.setText(df.format(startAt.getTime()));
        }
    };

    /**
     * Sets only hour and minute, so the seconds and milliseconds left over from when startAt was
     * created stay in the stored timestamp.
     */
    private TimeOfDayDialog.TimeOfDayListener timeListener = new TimeOfDayDialog.TimeOfDayListener() {
        @Override
        public void onTimeChosen(int hourOfDay, int minute) {
            startAt.set(Calendar.HOUR_OF_DAY, hourOfDay);
            startAt.set(Calendar.MINUTE, minute);
            java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(getActivity());
            binding.startTimeView.setText(tf.format(startAt.getTime()));
        }
    };

    /** A time picker recreated with this dialog hands its time over here. */
    @Override
    public void onTimeChosen(int hourOfDay, int minute) {
        timeListener.onTimeChosen(hourOfDay, minute);
    }

    private void onPickDate(View v) {
        DatePickerDialogFragment.newInstance(startAt, dateListener)
                .show(activity.getSupportFragmentManager(), DatePickerDialogFragment.class.getSimpleName());
    }

    /**
     * Shown on the child fragment manager so that, after recreation, the time picker finds this
     * dialog as its parent fragment and reaches onTimeChosen above.
     */
    private void onPickTime(View v) {
        TimeOfDayDialog
                .newInstance(startAt.get(Calendar.HOUR_OF_DAY), startAt.get(Calendar.MINUTE), timeListener)
                .show(getChildFragmentManager(), TimeOfDayDialog.class.getSimpleName());
    }


    /**
     * open is true from the positive button and false from the neutral one. It returns without
     * feedback when no user is signed in, and shows a snackbar on the activity's coordinator view
     * when the trimmed title is empty.
     */
    private void createEvent(boolean open) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;
        String title = binding.eventTitleInput.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Snackbar.make(activity.findViewById(R.id.coordinator), R.string.msg_event_title_required, Snackbar.LENGTH_LONG)
                    .show();
            return;
        }
        Event event = new Event();
        event.setApplication("touch2race");
        // The emptiness check runs on the trimmed text, so a title of only spaces is refused.
        event.setTitle(title.trim());
        if (startAt != null) {
            event.setStartAt(new Timestamp(startAt.getTime()));
        }
        // The spinner's adapter holds EventTypes.EventType items, so the selected item can be cast
        // back to that type.
        final EventTypes.EventType selectedEventType = (EventTypes.EventType)binding.eventTypeSpinner.getSelectedItem();
        event.setEventType(selectedEventType.getEventTypeId());
        event.setIsPublic(binding.eventAvailabilitySwitch.isChecked());
        // The device's default zone ID is stored next to the absolute start timestamp.
        event.setTimeZone(TimeZone.getDefault().getID());
        event.setCreatedBy(user.getUid());

        // The instance token is fetched and saved for the user asynchronously; the event write
        // neither waits for nor depends on it.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(result -> UserAccount.saveFcmToken(result.getToken(), user.getUid()));

        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference events = db.collection(EventCollectionName.collectionName());
        // add creates a document with a generated id, so the event is written first without its
        // own id field.
        Task<DocumentReference> addTask = events.add(event);
        // Runs only once the add succeeds; evt points at the new document, and its id is the key
        // for the sub-collections below.
        addTask.addOnSuccessListener(evt -> {
            String eventId = evt.getId();
            if (analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("type", selectedEventType.getEventTypeId());
                analytics.logEvent("racetime_create_event", bundle);
            }
            // Store the event ID in the event document itself
            // Also create the basic 'billing' sub-collection
            final WriteBatch batch = db.batch();
            // Part of the batch below, so a failed write is reported and nothing reports success.
            batch.update(evt, "id", eventId);

            final String ownerRole = RoleTypes.OWNER;
            final RoleAssignment ownership = new RoleAssignment(user.getUid(), ownerRole);
            CollectionReference roles = db.collection(EventCollectionName.collectionName())
                    .document(eventId).collection("roles");
            // The owner role document is keyed by the user's uid, the same value stored as
            // createdBy.
            batch.set(roles.document(user.getUid()), ownership);

            final Quota quota = new Quota();
            DocumentReference thresholds = db.collection(EventCollectionName.collectionName())
                    .document(eventId)
                    .collection("billing")
                    .document("thresholds");
            // The thresholds document receives a Quota with its default-constructed values.
            batch.set(thresholds, quota);

            // The id update, owner role and thresholds are committed together, so either all three
            // are written or the failure goes to CrashReporter.
            final Task<Void> amendTask = batch.commit();
            amendTask.addOnSuccessListener(ev -> {
                // Add the subscription to the topic for this channel
                FirebaseMessaging.getInstance().subscribeToTopic(eventId);

                // Opens EventDetailsActivity for editing, passing the new event id and the owner
                // role under package-prefixed extra keys.
                if (open) {
                    final Intent intent = new Intent(activity, EventDetailsActivity.class);
                    intent.setAction(Intent.ACTION_EDIT);
                    intent.putExtra(Utils.prefixWithPackage("EVENT_KEY"), eventId);
                    intent.putExtra(Utils.prefixWithPackage("USER_ROLE"), ownerRole);
                    activity.startActivity(intent);
                    dismiss();
                } else {
                    dismiss();
                }

                if (listener != null) {
                    listener.onEventCreated();
                }
            });
            // On failure the listener is never notified and the user sees no message; only
            // CrashReporter receives the error.
            amendTask.addOnFailureListener(CrashReporter::reportError);
        });
        addTask.addOnFailureListener(CrashReporter::reportError);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Calendar is Serializable, so the whole start date and time survive recreation under this
        // key.
        outState.putSerializable("START_AT", startAt);
        super.onSaveInstanceState(outState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        activity = getActivity();
        // The dialog cannot be built while it is detached, because the binding, adapter and
        // analytics all need the activity.
        if (activity == null) throw new IllegalStateException();
        binding = DialogNewEventBinding.inflate(activity.getLayoutInflater());
        LinearLayout view = binding.getRoot();
        analytics = FirebaseAnalytics.getInstance(activity);
        // The spinner is filled from EventTypes.toList, the same type that createEvent casts the
        // selection back to.
        ArrayAdapter<EventTypes.EventType> adapter =
                new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, EventTypes.toList(activity));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.eventTypeSpinner.setAdapter(adapter);
        binding.startDateView.setOnClickListener(v -> onPickDate(v));
        binding.startTimeView.setOnClickListener(v -> onPickTime(v));

        // Restore saved state
        if (savedInstanceState != null) {
            // startAt is restored before the labels are filled, so they show the saved date and
            // time rather than the current time.
            startAt = (Calendar)savedInstanceState.getSerializable("START_AT");
        }
        // The labels use the device's medium date format and time format, the same formats the
        // picker callbacks use.
        java.text.DateFormat df = android.text.format.DateFormat.getMediumDateFormat(getActivity());
        binding.startDateView.setText(df.format(startAt.getTime()));
        java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(getActivity());
        binding.startTimeView.setText(tf.format(startAt.getTime()));
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setView(view);
        // Open creates the event and goes to its details, List only creates it, and Cancel closes
        // the dialog without writing anything.
        builder.setTitle(R.string.dlg_new_event__title)
                .setPositiveButton(R.string.common_open, (dialog, which) -> createEvent(true))
                .setNeutralButton(R.string.common_list, (dialog, which) -> createEvent(false))
                .setNegativeButton(R.string.common_cancel, null);
        return builder.create();
    }
}
