/*
 * Lets the user check racers still in the start stage, optionally filtered by category, and start
 * them together by moving them to the distance stage in Firestore. onCreateView loads the event's
 * categories; with none it loads every start-stage racer, otherwise the spinner's selection drives
 * loadParticipants for the chosen category. Checks live in selections as adapter positions, keyed
 * by category key or "NA": the view holder writes them, onBindViewHolder reads them,
 * onChildChanged shifts them as rows move, and the instance-state methods save and rebuild them.
 * onClick reads the checks of the current category and writes the start fields for each checked
 * racer.
 */
package org.quavedex.touch2race.event.progress;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;

import com.firebase.ui.common.ChangeEventType;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quavedex.touch2race.SimpleTipsActivity;
import org.quavedex.touch2race.ActivityHostFragment;
import org.quavedex.touch2race.model.ParticipantCategory;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.widget.DataObserver;

public class GroupStartFragment extends ActivityHostFragment implements View.OnClickListener {

    /**
     * Read from the host's intent in onCreateView. Every Firestore path here is built under it, so
     * it must be set before any query runs.
     */
    private String eventKey;
    private View progressView;
    private TextView emptyView;
    private LinearLayout categoryBox;
    private Spinner categorySpinner;
    /**
     * Null means no category filter. It also selects the "NA" bucket of selections in every
     * lookup.
     */
    private String currentCategory;
    RecyclerView participantList;
    StartListAdapter participantAdapter;
    private ArrayAdapter<ParticipantCategory> categoryAdapter;
    // Checked list positions per category key; "NA" is used when no category is selected
    Map<String, SparseBooleanArray> selections = new HashMap<>();
    /**
     * Registered in the completion callback of loadParticipants. From then on, every data change
     * decides again whether the empty text shows.
     */
    private final DataObserver dataObserver = new DataObserver() {

        @Override
        public void onDataChanged() {
            emptyView.setVisibility(participantAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * Replaces the adapter with one over start-stage racers ordered by sequence number, filtered
     * by category when a key is given.
     */
    private void loadParticipants(String categoryKey) {
        currentCategory = categoryKey;
        Query ref;
        if (categoryKey == null) {
            ref = FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
                    .document(eventKey)
                    .collection("participants")
                    .whereEqualTo("stage", Racer.STAGE_START)
                    .orderBy(Racer.FD_SEQUENCE_NUM);
        } else {
            ref = FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
                    .document(eventKey)
                    .collection("participants")
                    .whereEqualTo("stage", Racer.STAGE_START)
                    .whereEqualTo("categoryId", categoryKey)
                    .orderBy(Racer.FD_SEQUENCE_NUM);
        }
        // The old adapter stops listening and loses the observer before it is replaced, so it no
        // longer drives the list or the empty view. Unregistering an observer that was never
        // registered throws IllegalStateException, as on the first call, and that case is ignored.
        participantAdapter.stopListening();
        try {
            participantAdapter.unregisterAdapterDataObserver(dataObserver);
        } catch (IllegalStateException ignored) {
        }
        emptyView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        FirestoreRecyclerOptions.Builder<Racer> optionsBuilder = new FirestoreRecyclerOptions.Builder<>();
        // The parser copies the document id into the racer, because onClick later writes back to
        // the document by that key.
        optionsBuilder.setQuery(ref, documentSnapshot -> {
            Racer racer = documentSnapshot.toObject(Racer.class);
            if (racer != null) {
                racer.key(documentSnapshot.getId());
            }
            return racer;
        });
        FirestoreRecyclerOptions<Racer> options = optionsBuilder.build();
        participantAdapter = new StartListAdapter(options);
        participantList.setAdapter(participantAdapter);
        // A fetch that completes after onStop leaves the listening to the next onStart.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
            participantAdapter.startListening();
        // A separate one-time get of the same query marks the end of loading. On failure the error
        // is reported, but the progress bar still hides and the empty state follows what the
        // adapter holds. participantAdapter is read when this callback runs, so if another load
        // has replaced it meanwhile, two callbacks target the newest adapter, and the second
        // registration throws IllegalStateException, which is caught.
        ref.get().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                CrashReporter.reportError(task.getException());
            }
            progressView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(participantAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            try {
                participantAdapter.registerAdapterDataObserver(dataObserver);
            } catch (IllegalStateException ignored) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the help item is handled here; every other item goes to the superclass.
        if (id != R.id.menu_help) {
            return super.onOptionsItemSelected(item);
        }
        Intent helpIntent = new Intent(requireActivity(), SimpleTipsActivity.class);
        helpIntent.putExtra("app.racetime.tips.TEXT", getString(R.string.tipsStartListText));
        startActivity(helpIntent);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written even when null; getString then returns null on restore, which means no category.
        outState.putString("CURRENT_CATEGORY", currentCategory);
        if (selections != null && selections.size() > 0) {
            Set<String> categories = selections.keySet();
            ArrayList<String> categoryList = new ArrayList<>(categories);
            outState.putStringArrayList("SELECTION_CATEGORIES", categoryList);
            for (String categoryKey : categoryList) {
                SparseBooleanArray selectedItems = selections.get(categoryKey);
                ArrayList<Integer> selectedIndices = new ArrayList<>();
                // Every checked position of the category is saved, whatever list is shown now.
                for (int i = 0; i < selectedItems.size(); i++) {
                    if (selectedItems.valueAt(i)) {
                        selectedIndices.add(selectedItems.keyAt(i));
                    }
                }
                // Each category gets its own list under "SELECTION_" plus its key. For example,
                // category abc with positions 0 and 3 checked gives SELECTION_abc = [0, 3].
                // Unchecked entries are not stored.
                outState.putIntegerArrayList("SELECTION_" + categoryKey, selectedIndices);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listening starts and stops with this lifecycle pair, so the adapter has to exist before
        // onStart runs.
        participantAdapter.startListening();
    }

    @Override
    public void onStop() {
        // Stopping before super.onStop mirrors onStart, so snapshot updates do not reach the list
        // while the fragment is stopped.
        participantAdapter.stopListening();
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        final String SELECTION = "SELECTION_";
        // Rebuilds selections from the lists written in onSaveInstanceState. A category saved with
        // no checked positions gets no entry, which reads the same as never checked.
        if (savedInstanceState != null) {
            final String ids = "SELECTION_CATEGORIES";
            ArrayList<String> categories = savedInstanceState.getStringArrayList(ids);
            if (categories != null && categories.size() > 0) {
                for (String categoryKey : categories) {
                    ArrayList<Integer> selected = savedInstanceState.getIntegerArrayList(SELECTION + categoryKey);
                    if (selected != null && selected.size() > 0) {
                        SparseBooleanArray items = new SparseBooleanArray(selected.size());
                        for (int position : selected) {
                            items.put(position, true);
                        }
                        selections.put(categoryKey, items);
                    }
                }
            }
            // The restored key lets the category callback in onCreateView reselect the matching
            // spinner item once the categories arrive.
            currentCategory = savedInstanceState.getString("CURRENT_CATEGORY");
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        if (R.id.doStart == view.getId()) {
            List<Racer> startedRacers = new ArrayList<>();

            SparseBooleanArray selectedItems;
            // "NA" stands for the null category, the same key the view holder writes under.
            selectedItems = selections.get(currentCategory == null ? "NA" : currentCategory);
            // No entry means nothing was ever checked in this category, so the user is asked to
            // select participants.
            if (selectedItems == null) {
                Snackbar.make(getView(), R.string.msg_select_participants, Snackbar.LENGTH_SHORT).show();
                return;
            }
            // Each checked position is resolved to the racer now at that adapter position and then
            // set to false, so the same entry is not collected again on the next tap. Entries stay
            // in the array as false rather than being removed.
            for (int i = 0; i < selectedItems.size(); i++) {
                if (selectedItems.valueAt(i)) {
                    int adapterPosition = selectedItems.keyAt(i);
                    startedRacers.add(participantAdapter.getItem(adapterPosition));
                    selectedItems.put(adapterPosition, false);
                }
            }
            if (startedRacers.size() > 0) {
                // A 100 ms vibration confirms the start; it is skipped when the service is absent.
                Vibrator v = (Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    v.vibrate(100);
                }
                // The clock is read once, before the loop, so every racer started by this tap gets
                // the same start timestamp and the same millisecond value t.
                Calendar calendar = Calendar.getInstance();
                Date utilDate = calendar.getTime();
                Timestamp startTime = new Timestamp(utilDate);
                long t = calendar.getTimeInMillis();
                for (Racer racer : startedRacers) {
                    // Move each checked racer from the start stage to the distance stage
                    Map<String, Object> values = new HashMap<>();
                    values.put("startTime", startTime);
                    values.put(Racer.FD_ORDER_BY_TIME, t);
                    // For example, t = 1000 gives START_o_999_o_1000.
                    values.put("sequenceActive", "START_o_999_o_" + t);
                    // Only the first "1_" in the existing value becomes "0_". For example, 1_12
                    // becomes 0_12, and a value without "1_" is written unchanged.
                    values.put("sequenceStart", racer.getSequenceStart().replaceFirst("1_", "0_"));
                    values.put("stage", Racer.STAGE_DISTANCE);
                    // One update goes to each racer document, keyed by the id the parser stored.
                    // Setting the stage to distance takes the racer out of the start-stage query,
                    // so its row leaves the list through onChildChanged.
                    FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
                            .document(eventKey)
                            .collection("participants")
                            .document(racer.key())
                            .update(values);
                }
            } else {
                // Reached when every stored entry is false, for example after an earlier start has
                // cleared them all.
                Snackbar.make(getView(), R.string.msg_select_participants, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the fragment's onCreateOptionsMenu, which adds the help item, would
        // not run.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.opts_startlist, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_list_group, container, false);
        progressView = view.findViewById(R.id.progressBar);
        emptyView = view.findViewById(R.id.empty);
        // The message is HTML. The two-argument fromHtml exists only from Android N, so older
        // versions use the one-argument form.
        String html = host.getResources().getString(R.string.msg_no_participants_ready_group);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            emptyView.setText(Html.fromHtml(html));
        } else {
            emptyView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        }
        eventKey = host.getIntent().getStringExtra(Utils.prefixWithPackage("EVENT_KEY"));
        categoryBox = view.findViewById(R.id.categorySelectorBox);
        categoryAdapter = new ArrayAdapter<>(host, android.R.layout.simple_spinner_item, new ArrayList<>());
        // Categories load asynchronously. With none, the selector hides and every start-stage
        // racer is loaded; on failure the error is reported and the same unfiltered load runs.
        // With categories, participants are loaded through the spinner's selection listener once
        // the spinner has items.
        FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
                .document(eventKey)
                .collection("categories")
                .orderBy("sequenceNum")
                .get().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        QuerySnapshot categories = task.getResult();
                        if (categories == null || categories.isEmpty()) {
                            categoryBox.setVisibility(View.GONE);
                            loadParticipants(null);
                        } else {
                            categoryBox.setVisibility(View.VISIBLE);
                            for (DocumentSnapshot documentSnapshot : categories.getDocuments()) {
                                ParticipantCategory category = documentSnapshot.toObject(ParticipantCategory.class);
                                if (category != null) {
                                    category.key(documentSnapshot.getId());
                                    categoryAdapter.add(category);
                                }
                            }
                            // A category restored from saved state is reselected by key, so the
                            // selection listener loads that category.
                            if (!TextUtils.isEmpty(currentCategory)) {
                                SpinnerAdapter adapter = categorySpinner.getAdapter();
                                for (int i = 0; i < adapter.getCount(); i++) {
                                    ParticipantCategory category = (ParticipantCategory) adapter.getItem(i);
                                    if (currentCategory.equals(category.key())) {
                                        categorySpinner.setSelection(i);
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        CrashReporter.reportError(task.getException());
                        loadParticipants(null);
                    }
                });
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner = view.findViewById(R.id.startingCategory);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ParticipantCategory category = (ParticipantCategory) categorySpinner.getItemAtPosition(position);
                // Each selection change reloads the list for the chosen category, and
                // loadParticipants records it as currentCategory.
                loadParticipants(category.key());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Clearing the category makes later lookups use the "NA" bucket.
                currentCategory = null;
            }
        });
        participantList = view.findViewById(R.id.list);
        participantList.setHasFixedSize(true);
        // This first adapter has no stage filter. It gives onStart an adapter to start and is
        // replaced when loadParticipants runs.
        Query ref = FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
                .document(eventKey)
                .collection("participants")
                .orderBy(Racer.FD_SEQUENCE_NUM);
        FirestoreRecyclerOptions.Builder<Racer> optionsBuilder = new FirestoreRecyclerOptions.Builder<>();
        optionsBuilder.setQuery(ref, documentSnapshot -> {
            Racer racer = documentSnapshot.toObject(Racer.class);
            if (racer != null) {
                racer.key(documentSnapshot.getId());
            }
            return racer;
        });
        FirestoreRecyclerOptions<Racer> options = optionsBuilder.build();
        participantAdapter = new StartListAdapter(options);
        participantList.setAdapter(participantAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(host);
        participantList.setLayoutManager(layoutManager);
        participantList.addItemDecoration(new DividerItemDecoration(host, layoutManager.getOrientation()));
        Button startButton = view.findViewById(R.id.doStart);
        startButton.setOnClickListener(this);
        return view;
    }

    class StartListAdapter extends FirestoreRecyclerAdapter<Racer, ParticipantViewHolder> {

        StartListAdapter(FirestoreRecyclerOptions<Racer> options) {
            super(options);
        }

        @Override
        protected void onBindViewHolder(ParticipantViewHolder holder, int position, Racer model) {
            Racer p = getItem(position);
            holder.setBib(p.getBib());
            holder.setName(p.getName());
            // The checkbox follows the current category's stored positions, so a recycled view
            // shows the check of the row it now holds.
            SparseBooleanArray selectedItems = selections.get(currentCategory == null ? "NA" : currentCategory);
            holder.setStarted(selectedItems != null && selectedItems.get(position));
        }

        @Override
        public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);

            return new ParticipantViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            // The layout id doubles as the view type, and onCreateViewHolder inflates that id
            // directly.
            return R.layout.item_start_list_group;
        }

        @Override
        public void onChildChanged(ChangeEventType type, DocumentSnapshot snapshot, int newIndex, int oldIndex) {
            // Checks are list positions, so they move with their racers when rows come, go or
            // move. Positions past the rows loaded so far (restored checks) wait for their rows.
            SparseBooleanArray selectedItems = selections.get(currentCategory == null ? "NA" : currentCategory);
            // CHANGED events keep positions as they are. For REMOVED at oldIndex 3, checks {2, 5}
            // become {2, 4}. For MOVED from 4 to 1, check 4 follows to 1, check 2 becomes 3 and
            // check 0 stays. For ADDED at 1, check 2 becomes 3, but checks at or past
            // getItemCount() - 1 keep their position. Only non-negative positions are kept.
            if (selectedItems != null && type != ChangeEventType.CHANGED) {
                SparseBooleanArray moved = new SparseBooleanArray();
                for (int i = 0; i < selectedItems.size(); i++) {
                    int position = selectedItems.keyAt(i);
                    if (type != ChangeEventType.ADDED && position == oldIndex) {
                        position = newIndex;
                    } else {
                        if (type != ChangeEventType.ADDED && position > oldIndex) position--;
                        if (type != ChangeEventType.REMOVED && position >= newIndex
                                && position < getItemCount() - 1) position++;
                    }
                    if (position >= 0) moved.put(position, selectedItems.valueAt(i));
                }
                // The shifted copy replaces the old array under the same key before the superclass
                // notifies the list.
                selections.put(currentCategory == null ? "NA" : currentCategory, moved);
            }
            super.onChildChanged(type, snapshot, newIndex, oldIndex);
        }
    }

    class ParticipantViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

        private TextView bibView;
        private TextView nameView;
        private CheckBox startCheckBox;

        ParticipantViewHolder(View view) {
            super(view);
            bibView = view.findViewById(R.id.bibNumber);
            nameView = view.findViewById(R.id.partyName);
            startCheckBox = view.findViewById(R.id.onStart);
            startCheckBox.setOnCheckedChangeListener(this);
        }

        /**
         * A null bib hides the view instead of showing empty text.
         */
        void setBib(Long bib) {
            bibView.setText(bib == null ? null : bib.toString());
            bibView.setVisibility(bib == null ? View.GONE : View.VISIBLE);
        }

        void setStarted(boolean started) {
            startCheckBox.setChecked(started);
        }

        void setName(String name) {
            nameView.setText(name);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The category's array is created on first use, under "NA" when no category is
            // selected, and the state is stored at this holder's current adapter position.
            SparseBooleanArray selectedItems = selections.get(currentCategory == null ? "NA" : currentCategory);
            if (selectedItems == null) {
                selectedItems = new SparseBooleanArray();
                selections.put(currentCategory == null ? "NA" : currentCategory, selectedItems);
            }
            selectedItems.put(getAdapterPosition(), isChecked);
        }
    }

}
