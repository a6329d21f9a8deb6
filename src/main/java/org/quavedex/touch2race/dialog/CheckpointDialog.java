/*
 * Lets the user create a checkpoint or finish at a map location, or edit or delete an existing
 * one, through a Material alert dialog bound to a CheckpointViewModel. The two factory methods
 * store either coordinates or a checkpoint key in the arguments, and onCreateDialog picks create
 * or edit mode from them. In edit mode it observes the stored checkpoint from CheckpointRepository
 * to fill the fields. Text watchers on the radius and sequence fields, plus an observer on the
 * type selection, enable or disable Save. Save and Delete hand the view model's values to
 * CheckpointRepository.
 */
package org.quavedex.touch2race.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.racetime.R;

import app.timeslot.DialogCheckpointBinding;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.firestore.GeoPoint;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.quavedex.touch2race.model.RaceEvent;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.repository.CheckpointRepository;

/**
 * Dialog to create a checkpoint at a specified location, or edit an existing
 * checkpoint.
 */
public class CheckpointDialog extends androidx.fragment.app.DialogFragment {

    private DialogCheckpointBinding binding;
    private CheckpointViewModel viewModel;

    /**
     * Changed only by the text watchers below. Until a watcher fires, both stay false and Save
     * stays disabled.
     */
    private boolean radiusValid = false;
    private boolean sequenceValid = false;

    /**
     * Created directly in onCreateDialog, not through a ViewModelProvider, so it lives only as long as this
     * dialog instance.
     */
    public static class CheckpointViewModel extends ViewModel {
        public String eventKey;
        /**
         * latitude and longitude are set only in create mode and stay null in edit mode.
         */
        Double latitude;
        Double longitude;

        // 0 = "checkpoint", 1 = "finish"
        public MutableLiveData<Integer> typeSelection = new MutableLiveData<>();
        public MutableLiveData<String> radius = new MutableLiveData<>();
        public MutableLiveData<String> sequenceNum = new MutableLiveData<>();
        /**
         * In edit mode onCreateDialog replaces this with the repository's observed LiveData; in
         * create mode it stays empty.
         */
        public MutableLiveData<RaceEvent> checkpoint = new MutableLiveData<>();

        /**
         * The default radius of "100" also fills the radius field through the binding.
         */
        CheckpointViewModel() {
            radius.setValue("100");
        }

        /**
         * Does nothing until the observed checkpoint has loaded, so in create mode it never
         * deletes.
         */
        void deleteCheckpoint() {
            RaceEvent rc = checkpoint.getValue();
            if (rc != null) {
                CheckpointRepository.deleteCheckpoint(this.eventKey, null, rc.key(), null);
            }
        }

        /**
         * Parses the field text with Long.valueOf, which throws on non-numeric text, e.g. "100"
         * gives 100 and null stays null. The text watchers only enable Save for non-empty digit
         * strings.
         */
        Long getRadius() {
            String rv = radius.getValue();
            return rv != null ? Long.valueOf(rv) : null;
        }

        Long getSequenceNum() {
            String rv = sequenceNum.getValue();
            return rv != null ? Long.valueOf(rv) : null;
        }

        void setRadius(Long value) {
            radius.setValue(value != null ? value.toString() : null);
        }

        void setSequenceNum(Long value) {
            sequenceNum.setValue(value != null ? value.toString() : null);
        }

        void saveCheckpoint() {
            RaceEvent rc = checkpoint.getValue();
            // A new checkpoint needs coordinates; with an observed checkpoint, or with no
            // coordinates, this falls through to the update branch, which needs it loaded.
            if (rc == null && latitude != null && longitude != null) {
                rc = new RaceEvent();
                rc.setLocation(new GeoPoint(this.latitude, this.longitude));

                // requireNonNull throws if no type has been selected, and type 0 also needs a
                // sequence number. The sequence number is set again just below from
                // getSequenceNum, so both types end with the field's value, or null.
                switch (Objects.requireNonNull(typeSelection.getValue())) {
                    case 0:
                        rc.setType("checkpoint");
                        rc.setSequenceNum(Long.valueOf(Objects.requireNonNull(sequenceNum.getValue())));
                        break;
                    case 1:
                        rc.setType("finish");
                        break;
                }
                rc.setRadius(getRadius());
                rc.setSequenceNum(getSequenceNum());
                CheckpointRepository.addCheckpoint(this.eventKey, null, rc, null);
            } else if (rc != null) {
                // Edit mode writes only radius and sequence number. Type and location stay as
                // stored even if the selection changed.
                Map<String, Object> updates = new HashMap<>();
                updates.put("radius", getRadius());
                updates.put(Racer.FD_SEQUENCE_NUM, getSequenceNum());

                CheckpointRepository.updateCheckpoint(this.eventKey, null, rc.key(), updates, null);
            }
        }
    }

    /**
     * Save is enabled when the radius is valid and either the sequence number is valid or its
     * field is hidden. For example, radius "100" with the sequence field hidden enables it.
     */
    private void updatePositiveButton() {
        AlertDialog d = (AlertDialog) this.getDialog();
        if (d != null) {
            d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(this.radiusValid && (this.sequenceValid || this.binding.sequenceNumLayout.getVisibility() != View.VISIBLE));
        }
    }

    public static CheckpointDialog newInstanceAtLocation(String eventKey, double latitude, double longitude) {
        CheckpointDialog d = new CheckpointDialog();

        Bundle args = new Bundle();
        // Either latitude and longitude or checkpointId is given; onCreateDialog uses the presence of
        // checkpointId to choose between create and edit mode.
        args.putString("EVENT_KEY", eventKey);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        d.setArguments(args);

        return d;
    }

    /**
     * Stores only the checkpoint key; onCreateDialog loads the checkpoint itself from the
     * repository.
     */
    public static CheckpointDialog newInstanceForCheckpoint(String eventKey, RaceEvent checkpoint) {
        CheckpointDialog d = new CheckpointDialog();

        Bundle args = new Bundle();
        args.putString("EVENT_KEY", eventKey);
        args.putString("checkpointId", checkpoint.key());
        d.setArguments(args);

        return d;
    }

    @Override
    public void onResume() {
        super.onResume();

        updatePositiveButton();
    }

    /**
     * Saves the raw field text because the view model is rebuilt with each dialog; onCreateDialog
     * parses it back through setRadius and setSequenceNum.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Editable editable = this.binding.radiusInput.getText();
        outState.putString("KEY_RADIUS", editable != null ? editable.toString() : null);

        editable = this.binding.sequenceNumInput.getText();
        outState.putString("KEY_SEQNUM", editable != null ? editable.toString() : null);

        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireNonNull throws if the fragment has no Activity at this point.
        this.binding = DialogCheckpointBinding.inflate(Objects.requireNonNull(getActivity()).getLayoutInflater());

        this.binding.setLifecycleOwner(this);

        View v = this.binding.getRoot();
        this.viewModel = new CheckpointViewModel();
        this.binding.setViewModel(this.viewModel);

        Bundle args = this.getArguments();
        if (args != null) {
            this.viewModel.eventKey = args.getString("EVENT_KEY");

            String checkpointId = args.getString("checkpointId");
            if (checkpointId != null) {
                this.viewModel.checkpoint = CheckpointRepository.observeCheckpoint(this.viewModel.eventKey, null, checkpointId, null);
                // Each emission overwrites radius and sequence number, so a later change to the
                // stored checkpoint replaces what the user typed. A type other than "checkpoint"
                // or "finish" leaves the selection unchanged.
                this.viewModel.checkpoint.observe(this, rc -> {
                    if (rc == null) {
                        return;
                    }

                    this.viewModel.setRadius(rc.getRadius());
                    this.viewModel.setSequenceNum(rc.getSequenceNum());
                    if ("checkpoint".equals(rc.getType())) {
                        this.viewModel.typeSelection.setValue(0);
                    } else if ("finish".equals(rc.getType())) {
                        this.viewModel.typeSelection.setValue(1);
                    }
                });
            } else {
                // getDouble would give 0.0 for a missing key, but newInstanceAtLocation always
                // stores both.
                this.viewModel.latitude = args.getDouble("latitude");
                this.viewModel.longitude = args.getDouble("longitude");
            }
        }

        if (savedInstanceState != null) {
            String savedRadius = savedInstanceState.getString("KEY_RADIUS");
            // Empty saved text becomes null instead of reaching Long.valueOf, which throws on an
            // empty string.
            this.viewModel.setRadius(!TextUtils.isEmpty(savedRadius) ? Long.valueOf(savedRadius) : null);

            String savedSequenceNum = savedInstanceState.getString("KEY_SEQNUM");
            this.viewModel.setSequenceNum(!TextUtils.isEmpty(savedSequenceNum) ? Long.valueOf(savedSequenceNum) : null);
        }

        this.binding.sequenceNumInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String t = s.toString();
                // Empty text is checked separately because isDigitsOnly accepts an empty string.
                // For example, "12" is valid while "1a" and "" are not.
                sequenceValid = !TextUtils.isEmpty(t) && TextUtils.isDigitsOnly(t);
                updatePositiveButton();
            }
        });

        this.binding.radiusInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String t = s.toString();
                radiusValid = !TextUtils.isEmpty(t) && TextUtils.isDigitsOnly(t);
                updatePositiveButton();
            }
        });

        // For finish, or any non-zero selection, Save is enabled on a valid radius alone, read
        // from the view model rather than from radiusValid. This branch never disables it.
        this.viewModel.typeSelection.observe(this, selection -> {
            if (selection != null && selection != 0) {
                String r = this.viewModel.radius.getValue();
                if (!TextUtils.isEmpty(r) && TextUtils.isDigitsOnly(r)) {
                    AlertDialog d = (AlertDialog) getDialog();
                    if (d != null) {
                        d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            } else if (getDialog() != null) {
                // Back on the checkpoint type, Save needs a valid sequence number again; the
                // binding shows its field only after this, so the field's visibility cannot tell.
                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(this.radiusValid && this.sequenceValid);
            }
        });

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());

        builder
                .setView(v)
                .setTitle(R.string.event_details_map__checkpoint)
                .setCancelable(true)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_save, (dialog, which) -> this.viewModel.saveCheckpoint());

        // Delete is offered only in edit mode, judged by the presence of the checkpoint key.
        if (args != null && args.containsKey("checkpointId")) {
            builder.setNeutralButton(R.string.common_delete, (dialog, which) -> {
                this.viewModel.deleteCheckpoint();
            });
        }

        return builder.create();

    }
}
