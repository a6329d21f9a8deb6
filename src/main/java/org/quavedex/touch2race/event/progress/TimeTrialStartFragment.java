/*
 * Runs a time-trial start: a live list of racers still in the start stage, one swipe per racer to
 * record that racer's start, and a countdown to the next start. A Firestore snapshot listener
 * fills the category spinner; choosing a category calls loadStartList, which swaps in a new
 * FirebaseUI adapter filtered by that category. assignStartTime stamps the swiped racer, writes it
 * to Firestore and restarts the countdown through updateTimer. The countdown state (duration, time
 * left, last tick time) and the chosen category are saved in the instance state and restored on
 * recreation. onCreateView must run before loadStartList or any timer action, since those use the
 * views and eventKey it sets.
 */
package org.quavedex.touch2race.event.progress;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.quavedex.touch2race.ActivityHostFragment;
import org.quavedex.touch2race.SimpleTipsActivity;
import org.quavedex.touch2race.dialog.TimerDialog;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.model.ParticipantCategory;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.widget.DataObserver;

public class TimeTrialStartFragment extends ActivityHostFragment implements TimerDialog.TimeSelectedListener {

    /**
     * Replaced by loadStartList on every category change; the old one is detached first.
     */
    private StartListAdapter adapter;

    private String eventKey;
    /**
     * Current category filter; null means racers of all categories. Saved under CURRENT_CATEGORY
     * and restored in onCreateView.
     */
    private String categoryId;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private Spinner categorySpinner;
    private LinearLayout categorySelectorBox;
    private ArrayAdapter<ParticipantCategory> categoryAdapter;
    /**
     * Removed in onDestroy so the category listener stops receiving snapshots.
     */
    private ListenerRegistration categoryRegistration;
    private Query categoryQuery;
    /**
     * Reports listener errors and otherwise appends each newly added category to the spinner, in
     * snapshot order. The first snapshot reports every existing document as added, so the spinner
     * starts with the full ordered list; modified or removed documents leave the spinner
     * unchanged.
     */
    private EventListener<QuerySnapshot> categoryListener = new EventListener<QuerySnapshot>() {

        @Override
        public void onEvent(@Nullable QuerySnapshot values,
                            @Nullable FirebaseFirestoreException e) {

            if (e != null) {
                CrashReporter.reportError(e);
                return;
            }

            if (values != null && !values.isEmpty()) {
                for (DocumentChange dc : values.getDocumentChanges()) {
                    if (dc.getType() == DocumentChange.Type.ADDED) {
                        QueryDocumentSnapshot ds = dc.getDocument();
                        ParticipantCategory pc = ds.toObject(ParticipantCategory.class);
                        // The document id becomes the category key, which loadStartList compares
                        // with the racers' categoryId field.
                        pc.key(ds.getId());
                        categoryAdapter.add(pc);
                    }
                }
            }
        }
    };

    class StartViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView bibView;

        StartViewHolder(View itemView) {
            super(itemView);
            bibView = itemView.findViewById(R.id.bibNumber);
            nameView = itemView.findViewById(R.id.partyName);
        }

        /**
         * A null bib clears the text and hides the view, so the row's layout shows only the name.
         */
        void setBib(Long bib) {
            bibView.setText(null != bib ? bib.toString() : null);
            bibView.setVisibility(null != bib ? View.VISIBLE : View.GONE);
        }

        void setName(String name) {
            nameView.setText(name);
        }
    }

    /**
     * Rows come straight from the Firestore query and change live as matching documents are added,
     * changed or removed.
     */
    private class StartListAdapter extends FirestoreRecyclerAdapter<Racer, StartViewHolder> {

        public StartListAdapter(FirestoreRecyclerOptions<Racer> options) {
            super(options);
        }

        @Override
        protected void onBindViewHolder(@androidx.annotation.NonNull StartViewHolder holder,
                int position, @androidx.annotation.NonNull Racer model) {
            holder.setBib(model.getBib());
            holder.setName(model.getName());
        }

        @androidx.annotation.NonNull
        @Override
        public StartViewHolder onCreateViewHolder(
                @androidx.annotation.NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new StartViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            // The layout id doubles as the view type, so onCreateViewHolder inflates it directly.
            return R.layout.item_start_list_tt;
        }
    }

    private CountDownTimer timer;
    private TextView timerView;
    /**
     * Chosen countdown length, 60000 ms (one minute) unless onDurationSelected changes it.
     */
    private long timerDurationMillis = 60000L;
    /**
     * Milliseconds left as of the latest tick; stays 0 while the countdown has never run.
     */
    private long remainingMillis = 0L;
    /**
     * Wall-clock time of the latest tick rather than of the start, so after recreation the time
     * elapsed since that tick can be subtracted.
     */
    private long timerStartedAt = 0L;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Example: saved TIMER 30000 and a recreation 12000 ms after the last tick give 18000 ms,
        // and the countdown resumes at 0:18. If more than 30000 ms had passed, the result is not
        // positive and no countdown starts.
        if (null != savedInstanceState) {
            // The timer might also have never been started
            timerDurationMillis = savedInstanceState.getLong("TIMER_TIME");
            remainingMillis = savedInstanceState.getLong("TIMER");
            if (remainingMillis > 0L) {
                timerStartedAt = savedInstanceState.getLong("TIMER_AT");
                // The countdown goes on from the time left now.
                remainingMillis -= System.currentTimeMillis() - timerStartedAt;
                if (remainingMillis > 0L) {
                    startCountdown();
                }
            }
        }
    }

    /**
     * Same gesture rules as the list's rows need: no dragging, swipe toward the end edge only, and
     * a finished swipe records that racer's start.
     */
    private class SwipeCallback extends ItemTouchHelper.Callback {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.END);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            assignStartTime(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void onCreateOptionsMenu(@androidx.annotation.NonNull Menu menu, @androidx.annotation.NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.opts_startlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@androidx.annotation.NonNull MenuItem item) {
        int id = item.getItemId();
        if (id != R.id.menu_help) {
            return super.onOptionsItemSelected(item);
        }
        Intent intent = new Intent(requireActivity(), SimpleTipsActivity.class);
        intent.putExtra("app.racetime.tips.TEXT",
                        getString(R.string.tipsStartListText));
        startActivity(intent);
        return true;
    }

    /**
     * Points the list at racers still in the start stage, ordered by sequence number, optionally
     * limited to one category. The old adapter is fully detached before the new one is attached,
     * and the empty view and data observer are settled only after a one-time read of the same
     * query completes.
     */
    private void loadStartList(String categoryId) {
        this.categoryId = categoryId;
        Query query;

        // The two queries differ only in the categoryId filter.
        if (null == categoryId) {
            query = FirebaseFirestore.getInstance()
                    .collection(EventCollectionName.collectionName())
                    .document(eventKey)
                    .collection("participants")
                    .whereEqualTo("stage", Racer.STAGE_START) // limit to needed racers only
                    .orderBy(Racer.FD_SEQUENCE_NUM);
        } else {
            query = FirebaseFirestore.getInstance()
                    .collection(EventCollectionName.collectionName())
                    .document(eventKey)
                    .collection("participants")
                    .whereEqualTo("stage", Racer.STAGE_START) // limit to needed racers only
                    .whereEqualTo("categoryId", categoryId)
                    .orderBy(Racer.FD_SEQUENCE_NUM);
        }

        FirestoreRecyclerOptions.Builder<Racer> builder;
        builder = new FirestoreRecyclerOptions.Builder<Racer>();
        // Tying the options to this fragment makes FirebaseUI start and stop listening with the
        // fragment's lifecycle.
        builder = builder.setLifecycleOwner(this);
        builder = builder.setQuery(query,
                (ds) -> {
                    Racer r = ds.toObject(Racer.class);
                    r.key(ds.getId());
                    return r;
                });
        FirestoreRecyclerOptions<Racer> options = builder.build();

        if (null != adapter) {
            try {
                // RecyclerView's observable throws IllegalStateException when unregistering an
                // observer that was never registered, which happens if the earlier load had not
                // completed yet.
                adapter.unregisterAdapterDataObserver(adapterObserver);
            } catch (IllegalStateException ignore) {
                // no observer
            }
            adapter.stopListening();
            // Else the lifecycle would start the replaced adapter again at the next onStart.
            getLifecycle().removeObserver(adapter);
        }
        adapter = new StartListAdapter(options);
        recyclerView.setAdapter(adapter);
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // A separate one-time read marks the end of the first load, since the adapter's own
        // listener gives no single completion point.
        Task<QuerySnapshot> done;
        done = query.get();
        done = done.addOnCompleteListener(value -> {
            progressBar.setVisibility(View.INVISIBLE);
            // The empty view is hidden while loading and decided here from the rows the adapter
            // holds at this moment.
            emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            try {
                // Registering an observer that is already registered throws IllegalStateException,
                // which is swallowed here.
                adapter.registerAdapterDataObserver(adapterObserver);
            } catch (IllegalStateException ignore) {
                // no observer
            }
        });
        // The complete listener also runs on failure, so the progress bar is hidden either way;
        // this only adds the error report.
        done.addOnFailureListener(CrashReporter::reportError);
    }

    @Override
    public View onCreateView(@androidx.annotation.NonNull LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        // Restored before the spinner exists so categoryListCheck can reselect the same category.
        if (null != savedInstanceState) {
            categoryId = savedInstanceState.getString("CURRENT_CATEGORY");
        }

        View rootView = inflater.inflate(R.layout.fragment_start_list_tt, container, false);

        progressBar = rootView.findViewById(R.id.progressBar);
        emptyView = rootView.findViewById(R.id.empty);
        String noParticipantsMessage = host.getResources()
                .getString(R.string.msg_no_participants_ready);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            emptyView.setText(Html.fromHtml(noParticipantsMessage));
        } else {
            emptyView.setText(Html.fromHtml(noParticipantsMessage, Html.FROM_HTML_MODE_LEGACY));
        }

        // Must be set before the category query below and before any loadStartList call, since
        // every Firestore path here is built from it.
        eventKey = host.getIntent().getStringExtra(Utils.prefixWithPackage("EVENT_KEY"));
        categorySelectorBox = rootView.findViewById(R.id.categorySelectorBox);
        categoryAdapter = new ArrayAdapter<>(host,
                android.R.layout.simple_spinner_item, new ArrayList<>());
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categoryQuery = FirebaseFirestore.getInstance()
                .collection(EventCollectionName.collectionName())
                .document(eventKey)
                .collection("categories")
                .orderBy("sequenceNum");
        // The snapshot listener fills the spinner, while the one-time read below only decides
        // whether the selector is shown and which entry to reselect.
        categoryRegistration = categoryQuery.addSnapshotListener(categoryListener);
        categoryQuery.get().addOnCompleteListener(this::categoryListCheck);
        categorySpinner = rootView.findViewById(R.id.startingCategory);
        categorySpinner.setAdapter(categoryAdapter);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ParticipantCategory pc = (ParticipantCategory) parent.getItemAtPosition(position);
                // Every selection reloads the start list for that category's key.
                loadStartList(pc.key());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection the list falls back to racers of every category.
                loadStartList(null);
            }
        });

        recyclerView = rootView.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(host);
        recyclerView.setLayoutManager(llm);
        recyclerView.addItemDecoration(new DividerItemDecoration(host, llm.getOrientation()));
        new ItemTouchHelper(new SwipeCallback()).attachToRecyclerView(recyclerView);

        timerView = rootView.findViewById(R.id.timerView);
        Button reset = rootView.findViewById(R.id.timerReset);
        // Reset restarts the countdown from the full duration while any racer is listed, otherwise
        // stops it at zero.
        reset.setOnClickListener(view -> updateTimer(0));

        Button set = rootView.findViewById(R.id.timerSet);
        set.setOnClickListener(view -> {
            // The dialog is seeded with the current duration in seconds; the fragment implements
            // TimerDialog.TimeSelectedListener, whose onDurationSelected stores the new value.
            TimerDialog td = TimerDialog.newInstance(this.timerDurationMillis / 1000L);
            td.show(host.getSupportFragmentManager(), TimerDialog.class.getSimpleName());
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onActivityCreated and onCreateView.
        outState.putLong("TIMER", remainingMillis);
        outState.putLong("TIMER_AT", timerStartedAt);
        outState.putLong("TIMER_TIME", timerDurationMillis);
        outState.putString("CURRENT_CATEGORY", categoryId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Examples: with 3 rows and leaving 1, 3 > 1 restarts the countdown at the full duration; with
     * 1 row and leaving 1, 1 > 1 is false, so it stops and shows zero.
     */
    private void updateTimer(int leaving) {
        // With nobody left to start, the countdown stops and the display shows zero; otherwise it
        // starts again from the full chosen duration. leaving counts racers still listed but
        // already started.
        if (adapter.getItemCount() > leaving) {
            remainingMillis = timerDurationMillis;
            // Start the counter
            startCountdown();
        } else {
            if (null != timer) {
                timer.cancel();
            }
            timerView.setText(R.string.event_progress_tt_zero_time);
        }
    }

    /**
     * Keeps the screen on while a countdown runs, so the starter can read it.
     */
    public void setInteractive(boolean interactive) {
        // Without a host activity there is no window whose flag could change.
        if (null == host) {
            return;
        }
        if (interactive) {
            host.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            host.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Does nothing until onCreateView has set timerView. Any running countdown is cancelled first,
     * so only one timer updates the display.
     */
    private void startCountdown() {
        if (null != timerView) {
            if (null != timer) {
                timer.cancel();
            }
            setInteractive(true);
            timer = new CountDownTimer(
                remainingMillis == 0L ? 60000L : remainingMillis, 1000L) {
                public void onTick(long millisUntilFinished) {
                    // Recording the tick time with the remaining value keeps the pair saved by
                    // onSaveInstanceState consistent for the restore arithmetic.
                    timerStartedAt = System.currentTimeMillis();
                    remainingMillis = millisUntilFinished;
                    // Example: 75000 ms gives minutes 1 and seconds 75 - 60 = 15, shown as "1:15";
                    // 65000 ms gives "1:05" through the zero padding.
                    Long minutes = (remainingMillis / 1000L / 60L);
                    Long seconds = ((remainingMillis / 1000L) - (minutes * 60L));
                    StringBuilder sb = new StringBuilder();
                    sb.append(minutes.toString());
                    sb.append(":");
                    if (seconds < 10L) {
                        sb.append("0");
                    }
                    sb.append(seconds.toString());
                    timerView.setText(sb.toString());
                }

                public void onFinish() {
                    timerView.setText(R.string.event_progress_tt_zero_time);
                    // Clearing the keep-screen-on flag lets the screen time out again once the
                    // countdown reaches zero.
                    setInteractive(false);
                }
            };
            timer.start();
        }
    }

    /**
     * Records the swiped racer's start: it changes the Racer the adapter parsed from its snapshot,
     * vibrates, restarts the countdown, then writes the racer's map to Firestore.
     */
    public void assignStartTime(int adapterPosition) {

        Racer racer = adapter.getItem(adapterPosition);
        // One Calendar instant feeds both orderByTime and startTime, so the two fields agree.
        Calendar calendar = Calendar.getInstance();
        racer.setOrderByTime(calendar.getTimeInMillis());
        racer.setStartTime(new com.google.firebase.Timestamp(calendar.getTime()));

        // Only the first "1_" is replaced, e.g. "1_1_x" becomes "0_1_x"; sequenceActive is then
        // built from the orderByTime set just above.
        racer.setSequenceStart(racer.getSequenceStart().replaceFirst("1_", "0_"));
        racer.setSequenceActive("START_o_999_o_" + racer.getOrderByTime());
        racer.setStage(Racer.STAGE_DISTANCE);
        Map<String, Object> map = racer.toMap();

        // Provide short instantaneous feedback on swipe
        Vibrator vibrator = (Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE);
        if (null != vibrator) {
            vibrator.vibrate(100L);
        }

        // Start the group timer
        updateTimer(1);

        updateParticipant(map, racer);
    }

    /**
     * update changes only the fields in the map; a failed write, such as for a missing document,
     * is reported and nothing is rolled back.
     */
    private void updateParticipant(Map<String, Object> map, Racer racer) {
        FirebaseFirestore.getInstance()
                .collection(EventCollectionName.collectionName())
                .document(eventKey)
                .collection("participants")
                .document(racer.key())
                .update(map)
                .addOnFailureListener(CrashReporter::reportError);
    }

    /**
     * Decides from a one-time read of the categories whether the selector is shown. With no
     * categories the list loads for all racers; otherwise a saved category is reselected by key,
     * and without one the spinner's own selection drives loadStartList.
     */
    private void categoryListCheck(
            Task<QuerySnapshot> categoriesTask) {

        if (categoriesTask.isSuccessful()) {
            QuerySnapshot categories = categoriesTask.getResult();

            if (categories.isEmpty()) {
                categorySelectorBox.setVisibility(View.GONE);
                loadStartList(null);
            } else {
                categorySelectorBox.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(categoryId)) {
                    // Restore the previously selected category
                    SpinnerAdapter adapter = categorySpinner.getAdapter();
                    // The saved category is only found if the snapshot listener has already added
                    // it to the spinner's adapter.
                    for (int i = 0; i < adapter.getCount(); ++i) {
                        ParticipantCategory pc = (ParticipantCategory) adapter.getItem(i);
                        if (categoryId.equals(pc.key())) {
                            categorySpinner.setSelection(i);
                            break;
                        }
                    }
                }
            }
        } else {
            CrashReporter.reportError(categoriesTask.getException());
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the countdown, stops the category listener and detaches the data observer, so
        // none of them run after the fragment is destroyed.
        if (null != timer) {
            timer.cancel();
        }
        if (null != categoryRegistration) {
            categoryRegistration.remove();
        }
        if (null != adapter) {
            try {
                adapter.unregisterAdapterDataObserver(adapterObserver);
            } catch (IllegalStateException ignore) {
                // no observer
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDurationSelected(long durationSeconds) {
        timerDurationMillis = durationSeconds * 1000L;
    }

    /**
     * Called when the adapter's data changes, and shows the empty message whenever the list has no
     * rows left.
     */
    private DataObserver adapterObserver = new DataObserver() {
        @Override
        public void onDataChanged() {
            emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    };
}
