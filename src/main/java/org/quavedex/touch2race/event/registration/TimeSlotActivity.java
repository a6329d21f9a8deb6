/*
 * Lets the user pick a start slot for the event with the key from the intent. It loads the event,
 * ends the screen if the event has no validity range, and then reads every participant's slot into
 * the taken map before it builds the day chips. Picking a day chip fills the 96 time chips for
 * that day from taken. Tapping a time chip returns its slot number and closes the screen.
 */
package org.quavedex.touch2race.event.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.timeslot.TimeSlotBinding;

import com.google.android.material.chip.Chip;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.quavedex.touch2race.core.CalendarUtils;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.repository.EventRepository;

/**
 * Picks a start slot: a day of the event's validity, then one of its 96 quarter-hours. Slots held
 * by other participants are off; the user's own slot is checked. Returns RESULT_OK with the int
 * extra slotNum, counted in quarter-hours from the start of the first day.
 */
public class TimeSlotActivity extends AppCompatActivity {

    private static final int SLOTS_PER_DAY = 96;

    private TimeSlotBinding binding;
    private Date firstDay;
    private String uid;
    /** Slot number to the id of the participant who holds it. */
    private final Map<Long, String> taken = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = TimeSlotBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A signed-out user has a null uid, so no slot counts as their own and every taken slot is
        // disabled.
        uid = user != null ? user.getUid() : null;

        String eventKey = getIntent().getStringExtra(Utils.prefixWithPackage("EVENT_KEY"));
        EventRepository.loadEvent(eventKey, (event, error) -> {
            // A missing event, or one without both validity dates, closes the screen without
            // setting a result.
            if (event == null || event.getValidFrom() == null || event.getValidThru() == null) {
                finish();
                return;
            }
            FirebaseFirestore.getInstance()
                    .collection(EventCollectionName.collectionName())
                    .document(eventKey)
                    .collection("participants")
                    .get()
                    .addOnSuccessListener(snapshots -> {
                        // Participants without a slot are skipped. If two documents hold the same
                        // slot, the one read later takes the map entry.
                        for (DocumentSnapshot doc : snapshots.getDocuments()) {
                            Long slot = doc.getLong(Racer.FD_SLOT);
                            if (slot != null) {
                                taken.put(slot, doc.getId());
                            }
                        }
                        showDays(event);
                    });
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void showDays(Event event) {
        firstDay = event.getValidFrom().toDate();
        Calendar day = Calendar.getInstance();
        day.setTime(firstDay);
        day = CalendarUtils.startOfDay(day);
        Calendar last = Calendar.getInstance();
        last.setTime(event.getValidThru().toDate());
        CalendarUtils.endOfDay(last);

        // The day of the user's own slot is shown first, else the first day.
        int shownDay = 0;
        // The user's own slot picks the day shown first. Example: slot 229 gives 229 / 96 = 2,
        // which is the third day chip.
        for (Map.Entry<Long, String> entry : taken.entrySet()) {
            if (entry.getValue().equals(uid)) {
                shownDay = (int) (entry.getKey() / SLOTS_PER_DAY);
            }
        }
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        binding.datesGroup.setSingleSelection(true);
        // One checkable chip is added for each calendar day from the start of the first day while
        // day is not after last; the chip's index is its day offset.
        for (int index = 0; !day.after(last); index++, day.add(Calendar.DAY_OF_YEAR, 1)) {
            Chip chip = new Chip(this);
            chip.setId(View.generateViewId());
            chip.setCheckable(true);
            chip.setText(dateFormat.format(day.getTime()));
            final int dayIndex = index;
            chip.setOnClickListener(v -> showSlots(dayIndex));
            binding.datesGroup.addView(chip);
        }
        // If the user's slot lies beyond the listed days, no day is checked and no slots are
        // filled until a day is tapped.
        if (shownDay < binding.datesGroup.getChildCount()) {
            ((Chip) binding.datesGroup.getChildAt(shownDay)).setChecked(true);
            showSlots(shownDay);
        }
    }

    private void showSlots(int dayIndex) {
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        // The 96 chips are fixed views named slot0 to slot95 in the layout, found by resource name
        // and refilled for each day.
        for (int i = 0; i < SLOTS_PER_DAY; i++) {
            Chip chip = binding.timeslotsGroup.findViewById(
                    getResources().getIdentifier("slot" + i, "id", getPackageName()));
            // Slot numbers run on across days. Example: day 2 with chip 37 gives 2 × 96 + 37 =
            // 229.
            final long slotNum = (long) dayIndex * SLOTS_PER_DAY + i;
            String holder = taken.get(slotNum);
            chip.setText(timeFormat.format(CalendarUtils.slotToCalendar(firstDay, (int) slotNum).getTime()));
            chip.setCheckable(true);
            // A slot held by someone else is shown but disabled. The user's own slot stays enabled
            // and checked, so picking it again returns the same number.
            chip.setChecked(holder != null && holder.equals(uid));
            chip.setEnabled(holder == null || holder.equals(uid));
            chip.setOnClickListener(v -> {
                // The slot number goes back as an int extra under the package-prefixed key
                // "slotNum".
                setResult(RESULT_OK, new Intent().putExtra(Utils.prefixWithPackage("slotNum"), (int) slotNum));
                finish();
            });
        }
    }
}
