/*
 * Collects a racer's display name, and an optional time slot, for an event registration, then
 * routes to the category step, the payment step or straight to completion. onCreate starts several
 * independent async loads: categories to label the submit button, the event and its creator's
 * account for a payment id, the user's role, the profile name and the stored participant. onSubmit
 * saves the name, checks the slot, loads the balance and categories, then calls saveAndNavigate
 * with target 0 (category), 1 (payment) or 2 (complete). The slot picker replies through
 * onActivityResult, and withdrawal removes the participant through the race service.
 */
package org.quavedex.touch2race.event.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import androidx.lifecycle.LiveData;

import app.racetime.R;

import app.timeslot.ActivityRegInformationBinding;

import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.model.ParticipantCategory;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.model.Surcharge;
import org.quavedex.touch2race.model.types.RoleTypes;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.repository.EventRepository;
import org.quavedex.touch2race.repository.ParticipantRepository;
import org.quavedex.touch2race.repository.ResultCallback;
import org.quavedex.touch2race.repository.UserAccount;
import org.quavedex.touch2race.core.CalendarUtils;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.RaceService;
import org.quavedex.touch2race.core.Utils;

/**
 * Registration activity where the user enters a display name.
 */
public class RegInformationActivity extends BaseRegistrationActivity {
    /**
     * Request code that onActivityResult matches to recognise the slot picker's reply.
     */
    private static final int TIME_SLOT_PICKER = 493;

    private ActivityRegInformationBinding binding;
    private ParticipantRepository registrationRepo;
    private String eventKey;
    /**
     * Filled by the loadParticipant callback in onCreate, or a new empty Racer when none is
     * stored. Methods that read it rely on that callback having run.
     */
    private Racer participant;
    private FirebaseUser user;
    /**
     * Assigned only after the event creator's user record is found with a non-empty stripeUserId.
     * While null, the submit logic treats payments as off.
     */
    LiveData<Surcharge> paymentSettings;
    LiveData<Event> event;
    /**
     * Payment account id read from the event creator's user document and forwarded to the next
     * steps.
     */
    private String stripeUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityRegInformationBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Retrieve intent values and initialize repository.
        Intent intent = getIntent();
        if (intent != null) {
            eventKey = intent.getStringExtra(Utils.prefixWithPackage("EVENT_KEY"));
            if (eventKey != null) {
                registrationRepo = new ParticipantRepository(eventKey);
            }
        }

        setSupportActionBar(binding.toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set up Submit behaviour on IME 'Done' action
        binding.displayName.setOnEditorActionListener(((v, actionId, event) -> {
            // Done on the keyboard runs the same path as the submit button. Other actions fall
            // through to default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onSubmit(null);
                return true;
            }
            return false;
        }));
        // Set submit button text
        EventRepository.loadCategories(eventKey, new ResultCallback<List<ParticipantCategory>>() {
            @Override
            public void onResult(List<ParticipantCategory> categoryList, Throwable error) {
                if (error != null) {
                    return;
                }
                // A non-empty category list means the category step follows, so the button reads
                // Next, while an empty or missing list reads Submit. On error the text stays as
                // laid out.
                binding.submit.setText(categoryList != null && categoryList.size() > 0 ? R.string.common_next
                        : R.string.common_submit);
            }
        });

        // Set-up to observe for changes for the event details.
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        event = EventRepository.observeEvent(eventKey);
        // Runs on every event update while the activity is started, so the creator's user document
        // is fetched again each time.
        event.observe(this, ((event) -> {
            if (event != null) {
                // Reads the creator's account to learn whether the event can take payments.
                Task<DocumentSnapshot> userTask = db.collection("users").document(event.getCreatedBy()).get();
                userTask.addOnSuccessListener(this, (snapshot) -> {
                    if (snapshot.exists()) {
                        stripeUserId = snapshot.getString("stripeUserId");
                        if (!TextUtils.isEmpty(stripeUserId)) {
                            paymentSettings = EventRepository.observeBillingSettings(eventKey);
                        }
                    }
                });
                userTask.addOnFailureListener((exception) -> {
                    CrashReporter.reportError(exception);
                });
                // If selection of timeslot is available for this event
                // then provide an entry point from this page too.
                if ("TIME_TRIAL".equals(event.getEventType()) &&
                        event.getEnableGpsHelper() && event.getEnableVirtual() && event.getEnableSlotted()) {
                    // The slot section appears only for time trials that enable the GPS helper,
                    // virtual mode and slots and that have both start and end dates. Once visible,
                    // onSubmit requires a slot.
                    com.google.firebase.Timestamp startDate = event.getValidFrom();
                    com.google.firebase.Timestamp endDate = event.getValidThru();
                    if (startDate != null && endDate != null) {
                        binding.timeSlotSection.setVisibility(View.VISIBLE);
                    }
                }
            }
        }));

        // The sign-in check runs after the event observer is set, so a signed-out user still
        // starts that load before the activity finishes.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();
        if (user == null) {
            Toast.makeText(this, R.string.msg_signin_required, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Do not allow team member to complete registration.
        db.collection(EventCollectionName.collectionName())
                .document(eventKey)
                .collection("roles")
                .document(user.getUid())
                .get()
                .addOnSuccessListener((snapshot) -> {
                    // A team member of this event is sent away, since team members may not
                    // register as participants.
                    if (RoleTypes.isTeamMember(snapshot.getString("role"))) {
                        Toast.makeText(this,
                                getString(R.string.msg_registration_impossible), Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
        UserAccount.observeUser(user.getUid(), RegInformationActivity.this, (snapshot) -> {
            if (snapshot.exists()) {
                String name = snapshot.getString("displayName");
                // A profile without displayName falls back to the auth account's name.
                binding.displayName.setText(name == null ? user.getDisplayName() : name);
            }
        });
        registrationRepo.loadParticipant(user.getUid(), new ResultCallback<Racer>() {
            @Override
            public void onResult(Racer participant, Throwable error) {
                if (error != null) {
                    // Without the participant the screen cannot go on.
                    Toast.makeText(RegInformationActivity.this, R.string.msg_unexpected_error, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                if (participant != null) {
                    // Withdraw is enabled here, once a stored participant is found.
                    binding.withdraw.setEnabled(participant != null);
                    // Remember original participant instance
                    RegInformationActivity.this.participant = participant;

                    // Update the slot number if we have one.
                    if (RegInformationActivity.this.participant.getSlotNum() != null) {
                        // The slot text is filled here only if the event has already arrived.
                        // Otherwise the field stays empty until a slot is picked again.
                        Event e = RegInformationActivity.this.event.getValue();
                        if (e != null) {
                            Date startDate = e.getValidFrom().toDate();
                            binding.timeSlot
                                    .setText(formatSlotTime(startDate, RegInformationActivity.this.participant.getSlotNum()));
                        }
                    }
                } else
                    RegInformationActivity.this.participant = new Racer();
            }
        });
    }

    /**
     * Formats a slot as its start date-time, a dash, and the end time ten minutes later, both in
     * the locale's short style. The start comes from CalendarUtils.slotToCalendar given the event
     * start and slot number. Example: a slot starting at 9:00 shows the short date and 9:00, then
     * -9:10.
     */
    private String formatSlotTime(Date startTime, Long slotNum) {
        Calendar slotStart = CalendarUtils.slotToCalendar(startTime, slotNum.intValue());
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        StringBuilder sb = new StringBuilder(df.format(slotStart.getTime()));

        DateFormat timeDf = DateFormat.getTimeInstance(DateFormat.SHORT);
        slotStart.add(Calendar.MINUTE, 10);
        sb.append("-").append(timeDf.format(slotStart.getTime()));
        return sb.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == TIME_SLOT_PICKER && resultCode == Activity.RESULT_OK) {
            // -1 marks a missing extra, in which case the current slot is left unchanged.
            int slotNum = intent.getIntExtra(Utils.prefixWithPackage("slotNum"), -1);
            if (slotNum != -1) {
                // Stored only on the racer object here. It reaches Firestore through
                // saveAndNavigate's write or the update in onTimeSlotSelection.
                participant.setSlotNum(Long.valueOf(slotNum));
                Event event = this.event.getValue();
                if (event != null) {
                    Date eventStart = event.getValidFrom().toDate();
                    binding.timeSlot.setText(formatSlotTime(eventStart, participant.getSlotNum()));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * User can change category - if applicable.
     * <p>
     * User cannot change category if there is no category in this event.
     */
    public void onSubmit(View view) {

        // Trimmed, so a name made only of spaces counts as empty.
        final String displayName = Objects.requireNonNull(binding.displayName.getText()).toString().trim();
        if (TextUtils.isEmpty(displayName)) {
            binding.displayNameLayout.setError(getResources().getString(R.string.msg_display_name_required));
            return;
        }
        // Always save the new name when user selects to continue registration.
        UserAccount.saveDisplayName(displayName, user.getUid());

        // Don't allow user to continue without selecting the timeslot.
        if (binding.timeSlotSection.getVisibility() == View.VISIBLE && participant.getSlotNum() == null) {
            Snackbar.make(binding.getRoot(), R.string.reg_information__timeslot_not_selected, Snackbar.LENGTH_LONG).show();
            return;
        }

        // Prompt when user is changing category as a caution on payment fees.
        androidx.appcompat.app.AlertDialog categoryAlert = new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.reg_information__change_cat_caution)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_ok, (dialog, which) -> {
                    // Confirming the caution still goes to the category step.
                    saveAndNavigate(0);
                })
                .create();
        final RegInformationActivity activity = this;

        // Balance and then categories are loaded fresh on each submit, and the route is chosen
        // only when both arrive. With a category list, the next step is always the category step,
        // with a caution first when the balance is above zero. Without a list, it is completion
        // when payments are off; otherwise payment at zero or below and completion above zero.
        // Example: with payments enabled, balance 0 goes to payment and balance 15 completes.
        registrationRepo.loadBalance(user.getUid(), new ResultCallback<BigDecimal>() {
            @Override
            public void onResult(BigDecimal balance, Throwable error) {
                if (error != null) {
                    Toast.makeText(activity, R.string.msg_unexpected_error, Toast.LENGTH_LONG).show();
                    return;
                }
                EventRepository.loadCategories(eventKey, ((list, e) -> {
                    if (e != null) {
                        Toast.makeText(activity, R.string.msg_unexpected_error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (list != null) {
                        // Participants that have paid (balance > 0) are
                        // cautioned before moving to another category.
                        if (balance.compareTo(BigDecimal.ZERO) > 0 &&
                                participant != null) {
                            categoryAlert.show();
                        } else {
                            saveAndNavigate(0);
                        }
                    } else {
                        // Payments count as off when no settings stream exists, when it has no
                        // value yet, or when its behaviour is DISABLED.
                        if (paymentSettings == null || paymentSettings.getValue() == null ||
                                paymentSettings.getValue() != null &&
                                        "DISABLED".equals(paymentSettings.getValue().getBehaviour())) {
                            saveAndNavigate(2);
                            return;
                        }

                        if (balance.compareTo(BigDecimal.ZERO) <= 0) {
                            saveAndNavigate(1);
                        } else {
                            saveAndNavigate(2);
                        }
                    }
                }));
            }
        });
    }

    /**
     * Target 2 hands the racer to completeRegistration. Targets 0 and 1 first write an existing
     * participant, then open the next screen with the racer, any payment settings and event, and
     * the payment id.
     */
    private void saveAndNavigate(int target) {
        Editable value = binding.displayName.getText();
        String displayName = value != null ? value.toString().trim() : null;
        // The name is read from the field again rather than taken from onSubmit, so an edit made
        // while the caution dialog was open is saved.
        participant.setName(displayName);

        if (target == 2) {
            completeRegistration(eventKey, participant);
        } else {
            // A racer without a key has no document yet, so nothing is written before moving on.
            if (participant.key() != null) {
                DocumentReference docRef = FirebaseFirestore.getInstance()
                        .collection(EventCollectionName.collectionName())
                        .document(eventKey)
                        .collection("participants")
                        .document(participant.key());
                // set replaces the whole document with this racer, including slot and name
                // changes. The next screen opens without waiting for the write.
                docRef.set(participant)
                        .addOnFailureListener(this, (e) -> CrashReporter.reportError(e));
            }
            Intent intent = new Intent();
            intent.putExtra(Utils.prefixWithPackage("EVENT_KEY"), eventKey);
            intent.putExtra(Utils.prefixWithPackage("participant"), participant);
            if (paymentSettings != null && paymentSettings.getValue() != null) {
                intent.putExtra(Utils.prefixWithPackage("paymentSettings"), paymentSettings.getValue());
            }
            if (event != null && event.getValue() != null) {
                intent.putExtra(Utils.prefixWithPackage("event"), event.getValue());
            }
            // The category step passes it on to payment.
            intent.putExtra(Utils.prefixWithPackage("stripeUserId"), stripeUserId);

            // Any target besides 0 or 1 builds the intent and opens nothing.
            switch (target) {
                case 0: { // Go to RegCategoryActivity
                    intent.setClass(this, RegCategoryActivity.class);
                    startActivity(intent);
                    break;
                }
                case 1: { // Go to RegPaymentActivity
                    intent.setClass(this, RegPaymentActivity.class);
                    startActivity(intent);
                    break;
                }
            }

        }
    }

    /**
     * If the racer already has a stored document and a slot, that slot is written to it first. The
     * picker then opens once the write finishes, whether it succeeded or not; otherwise the picker
     * opens at once.
     */
    public void onTimeSlotSelection(View view) {
        Intent intent = new Intent(this, TimeSlotActivity.class);
        intent.putExtra(Utils.prefixWithPackage("EVENT_KEY"), eventKey);
        if (participant.key() != null && participant.getSlotNum() != null) {
            DocumentReference docRef = FirebaseFirestore.getInstance()
                    .collection(EventCollectionName.collectionName())
                    .document(eventKey)
                    .collection("participants")
                    .document(participant.key());
            docRef.update(Racer.FD_SLOT, participant.getSlotNum())
                    .addOnCompleteListener(this, (task) -> startActivityForResult(intent, TIME_SLOT_PICKER));
        } else {
            startActivityForResult(intent, TIME_SLOT_PICKER);
        }
    }

    /**
     * The dialog is built before the balance arrives, so the callback can show it directly.
     */
    public void onWithdraw(View view) {
        androidx.appcompat.app.AlertDialog alert = new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.reg_information__return_caution)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.reg_information__withdraw, (dialog, which) -> {
                    withdrawRegistration();
                    androidx.core.app.NavUtils.navigateUpFromSameTask(this);
                })
                .create();
        // Ask for confirmation when the participant still has a positive balance.
        registrationRepo.loadBalance(user.getUid(), (balance, error) -> {
            if (error != null) {
                Toast.makeText(this, R.string.msg_unexpected_error, Toast.LENGTH_LONG).show();
                return;
            }
            // signum at or below zero means there is no positive balance, so withdrawal needs no
            // confirmation.
            if (balance.signum() <= 0) {
                withdrawRegistration();
                androidx.core.app.NavUtils.navigateUpFromSameTask(this);
            } else {
                alert.show();
            }
        });
    }

    /**
     * Removes the participant through RaceService without awaiting the result, and stops
     * notifications from the topic named by the event key. Both callers navigate up right after.
     */
    private void withdrawRegistration() {
        RaceService service = RaceService.create();
        service.removeParticipant(eventKey, participant.key(), null);
        FirebaseMessaging fcm = FirebaseMessaging.getInstance();
        fcm.unsubscribeFromTopic(eventKey);
    }

}
