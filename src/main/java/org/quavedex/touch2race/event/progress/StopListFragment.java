/*
 * Shows an event's participants whose stage is STAGE_DISTANCE, ordered by FD_ORDER_BY_TIME, in a
 * live Firestore list, and turns gestures on that list into writes. A finish writes the
 * participant update and a result document in one batch. A false start clears the start fields and
 * offers an undo that restores the captured values. Either change removes the participant from the
 * query. The selectedKeys set is shared by the view holders, the adapter and the action mode until
 * the chosen racers go to SetTimeActivity. The timestamp button adds "now" to the event's
 * timestamps, which SetTimeActivity lists.
 */
package org.quavedex.touch2race.event.progress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;

import app.timeslot.StopListBinding;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.Timestamp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.WriteBatch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quavedex.touch2race.ActivityHostFragment;
import org.quavedex.touch2race.SimpleTipsActivity;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.model.Result;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.widget.DataObserver;
import org.quavedex.touch2race.widget.SelectableViewHolder;

/**
 * Lists the participants on course. Swiping an item towards the end records its finish, swiping
 * towards the start marks a false start. A long click starts selecting participants whose finish
 * time can then be set in {@link SetTimeActivity}.
 */
public class StopListFragment extends ActivityHostFragment {
  private StopListBinding binding;
  private FirebaseAnalytics analytics;
  private ActiveParticipantAdapter participantAdapter;
  private String eventKey;
  /**
   * Shows the empty text while the adapter holds no items. It is registered only after the first
   * load completes, so the text does not appear before data has arrived.
   */
  private DataObserver emptyStateObserver = new DataObserver() {
    @Override
    public void onDataChanged() {
      binding.emptyText.setVisibility(participantAdapter.getItemCount() > 0 ? View.GONE :
              View.VISIBLE);
    }
  };

  /**
   * Saves the dismissal under "finishHelpDismissed" in the activity's private preferences, which
   * onCreateView checks. Every finish swipe also calls this, so the help stays hidden once a
   * finish has been recorded.
   */
  private void hideFinishHelp() {
    binding.helpFinishLayout.setVisibility(View.GONE);
    requireActivity().getPreferences(Context.MODE_PRIVATE).edit()
            .putBoolean("finishHelpDismissed", true)
            .apply();
  }

  /**
   * The old values are captured before the write so the undo can restore them. The update clears
   * the start time and the ordering field, sets the stage to STAGE_START and sequenceActive to
   * "_o_", and turns the first "0_" in sequenceStart into "1_", so "0_5" becomes "1_5".
   */
  private void markFalseStart(int position) {
    Racer racer = participantAdapter.getItem(position);
    Timestamp startTime = racer.getStartTime();
    Long orderByTime = racer.getOrderByTime();
    String sequenceActive = racer.getSequenceActive();
    String sequenceStart = racer.getSequenceStart();
    String stage = racer.getStage();

    DocumentReference participantDoc = FirebaseFirestore.getInstance()
            .collection(EventCollectionName.collectionName())
            .document(eventKey)
            .collection("participants")
            .document(racer.key());
    Map<String, Object> updatePostStart = new HashMap<>();
    updatePostStart.put("startTime", null);
    updatePostStart.put(Racer.FD_ORDER_BY_TIME, null);
    updatePostStart.put("stage", Racer.STAGE_START);
    updatePostStart.put("sequenceActive", "_o_");
    if (sequenceStart != null) {
      updatePostStart.put("sequenceStart", sequenceStart.replaceFirst("0_", "1_"));
    }
    Task<Void> writeTask = participantDoc.update(updatePostStart);
    // The snackbar appears only after the write succeeds and only while host is set. The undo
    // reuses the same map and overwrites each key with its captured value.
    writeTask.addOnSuccessListener(unused -> {   // success
      if (host != null) {
        Snackbar message = Snackbar.make(host.findViewById(R.id.coordinator),
                getString(R.string.msg_false_start), Snackbar.LENGTH_LONG);
        message.setAction(getString(R.string.common_undo), (undoView) -> {
          updatePostStart.put("startTime", startTime);
          updatePostStart.put(Racer.FD_ORDER_BY_TIME, orderByTime);
          updatePostStart.put("sequenceActive", sequenceActive);
          updatePostStart.put("sequenceStart", sequenceStart);
          updatePostStart.put("stage", stage);
          participantDoc.update(updatePostStart).addOnFailureListener(CrashReporter::reportError);
        });
        message.show();
      }
    });
    writeTask.addOnFailureListener(CrashReporter::reportError);
  }

  /**
   * Adds a document whose "time" is the current moment to the event's timestamps; these become the
   * rows SetTimeActivity offers. The add is not awaited and has no failure listener.
   */
  private void recordRaceStart() {
    CollectionReference eventRef = FirebaseFirestore.getInstance()
            .collection(EventCollectionName.collectionName())
            .document(eventKey)
            .collection("timestamps");
    Map<String, Object> timestampValue = Utils.toMap("time", Timestamp.now());
    eventRef.add(timestampValue);

    Vibrator vibs = (Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE);
    if (vibs != null) {
      vibs.vibrate(100L);
    }
    // TODO Any visual confirmation desired? Perhaps a SnackBar, "Race Start recorded at xx:xx:xx"
  }

  private View.OnClickListener randomRaceStartListener = (theView) -> recordRaceStart();

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    final int itemId = item.getItemId();
    if (itemId == R.id.menu_help) {
      Intent displayHelp = new Intent(requireActivity(), SimpleTipsActivity.class);
      displayHelp.putExtra("app.racetime.tips.TEXT", getString(R.string.tipsStopListText));
      startActivity(displayHelp);
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * The finish time is read from the device clock when the swipe happens, and the same Timestamp
   * goes into both the participant and the result document.
   */
  public void finishParticipant(final int position) {
    if (analytics != null) {
      analytics.logEvent("racetime_finish", null);
    }
    Racer racer = participantAdapter.getItem(position);
    FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    WriteBatch batch = firestore.batch();
    Map<String, Object> updatePostFinish = new HashMap<>();
    Calendar finishTime = Calendar.getInstance();
    Timestamp timestamp = new Timestamp(finishTime.getTime());
    updatePostFinish.put("finishTime", timestamp);
    String activeSequence = racer.getSequenceActive();
    // Everything before the first "_o_" becomes "FINISH", so "X_o_Y" becomes "FINISH_o_Y". The
    // value must contain "_o_", or substring(-1) throws.
    activeSequence = "FINISH" + activeSequence.substring(activeSequence.indexOf("_o_"));
    updatePostFinish.put("sequenceActive", activeSequence);
    updatePostFinish.put("stage", Racer.STAGE_FINISHED);
    DocumentReference participantDoc = firestore.collection(EventCollectionName.collectionName())
            .document(eventKey)
            .collection("participants")
            .document(racer.key());
    batch.update(participantDoc, updatePostFinish);

    // The result document shares the participant's key.
    DocumentReference resultDoc = firestore.collection(EventCollectionName.collectionName())
        .document(eventKey)
        .collection("results")
        .document(racer.key());
    Result newResult = new Result(racer);
    // The racer object still holds its old finish time, so the new one is set on the Result after
    // it has been built.
    newResult.setFinishTime(timestamp);
    batch.set(resultDoc, newResult);

    // Vibration happens before the commit result is known. A failed commit is reported, and a
    // snackbar is shown only if the fragment still has a view.
    Vibrator vibs = (Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE);
    if (vibs != null) {
      vibs.vibrate(100L);
    }

    batch.commit().addOnFailureListener(e1 -> {
      CrashReporter.reportError(e1);
      View view = getView();
      if (view != null) {
        Snackbar.make(view, R.string.msg_finish_failed, Snackbar.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * A null or empty list does nothing. The extras use the keys that SetTimeActivity reads.
   */
  public void openSetTime(ArrayList<Racer> participantRows) {
    if (participantRows == null || participantRows.size() == 0) {
      return;
    }
    Intent intent = new Intent();
    intent.putParcelableArrayListExtra(Utils.prefixWithPackage("PARTICIPANTS"), participantRows);
    intent.putExtra(Utils.prefixWithPackage("EVENT_KEY"), eventKey);
    intent.setClass(requireContext(), SetTimeActivity.class);
    intent.setAction(Intent.ACTION_VIEW);
    startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    analytics = FirebaseAnalytics.getInstance(host);
  }

  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
    inflater.inflate(R.menu.opts_stoplist, menu);
  }

  @NonNull
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    binding = StopListBinding.inflate(getLayoutInflater(), container, false);
    View rootView = binding.getRoot();
    String htmlMessage = host.getResources().getString(R.string.msg_no_participants_on_course);
    // The two-argument fromHtml needs API 24 (N), so older devices use the single-argument form.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      binding.emptyText.setText(Html.fromHtml(htmlMessage));
    } else {
      binding.emptyText.setText(Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY));
    }

    RecyclerView listView = rootView.findViewById(R.id.list);
    listView.setHasFixedSize(true);

    // The event key is read here, before the query is built. Every later write in this class uses
    // this key, so those writes rely on the view having been created.
    eventKey = host.getIntent().getStringExtra(Utils.prefixWithPackage("EVENT_KEY"));
    // Participants on course, ordered by time
    Query queryParticipants = FirebaseFirestore.getInstance()
            .collection(EventCollectionName.collectionName())
            .document(eventKey)
            .collection("participants")
            .whereEqualTo("stage", Racer.STAGE_DISTANCE)
            .orderBy(Racer.FD_ORDER_BY_TIME);
    FirestoreRecyclerOptions.Builder<Racer> optionsBuilder
            = new FirestoreRecyclerOptions.Builder<>();
    optionsBuilder.setLifecycleOwner(this);
    optionsBuilder.setQuery(queryParticipants, snapshot -> {
      Racer retrieved = snapshot.toObject(Racer.class);
      if (retrieved != null) {
        retrieved.key(snapshot.getId());
      }
      return retrieved;
    });
    FirestoreRecyclerOptions<Racer> options = optionsBuilder.build();
    participantAdapter = new ActiveParticipantAdapter(options);
    // Any insertion enables the timestamp button. It is disabled again only when removing a single
    // item at position 0 leaves the list empty, and it starts out disabled below.
    participantAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onItemRangeInserted(int positionStart, int itemCount) {
        binding.saveTimestampButton.setEnabled(true);
      }

      @Override
      public void onItemRangeRemoved(int positionStart, int itemCount) {
        if (itemCount == 1 && positionStart == 0 && participantAdapter.getItemCount() == 0) {
          binding.saveTimestampButton.setEnabled(false);
        }
      }
    });
    listView.setAdapter(participantAdapter);

    // A separate one-shot read is used only to learn when the first load has finished. It hides
    // the progress bar, shows the empty text if the adapter has no items yet, and then attaches
    // emptyStateObserver for later changes.
    queryParticipants.get().addOnCompleteListener(querySnapshot -> {
      binding.progressBar.setVisibility(View.INVISIBLE);
      if (participantAdapter.getItemCount() == 0) {
        binding.emptyText.setVisibility(View.VISIBLE);
      }
      try {
        participantAdapter.registerAdapterDataObserver(emptyStateObserver);
      } catch (IllegalStateException use) {
        // The observer may already be registered.
        CrashReporter.reportError(use);
      }
    });

    LinearLayoutManager layoutManager = new LinearLayoutManager(host);
    listView.setLayoutManager(layoutManager);
    RecyclerView.ItemDecoration itemDecor = new DividerItemDecoration(host, layoutManager.getOrientation());
    listView.addItemDecoration(itemDecor);

    ItemTouchHelper.Callback callback = new SwipeCallback();
    ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
    touchHelper.attachToRecyclerView(listView);

    binding.saveTimestampButton.setOnClickListener(randomRaceStartListener);
    binding.saveTimestampButton.setEnabled(false);

    SharedPreferences preferences = requireActivity().getPreferences(Context.MODE_PRIVATE);
    if (!preferences.getBoolean("finishHelpDismissed", false)) {
      binding.helpFinishLayout.setVisibility(View.VISIBLE);
      binding.dismissButton.setOnClickListener(dismissedView -> hideFinishHelp());
    }
    return rootView;
  }

  @Override
  public void onDestroy() {

    if (participantAdapter != null) {
      try {
        // Detaches the empty-state observer that was registered after the first load.
        participantAdapter.unregisterAdapterDataObserver(emptyStateObserver);
      } catch (IllegalStateException use) {
        // The observer was not registered.
      }
    }
    super.onDestroy();
  }

  /**
   * The same set is passed to every view holder and read by the adapter when binding, so selection
   * survives recycling. The weak references let the action mode reset every holder without keeping
   * any of them alive.
   */
  private Set<String> selectedKeys = new HashSet<>();
  private List<WeakReference<SelectableViewHolder>> itemViews = new ArrayList<>();
  private ActionMode actionMode;
  private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returning false tells the action mode that the menu was not changed.
      return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      mode.getMenuInflater().inflate(R.menu.activity_stop_watch_context, menu);
      return true;
    }

    // Racers are found by matching each selected key against every adapter item, which takes keys
    // × items comparisons. The list is built before actionMode.finish(), because finishing runs
    // onDestroyActionMode, which clears selectedKeys.
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      if (item.getItemId() == R.id.set_finish_time) {
        ArrayList<Racer> selectedSet = new ArrayList<>();
        if (selectedKeys.size() > 0) {
          // TODO possibly there's a quicker way to do this!
          for (String key : selectedKeys) {
            for (int i = 0; i < participantAdapter.getItemCount(); i++) {
              Racer item2 = participantAdapter.getItem(i);
              if (key.equals(item2.key())) {
                selectedSet.add(item2);
              }
            }
          }
        }
        actionMode.finish();
        openSetTime(selectedSet);
        return true;
      }
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Clears the selection and takes every holder that still exists out of selection mode, so no
      // row stays highlighted after the action mode ends.
      selectedKeys.clear();
      for (WeakReference<SelectableViewHolder> itemRef : itemViews) {
        if (itemRef.get() != null) {
          itemRef.get().setSelectionMode(false);
          itemRef.get().setSelected(null, false);
        }
      }
    }
  };

  class ParticipantViewHolder extends SelectableViewHolder implements View.OnClickListener,
          View.OnLongClickListener {
    private TextView bibView;
    private TextView nameView;
    private ImageView gpsIcon;

    ParticipantViewHolder(View rootView, Set<String> selectedKeys) {
      super(rootView, selectedKeys);
      bibView = rootView.findViewById(R.id.bibNumber);
      nameView = rootView.findViewById(R.id.partyName);
      gpsIcon = rootView.findViewById(R.id.locationIndicator);

      rootView.setOnClickListener(this);
      rootView.setOnLongClickListener(this);
    }

    @SuppressLint("DefaultLocale")
    void setBib(final Long bib) {
      bibView.setText((bib == null) ? null : bib.toString());
      bibView.setVisibility(bib != null ? View.VISIBLE : View.GONE);
    }

    /**
     * A null value hides the icon, while true or false picks the on or off drawable. Visibility is
     * set only when it needs to change.
     */
    void setGpsIndicator(final Boolean locationServicesOn) {
      if (locationServicesOn == null) {
        if (gpsIcon.getVisibility() != View.GONE) {
          gpsIcon.setVisibility(View.GONE);
        }
        return;
      }
      gpsIcon.setImageResource(locationServicesOn ? R.drawable.ic_location_on_black_24dp :
              R.drawable.ic_location_off_black_24dp);
      if (gpsIcon.getVisibility() == View.GONE) {
        gpsIcon.setVisibility(View.VISIBLE);
      }
    }

    void setName(String name) {
      nameView.setText(name);
    }

    @Override
    public void onClick(View view) {
      // With nothing selected, a tap only makes sure selection mode is off.
      int selectedItemCount = selectedKeys.size();
      if (selectedItemCount > 0) {
        // In selection mode - add/remove this item from the selection.
        boolean wasSelected = isSelected();
        // Tapping the only selected item deselects it and calls actionMode.finish() instead of
        // toggling.
        if (selectedItemCount == 1 && wasSelected) {   // last selected item
          setSelected(participantAdapter.getItem(getBindingAdapterPosition()).key(), false);
          actionMode.finish();
          return;
        } else {
          setSelectionMode(true);
          setSelected(participantAdapter.getItem(getBindingAdapterPosition()).key(), !isSelected());
        }
      } else {
        setSelectionMode(false);
      }
    }

    @Override
    public boolean onLongClick(View view) {
      // Start selection mode with this item selected.
      actionMode = ((AppCompatActivity) host).startSupportActionMode(actionModeCallback);
      setSelectionMode(true);
      setSelected(participantAdapter.getItem(getBindingAdapterPosition()).key(), true);
      return true;
    }
  }

  /**
   * Supports swiping only: onMove returns false and the drag flags are 0. A swiped row is not
   * restored here; it leaves the list once the participant no longer matches the query.
   */
  private class SwipeCallback extends ItemTouchHelper.Callback {
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder
            target) {
      return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
      switch (direction) {
        case ItemTouchHelper.START: {
          markFalseStart(viewHolder.getBindingAdapterPosition());
          break;
        }
        case ItemTouchHelper.END: {
          // finish
          hideFinishHelp();
          finishParticipant(viewHolder.getBindingAdapterPosition());
          break;
        }
      }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
      final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
      return makeMovementFlags(0, swipeFlags);
    }
  }

  private class ActiveParticipantAdapter extends FirestoreRecyclerAdapter<Racer,
              ParticipantViewHolder> {
    ActiveParticipantAdapter(FirestoreRecyclerOptions<Racer> options) {
      super(options);
    }

    @Override
    protected void onBindViewHolder(@NonNull ParticipantViewHolder holder, int position, @NonNull
            Racer participant) {
      holder.setBib(participant.getBib());
      holder.setName(participant.getName());
      holder.setGpsIndicator(participant.getGpsOn());
      String key = participant.key();
      // A rebound holder takes its highlight from selectedKeys, and a null key counts as
      // unselected.
      if (selectedKeys.size() > 0 && key != null) {
        holder.setSelectionMode(true);
        holder.setSelected(key, selectedKeys.contains(key));
      } else {
        holder.setSelectionMode(false);
        holder.setSelected(key, false);
      }
    }

    @NonNull
    @Override
    public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
              .inflate(viewType, parent, false);
      ParticipantViewHolder holder = new ParticipantViewHolder(view, selectedKeys);
      itemViews.add(new WeakReference<SelectableViewHolder>(holder));
      return holder;
    }

    @Override
    public int getItemViewType(int position) {
      // The layout id doubles as the view type, so onCreateViewHolder can inflate it directly.
      // Every row uses item_stop_list.
      return R.layout.item_stop_list;
    }
  }
}
