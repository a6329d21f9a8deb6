/*
 * Lists the events where the signed-in user holds a role, newest start first. Each new
 * EventAdapter queries every "roles" subcollection for documents whose id equals the current uid,
 * climbs from each match to its parent event document, fetches the events in parallel and re-sorts
 * the list as each fetch lands. The adapter is rebuilt when the view is created, when the shared
 * loading flag changes, and on an auth change while the list is empty. Tapping a row remembers the
 * event key and opens the editor; onResume then re-reads that one event to update or drop its row.
 */
package org.quavedex.touch2race;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.Observable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;
import app.timeslot.FragmentEventsListBinding;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.core.CrashReporter;

public class EventListFragment extends EventEditFragment {

    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authListener;
    private FragmentEventsListBinding binding;
    /**
     * Set by a row click before the editor opens and consumed in onResume; it stays set if no
     * adapter is attached yet.
     */
    private String pendingEventKey = null;
    /**
     * Scoped to the activity, so other fragments of the same activity share this flag.
     */
    private LoadingViewModel loadingViewModel;

    /**
     * Fires on any change of the flag. It resets the flag to false and installs a fresh adapter,
     * which reruns the role query and every event fetch.
     */
    Observable.OnPropertyChangedCallback loadingCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            loadingViewModel.loading.set(false);
            binding.recyclerView.setAdapter(new EventAdapter());
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        if (pendingEventKey != null) {
            // Refresh needs the current adapter, whose list holds the row for the edited event.
            EventAdapter eventAdapter = (EventAdapter) binding.recyclerView.getAdapter();
            if (eventAdapter != null) {
                // Re-reads only the edited event instead of rebuilding the whole list.
                eventAdapter.refreshEvent(pendingEventKey);
                pendingEventKey = null;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, keeping the auth listener and the loading
        // callback active only while the fragment is visible.
        auth.addAuthStateListener(authListener);

        loadingViewModel.loading.addOnPropertyChangedCallback(loadingCallback);
    }

    @Override
    public void onStop() {
        loadingViewModel.loading.removeOnPropertyChangedCallback(loadingCallback);
        auth.removeAuthStateListener(authListener);

        super.onStop();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireNonNull throws if the fragment is not attached to an activity.
        loadingViewModel = new ViewModelProvider(Objects.requireNonNull(getActivity())).get(LoadingViewModel.class);
        // Each new fragment starts from a cleared flag.
        loadingViewModel.loading.set(false);

        setHasOptionsMenu(false);
        auth = FirebaseAuth.getInstance();
        // Firebase calls an AuthStateListener on registration as well as on sign-in and sign-out.
        // Reloading only when the list is empty keeps an already filled list in place.
        authListener = firebaseAuth -> {
            EventAdapter eventAdapter = (EventAdapter) binding.recyclerView.getAdapter();
            if (eventAdapter != null && eventAdapter.getItemCount() == 0) {
                binding.recyclerView.setAdapter(new EventAdapter());
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        binding = FragmentEventsListBinding.inflate(inflater, container, false);
        View view = binding.getRoot();

        // progressBar is inherited, so the parent fragment's code can drive this layout's bar.
        progressBar = binding.progressBar;
        binding.recyclerView.setHasFixedSize(true);

        // The divider is added only when the inherited host is set.
        if (host != null) {
            binding.recyclerView.addItemDecoration(new DividerItemDecoration(host, DividerItemDecoration.VERTICAL));
        }
        // Creating the adapter starts the first load.
        binding.recyclerView.setAdapter(new EventAdapter());

        return view;
    }

    /**
     * RecyclerView adapter for a list of Events.
     */
    public class EventAdapter extends RecyclerView.Adapter<EventViewHolder> {

        /**
         * Filled asynchronously by the fetches started in the constructor; row positions always
         * follow its current sorted order.
         */
        private List<Event> events = Collections.synchronizedList(new ArrayList<>());

        EventAdapter() {
            // PREVENT keeps RecyclerView from restoring a saved scroll position onto a partly
            // loaded list; it switches to ALLOW after the last fetch completes.
            setStateRestorationPolicy(StateRestorationPolicy.PREVENT);
            // Get events based on user roles
            final List<DocumentReference> roleRequests = new ArrayList<>();
            // A collection-group query reads every subcollection named "roles" across all events,
            // capped at 1000 matches.
            Task<QuerySnapshot> roleRequest = FirebaseFirestore.getInstance()
                    .collectionGroup("roles")
                    .whereEqualTo("id", auth.getUid())
                    .limit(1000L).get();
            roleRequest.addOnSuccessListener(querySnapshot -> {
                if (!querySnapshot.isEmpty()) {
                    for (DocumentSnapshot q : querySnapshot.getDocuments()) {
                        // A role document sits at {event}/roles/{doc}: its parent is the roles
                        // collection, and that collection's parent is the event document.
                        roleRequests.add(q.getReference().getParent().getParent());
                    }
                }
            });
            roleRequest.addOnFailureListener(CrashReporter::reportError);
            // Runs after success or failure. After a failure roleRequests is still empty, so no
            // event is fetched and only the progress bar is hidden.
            roleRequest.addOnCompleteListener(task -> {
                // Load events based on role
                final int[] i = {0};
                // Fetches completed so far; the loop has already moved i past the last one.
                final int[] done = {0};
                // Issues every event read at once without waiting, so the reads finish in any
                // order.
                while (i[0] < roleRequests.size()) {
                    Task<DocumentSnapshot> eventRequest = roleRequests.get(i[0]).get();
                    eventRequest.addOnSuccessListener(snapshot -> {
                        if (snapshot.exists()) {
                            Event e = snapshot.toObject(Event.class);
                            if (e != null) {
                                e.key(snapshot.getId());
                                events.add(e);
                            }
                        }
                    });
                    eventRequest.addOnFailureListener(CrashReporter::reportError);
                    // A completion listener also runs when a fetch fails, so done still reaches
                    // the total if some events can't be read.
                    eventRequest.addOnCompleteListener(t -> {
                        // Fetches finish in any order, so the list is sorted again after each one.
                        // Comparing o2 to o1 puts the latest start first.
                        // Events without a start go last.
                        Collections.sort(events, (o1, o2) -> Objects.compare(o2.getStartAt(), o1.getStartAt(),
                                Comparator.nullsFirst(Comparator.<Timestamp>naturalOrder())));
                        // A full refresh, because each sort can move any row.
                        notifyDataSetChanged();
                        // With three role documents, ALLOW is set on the third completion,
                        // whichever fetch that is.
                        if (++done[0] == roleRequests.size()) {
                            setStateRestorationPolicy(StateRestorationPolicy.ALLOW);
                        }
                    });
                    i[0]++;
                }
                // Hidden once all reads are issued, not when they finish.
                binding.progressBar.setVisibility(View.GONE);
            });

        }

        @Override
        public int getItemViewType(int position) {
            // There is a single row type; its layout id doubles as the view type that
            // onCreateViewHolder inflates.
            return R.layout.item_event;
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            return new EventViewHolder(inflater.inflate(viewType, parent, false));
        }

        @Override
        public void onBindViewHolder(final EventViewHolder holder, final int position) {
            // When startAt is null, bindStartAt is skipped.
            final Event event = events.get(position);
            holder.bindTitle(event.getTitle());
            Timestamp startAt = event.getStartAt();
            if (startAt != null) {
                holder.bindStartAt(startAt.toDate());
            }
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        public Event getEvent(int position) {
            return events.get(position);
        }

        /** The row of the event with this key, or -1. */
        private int indexOf(String key) {
            // Linear scan by key; rows whose key is null never match, because key.equals(null) is
            // false.
            for (int j = 0; j < events.size(); j++) {
                if (key.equals(events.get(j).key())) {
                    return j;
                }
            }
            return -1;
        }

        /**
         * Works only for an event already in the list. It re-reads the event by key, then either
         * replaces its row or removes the row if the document no longer exists.
         */
        public void refreshEvent(String key) {
            // Held in an array so the success lambda can reassign it after looking the row up
            // again.
            final int[] i = {indexOf(key)};
            if (i[0] < 0) {
                return;
            }

            Task<DocumentSnapshot> eventRequest = FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
                    .document(key)
                    .get();
            eventRequest.addOnSuccessListener(snapshot -> {
                // Other fetches may have re-sorted the list meanwhile, so the row is found again.
                i[0] = indexOf(key);
                if (i[0] < 0) return;
                if (snapshot.exists()) {
                    Event e = snapshot.toObject(Event.class);
                    if (e != null) {
                        e.key(snapshot.getId());
                        // The replacement keeps the row's position; it is not re-sorted even if
                        // startAt changed.
                        events.set(i[0], e);
                        notifyItemChanged(i[0]);
                    }
                } else {
                    // A deleted document drops its row rather than leaving stale data.
                    events.remove(i[0]);
                    notifyItemRemoved(i[0]);
                }
            });
            eventRequest.addOnFailureListener(CrashReporter::reportError);
        }
    }

    /**
     * An inner, non-static class, so it can reach binding, pendingEventKey and getString of the
     * fragment.
     */
    class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleView;

        private TextView startAtView;

        EventViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            titleView = itemView.findViewById(R.id.title);
            startAtView = itemView.findViewById(R.id.startAt);
        }

        @SuppressLint("StringFormatInvalid")
        void bindStartAt(Date startAt) {
            Calendar start = Calendar.getInstance();
            start.setTime(startAt);
            // Date in the locale's short style, time in 24-hour HH:mm (for example 14:05); the two
            // are joined through the common_date_24h_format string resource.
            DateFormat shortDateFormat =  DateFormat.getDateInstance(DateFormat.SHORT);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            startAtView.setText(getString(R.string.common_date_24h_format,
                    shortDateFormat.format(start.getTime()),
                    timeFormat.format(start.getTime())));
        }

        void bindTitle(String title) {
            titleView.setText(title);
        }

        @Override
        public void onClick(View v) {
            EventAdapter eventAdapter = (EventAdapter) binding.recyclerView.getAdapter();
            if (eventAdapter != null) {
                // The absolute adapter position is the index into the adapter's list.
                Event event = eventAdapter.getEvent(getAbsoluteAdapterPosition());
                if (event.key() != null) {
                    // Remembered so the row is refreshed when the fragment resumes after the
                    // editor.
                    pendingEventKey = event.key();
                    openEventEditor(event);
                } else {
                    // An event without a key is reported instead of opened, since the editor and
                    // refreshEvent rely on the key.
                    CrashReporter.reportError(new IllegalStateException());
                }
            }
        }
    }
}
