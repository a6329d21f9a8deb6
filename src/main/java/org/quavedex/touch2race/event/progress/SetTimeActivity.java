/*
 * Lets the user set the finish time of the racers passed in the launching intent, either by typing
 * a time elapsed since each racer's start or by tapping one of the event's recorded timestamps.
 * onCreate reads the event key and the racer list from the intent and binds a live list of the
 * event's timestamps, ordered by time. Each edit of the time field runs parseTimeInput, which
 * keeps elapsedSeconds current. Pressing Done, choosing the save menu item or tapping a timestamp
 * row calls applyFinishTime, which writes each racer's finish fields and a result document in one
 * batch and then navigates up.
 */
package org.quavedex.touch2race.event.progress;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;

import app.timeslot.ActivitySetTimeBinding;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.quavedex.touch2race.BaseActivity;
import org.quavedex.touch2race.CustomApplication;
import org.quavedex.touch2race.core.CalendarUtils;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.model.Result;
import org.quavedex.touch2race.model.Timestamped;
import org.quavedex.touch2race.repository.EventCollectionName;

/**
 * Sets the finish time of the selected participants, either from a typed-in time elapsed since
 * their start or from one of the recorded timestamps listed on the page.
 */
public class SetTimeActivity extends BaseActivity {
  private ActivitySetTimeBinding binding;
  /**
   * The event's "timestamps" subcollection; it is queried for the list and used to delete a
   * timestamp once it has been applied.
   */
  private CollectionReference eventRef;
  private String eventKey;
  private ArrayList<Racer> participants;
  private FirestoreRecyclerAdapter adapter;
  /**
   * Last parsed duration in seconds, where 0 means there is no typed time to apply. Input with a
   * non-digit leaves the previous value in place, while a range error leaves it at 0, because the
   * reset comes after the digit check.
   */
  private int elapsedSeconds = 0;

  /**
   * Converts the typed-in time into seconds and shows it formatted.
   * <p>
   * @param timeString digits, the last two being seconds, the two before them minutes and the
   *                   rest hours
   */
  private void parseTimeInput(String timeString) {
    // A blank field means zero.
    if (TextUtils.isEmpty(timeString)) {
      elapsedSeconds = 0;
      binding.timeIndicator.setText(R.string.finish_time__zero_time);
      return;
    } else if (!TextUtils.isDigitsOnly(timeString)) {
      binding.timeInputLayout.setError(getString(R.string.msg_only_digits));
      return;
    }

    elapsedSeconds = 0;
    StringBuilder displayString = new StringBuilder();
    String hoursStr = null;
    String minutesStr = null;
    String secondsStr;
    // The digits are split from the right. For "12345": seconds "45", minutes "23", hours "1". For
    // "345": seconds "45", minutes "3". For "7": seconds "7" only.
    int textLen = timeString.length();
    if (textLen > 2) {
      if (textLen > 4) {
        secondsStr = timeString.substring(textLen - 2, textLen);
        minutesStr = timeString.substring(textLen - 4, textLen - 2);
        hoursStr = timeString.substring(0, textLen - 4);
      } else {
        secondsStr = timeString.substring(textLen - 2, textLen);
        minutesStr = timeString.substring(0, textLen - 2);
      }
    } else {
      secondsStr = timeString;
    }
    // Minutes and seconds above 60 are rejected, and hours of more than five digits below.
    if (minutesStr != null && Integer.valueOf(minutesStr) > 60) {
      binding.timeInputLayout.setError(getString(R.string.msg_minutes_out_range));
      return;
    }
    if (Integer.valueOf(secondsStr) > 60) {
      binding.timeInputLayout.setError(getString(R.string.msg_seconds_out_range));
      return;
    }
    // Up to 99999 hours, so that the seconds fit in an int.
    if (hoursStr != null && hoursStr.length() > 5) {
      binding.timeInputLayout.setError(getString(R.string.msg_hours_out_range));
      return;
    }
    // The error is cleared only after every check has passed, so a valid edit removes a message
    // left by an earlier invalid one.
    binding.timeInputLayout.setError(null);

    if (hoursStr != null) {
      // The five-digit limit caps this at 99999 * 3600 = 359,996,400 seconds, below
      // Integer.MAX_VALUE (2,147,483,647). For "12345" the total is 3600 + 23 * 60 + 45 = 4928.
      elapsedSeconds += Integer.valueOf(hoursStr) * 60 * 60;
      displayString.append(hoursStr).append(":");
    }
    if (minutesStr != null) {
      elapsedSeconds += Integer.valueOf(minutesStr) * 60;
      // Minutes and seconds are padded to two digits, so "345" shows as "03:45", "7" shows as
      // "00:07" and "12345" shows as "1:23:45".
      displayString.append(minutesStr.length() == 1 ? "0" + minutesStr : minutesStr).append(":");
    } else {
      displayString.append("00:");
    }
    elapsedSeconds += Integer.valueOf(secondsStr);
    displayString.append(secondsStr.length() == 1 ? "0" + secondsStr : secondsStr);
    binding.timeIndicator.setText(displayString.toString());
  }

  /**
   * With a timestamp, every racer gets exactly that time. Without one, each racer gets their own
   * start time plus elapsedSeconds: a 10:00:00 start plus 4928 s gives 11:22:08. When participants
   * is null, or no timestamp is given and elapsedSeconds is 0, the method returns without writing,
   * vibrating or navigating.
   */
  private void applyFinishTime(Timestamped selectedTime) {
    if (participants == null) {
      return;
    }
    DocumentReference dbRef = FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName()).document(eventKey);
    WriteBatch batch = FirebaseFirestore.getInstance().batch();

    Timestamped timeToUse;
    for (Racer participant : participants) {
      Timestamp updatedFinish;
      if (selectedTime != null) {
        updatedFinish = selectedTime.getTime();
        timeToUse = selectedTime;
      } else {
        // elapsedSeconds does not change inside the loop, so this return fires on the first racer,
        // before anything has been added to the batch.
        if (elapsedSeconds == 0) {
          return;     // nothing to do
        }
        Calendar finishTime = Calendar.getInstance();
        finishTime.setTime(participant.getStartTime().toDate());
        finishTime.add(Calendar.SECOND, elapsedSeconds);
        updatedFinish = new Timestamp(finishTime.getTime());
        timeToUse = null;
      }

      String activeSequence;
      participant.setFinishTime(updatedFinish);
      if (timeToUse != null) {
        // This delete takes the applied timestamp off the list. It is sent on its own rather than
        // through the batch.
        eventRef.document(timeToUse.key()).delete();
      }
      activeSequence = participant.getSequenceActive();
      // Everything before the first "_o_" is replaced, so "X_o_Y" becomes "FINISH_o_Y". The stored
      // value must contain "_o_", because substring(-1) throws.
      activeSequence = "FINISH" + activeSequence.substring(activeSequence.indexOf("_o_"));
      participant.setSequenceActive(activeSequence);

      Map<String, Object> updatePostParticipants = new HashMap<>(2);
      updatePostParticipants.put("sequenceActive", participant.getSequenceActive());
      updatePostParticipants.put("finishTime", participant.getFinishTime());
      updatePostParticipants.put("stage", Racer.STAGE_FINISHED);
      // The racer object was updated first, so both this update and the Result built from it carry
      // the new finish time. The result document reuses the participant's key.
      batch.update(dbRef.collection("participants").document(participant.key()), updatePostParticipants);
      Result results = new Result(participant);
      batch.set(dbRef.collection("results").document(participant.key()), results);
    }
    // The commit runs asynchronously, and its failures go only to CrashReporter. Vibration and
    // navigation do not wait for the commit.
    batch.commit().addOnFailureListener(CrashReporter::reportError);
    Vibrator vibs = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    if (vibs != null) {
      vibs.vibrate(100L);
    }
    androidx.core.app.NavUtils.navigateUpFromSameTask(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    binding = ActivitySetTimeBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());

    setSupportActionBar(binding.toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    Intent intent = getIntent();
    // The extras are read under the same package-prefixed keys that StopListFragment.openSetTime
    // writes.
    eventKey = intent.getStringExtra(Utils.prefixWithPackage("EVENT_KEY"));
    participants = intent.getParcelableArrayListExtra(Utils.prefixWithPackage("PARTICIPANTS"));

    // Recorded timestamps, ordered by time
    eventRef = FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName()).document(eventKey)
            .collection("timestamps");
    Query requestTimes = eventRef.orderBy("time");
    FirestoreRecyclerOptions.Builder<Timestamped> optionsBuilder
            = new FirestoreRecyclerOptions.Builder<>();
    optionsBuilder.setLifecycleOwner(this);
    // The document id is copied into the item so a tapped timestamp can later be deleted by key.
    // requireNonNull throws if a snapshot cannot be converted.
    optionsBuilder.setQuery(requestTimes, snapshot -> {
      Timestamped retrieved = snapshot.toObject(Timestamped.class);
      if (retrieved != null) {
        retrieved.key(snapshot.getId());
      }
      return Objects.requireNonNull(retrieved);
    });
    FirestoreRecyclerOptions<Timestamped> options = optionsBuilder.build();
    adapter = new FirestoreRecyclerAdapter<Timestamped, TimeViewHolder>(options) {
      @Override
      protected void onBindViewHolder(TimeViewHolder holder, int position, Timestamped item) {
        holder.bind(item);
      }

      @NonNull
      @Override
      public TimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new TimeViewHolder(view);
      }
    };

    binding.timestamps.setHasFixedSize(true);
    binding.timestamps.setLayoutManager(new LinearLayoutManager(this));
    binding.timestamps.setAdapter(adapter);

    // Typing updates the parsed time; the Done key applies it.
    binding.timeAbsolute.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        parseTimeInput(editable.toString());
      }

      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
      }
    });
    // Returning false lets the field's default handling of the action run as well.
    binding.timeAbsolute.setOnEditorActionListener((textView, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        applyFinishTime(null);
      }
      return false;
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.set_time, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      androidx.core.app.NavUtils.navigateUpFromSameTask(this);
      return true;
    } else if (itemId == R.id.menu_save_time) {
      applyFinishTime(null);
      // applyFinishTime goes up itself once it saves; with no time or no racers it saves nothing and the screen goes up here.
      if (elapsedSeconds == 0 || participants == null)
        androidx.core.app.NavUtils.navigateUpFromSameTask(this);
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    adapter.startListening();
  }

  @Override
  protected void onStop() {
    adapter.stopListening();
    super.onStop();
  }

  /**
   * Keeps the last bound item so that a click applies the timestamp the row currently shows, even
   * after the row has been recycled.
   */
  class TimeViewHolder extends RecyclerView.ViewHolder {
    private TextView timeView;
    private Timestamped item;

    public TimeViewHolder(View itemView) {
      super(itemView);
      timeView = itemView.findViewById(android.R.id.text1);
      itemView.setOnClickListener(clickedView -> applyFinishTime(item));
    }

    public void bind(Timestamped item) {
      this.item = item;
      Timestamp timestamp = item.getTime();
      if (timestamp != null) {
        Date time = timestamp.toDate();
        Context context = CustomApplication.getAppContext();
        // Times from today onwards use the time-only format. Anything before the start of the
        // current day also shows its date.
        if (time.compareTo(CalendarUtils.startOfDay(Calendar.getInstance()).getTime()) >= 0) {
          timeView.setText(context.getString(R.string.finish_time__time_fmt, time));
        } else {
          timeView.setText(context.getString(R.string.finish_time__timedate_fmt, time));
        }
      }
    }
  }
}
