/*
 * Shows an event's participant categories as swipeable rows and mass-starts a category when its
 * row is swiped to the end. onCreateView builds the view model, which loads categories and racers
 * for the event key taken from the activity intent, and its observer toggles the empty message
 * from that category-to-racers map. syncAdapter reconciles the list rows with the keys of that
 * map. A swipe calls startParticipant, which hands the category's racers and one shared start time
 * to StartTimeTask for background Firestore writes, then removes the category from both the map
 * and the list. onCreateView must have run with a non-null host before any swipe, since it sets
 * massAdapter, viewModel and eventKey.
 */
package org.quavedex.touch2race.event.progress;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;
import app.timeslot.StartListMassBinding;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.quavedex.touch2race.ActivityHostFragment;
import org.quavedex.touch2race.SimpleTipsActivity;
import org.quavedex.touch2race.event.progress.category.CategoryViewModel;
import org.quavedex.touch2race.event.progress.category.ParticipantsLiveData;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.util.CollectionUtils;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.model.KeyedEntity;
import org.quavedex.touch2race.model.ParticipantCategory;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.repository.EventCollectionName;

public class MassStartFragment extends ActivityHostFragment {

    /**
     * Set in onCreateView; its participants map is read by startParticipant and written back there
     * after a category is started.
     */
    private CategoryViewModel viewModel;
    /**
     * Read from the host activity's intent; names the event document whose participants
     * subcollection gets the start-time writes.
     */
    private String eventKey;

    private StartListMassBinding binding;
    /**
     * Set only when onCreateView gets past its host check; startParticipant and the swipe callback
     * depend on it.
     */
    private MassAdapter massAdapter;

    /**
     * Makes the rows match the categories in the map. Example: rows A, B, C and map keys B, D give
     * B replaced in place, D appended, then A and C removed, leaving B, D. A null or empty map
     * clears every row.
     */
    public static void syncAdapter(RecyclerView list, ParticipantsLiveData data) {

        // Without a MassAdapter attached there is nothing to reconcile.
        MassAdapter adapter = (MassAdapter) list.getAdapter();
        if (null == adapter) {
            return;
        }

        // The categories not received in the map should
        // be scheduled for removal from the adapter

        // Keep track of the categories in the adapter for
        // quick reference and for removing some data from the adapter
        Set<String> categoryKeys = new HashSet<>();
        // The key set is taken before any change, so anything left in it after the next loop is a
        // row whose category is absent from the new data.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ParticipantCategory pc = adapter.getItem(i);
            categoryKeys.add(pc.key());
        }

        Map<ParticipantCategory, Set<Racer>> mapData =
                                                 data.getValue();

        if (!CollectionUtils.isEmptyMap(mapData)) {
            for (ParticipantCategory pc : mapData.keySet()) {
                // Update existing items if already in the adapter
                // but add a new one if not present and make a
                // mark on the fact the key was processed
                adapter.addItem(pc);
                // Removing a key that was never in the set, such as a new category, does nothing.
                categoryKeys.remove(pc.key());
            }
            // Remove the categories missing from the new data
            while (!categoryKeys.isEmpty()) {
                // The loop always ends: every key left came from an existing row, and addItem only
                // replaces or appends, so each such key still has a row to remove.
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    ParticipantCategory pc = adapter.getItem(i);
                    if (categoryKeys.contains(pc.key())) {
                        adapter.removeItem(i);
                        categoryKeys.remove(pc.key());
                        // Restarting the scan after each removal is needed because removeItem
                        // shifts later rows down, and the old index would skip the next one.
                        break;
                    }
                }
            }
        } else {
            // No data received: clear the adapter
            adapter.clear();
        }
    }

    /**
     * Holds one row's title view, looked up once when the holder is built.
     */
    class MassViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        MassViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
        }

        void setTitle(String title) {
            titleView.setText(title);
        }
    }

    /**
     * Keeps the categories in display order, with at most one row per category key because addItem
     * replaces instead of duplicating.
     */
    class MassAdapter extends RecyclerView.Adapter<MassViewHolder> {

        private ArrayList<ParticipantCategory> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * A null item is ignored. A category whose key already has a row replaces that row in
         * place and only that position is redrawn; any other is appended and announced as an
         * insert at the end.
         */
        void addItem(ParticipantCategory item) {
            if (null == item) {
                return;
            }
            for (int i = 0; i < items.size(); i++) {
                ParticipantCategory pc = items.get(i);
                if (pc.key().equals(item.key())) {
                    items.set(i, item);
                    notifyItemChanged(i);
                    return;
                }
            }
            items.add(item);
            notifyItemInserted(items.size() - 1);
        }

        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        public ParticipantCategory getItem(int position) {
            return items.get(position);
        }

        @Override
        public void onBindViewHolder(MassViewHolder holder, int position) {
            ParticipantCategory pc = getItem(position);
            holder.setTitle(pc.getName());
        }

        @androidx.annotation.NonNull
        @Override
        public MassViewHolder onCreateViewHolder(
        @androidx.annotation.NonNull ViewGroup parent, int viewType) {
            // viewType is the layout resource id returned by getItemViewType, so it can be
            // inflated directly.
            View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new MassViewHolder(v);
        }

        void removeItem(int position) {
            items.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the same layout, and returning its id lets onCreateViewHolder inflate
            // it without a lookup.
            return R.layout.item_start_list_mass;
        }
    }

    /**
     * Rows cannot be dragged (onMove refuses and no drag flags are set) and can only be swiped
     * toward the end edge; a finished swipe starts that category.
     */
    private class MassSwipeCallback extends ItemTouchHelper.Callback {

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
            startParticipant(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@androidx.annotation.NonNull Menu menu, @androidx.annotation.NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.opts_startlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@androidx.annotation.NonNull MenuItem item) {
        int id = item.getItemId();
        // Only the help item is handled here; any other goes to the default handling.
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
     * Expects params in this order: event key String, Calendar, Set of Racer. Every racer gets the
     * same start time. Each update is sent without waiting for its result, and onPostExecute does
     * nothing.
     */
    static class StartTimeTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {

            String eventKey = (String) params[0];
            Calendar calendar = (Calendar) params[1];
            // The millisecond value as text, used to build sequenceActive below.
            String theTime = String.valueOf(calendar.getTimeInMillis());
            Timestamp startTime;
            startTime = new Timestamp(calendar.getTime());

            @SuppressWarnings("unchecked")
            Set<Racer> racers = (Set<Racer>) params[2];

            // A null or empty set writes nothing.
            if (!CollectionUtils.isEmpty(racers)) {

                CollectionReference firestoreParticipants = FirebaseFirestore.getInstance()
                        .collection(EventCollectionName.collectionName())
                        .document(eventKey)
                        .collection("participants");
                for (Racer racer : racers) {

                    Map<String, Object> map = new HashMap<>();
                    map.put("startTime", startTime);
                    map.put(Racer.FD_ORDER_BY_TIME, calendar.getTimeInMillis());
                    // With a time of 5000 ms this stores "START_o_999_o_5000".
                    map.put("sequenceActive", "START_o_999_o_" + theTime);

                    // Only the first "1_" is swapped: "1_1_x" becomes "0_1_x", and a value without
                    // "1_" is stored unchanged.
                    map.put("sequenceStart", racer.getSequenceStart().replaceFirst("1_",
                        "0_"));
                    map.put("stage", Racer.STAGE_DISTANCE);

                    // update changes only the fields in the map and, per Firestore, fails if the
                    // participant document does not exist.
                    firestoreParticipants.document(racer.key()).update(map);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // ignore
        }
    }

    /**
     * Starts every racer of the category at this row: it finds the map entry with the same key,
     * and only if that entry has racers it vibrates, queues the Firestore writes, and drops the
     * entry from the map and the row from the list.
     */
    public void startParticipant(int position) {

        KeyedEntity category = massAdapter.getItem(position);
        if (null == category) {
            return;
        }

        // Taken once, so every racer in the category gets exactly this instant.
        Calendar calendar = Calendar.getInstance();

        Vibrator vibrator = (Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE);
        Map<ParticipantCategory, Set<Racer>> mapData = viewModel.participants.getValue();

        if (!CollectionUtils.isEmptyMap(mapData)) {

            Iterator<Map.Entry<ParticipantCategory, Set<Racer>>> hmIterator = mapData.entrySet().iterator();
            while (hmIterator.hasNext()) {
                Map.Entry<ParticipantCategory, Set<Racer>> mapElement = hmIterator.next();

                // Matched by key rather than by object, since the map's keys need not be the same
                // instances as the adapter's rows.
                if (mapElement.getKey().key().equals(category.key())) {

                    Set<Racer> racers = mapElement.getValue();

                    if (!CollectionUtils.isEmpty(racers)) {
                        // Provide short instantaneous feedback on swipe
                        if (null != vibrator) {
                            vibrator.vibrate(100L);
                        }

                        new StartTimeTask().execute(eventKey, calendar, racers);
                        // Removing through the iterator is what allows the map to change while its
                        // entry set is being walked.
                        hmIterator.remove();
                        massAdapter.removeItem(position);
                    }
                }
            }

            // Passing the changed map back to the LiveData runs its observers again, so the empty
            // text in onCreateView appears once the last category is gone.
            viewModel.participants.setValue(mapData);
        }
        // A row that was not started comes back from its swipe.
        if (position < massAdapter.getItemCount() && massAdapter.getItem(position) == category) {
            massAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public View onCreateView(@androidx.annotation.NonNull LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        binding = StartListMassBinding.inflate(getLayoutInflater(),
                                       container,
                                       false);
        View root = binding.getRoot();

        // Without a host activity the bare view is returned, and neither the view model, the list
        // adapter nor the swipe handler is set up.
        if (null == host) {
            return root;
        }

        // Scoped to this fragment, so the view model is reused for as long as the fragment's
        // ViewModelStore lives.
        viewModel = new ViewModelProvider(this).get(CategoryViewModel.class);

        // The lifecycle owner lets the binding follow LiveData values from the view model.
        binding.setLifecycleOwner(this);
        binding.setViewModel(viewModel);

        eventKey = host.getIntent().getStringExtra(Utils.prefixWithPackage("EVENT_KEY"));
        String noParticipantsMessage;
        noParticipantsMessage = host.getResources().getString(R.string.
                msg_no_participants_ready_mass);
        // Both branches render the same HTML message; the single-argument fromHtml is for API
        // levels below N.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            binding.emptyText.setText(Html.fromHtml(noParticipantsMessage));
        } else {
            binding.emptyText.setText(Html.fromHtml(noParticipantsMessage, Html.FROM_HTML_MODE_LEGACY));
        }
        // Loading starts before the observer is attached; a value set before then is still
        // delivered once the observer becomes active.
        viewModel.loadCategories(eventKey);

        LiveData<Map<ParticipantCategory, Set<Racer>>> participants = viewModel.participants;
        participants.observe(getViewLifecycleOwner(), participantsByCategory -> {
            // The empty text stays shown while the map is null or empty.
            if (null != participantsByCategory && !participantsByCategory.isEmpty()) {
                viewModel.emptyVisible.set(false);
            } else {
                viewModel.emptyVisible.set(true);
            }
        });

        binding.list.setHasFixedSize(true);
        massAdapter = new MassAdapter();
        binding.list.setAdapter(massAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(host);
        binding.list.setLayoutManager(llm);
        binding.list.addItemDecoration(new DividerItemDecoration(host, llm.getOrientation()));
        new ItemTouchHelper(new MassSwipeCallback()).attachToRecyclerView(binding.list);

        // A one-time read used only to hide the progress bar once the participants can be fetched;
        // on failure the error is reported and the progress bar stays shown.
        FirebaseFirestore.getInstance()
           .collection(EventCollectionName.collectionName())
                .document(eventKey)
                .collection("participants")
                .get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                binding.progressBar.setVisibility(View.INVISIBLE);
            } else {
                CrashReporter.reportError(task.getException());
            }
        });

        return root;
    }
}
