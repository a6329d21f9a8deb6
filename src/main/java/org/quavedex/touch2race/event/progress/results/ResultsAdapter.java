/*
 * Feeds a RecyclerView with an event's results, grouped under the event's participant categories
 * and ranked within each. The constructor loads the categories once, in sequence order. Only then
 * does it attach a Firestore listener, whose added, changed and removed documents go through
 * insertRow, updateRow and removeRow. These keep one flat row list, in which each category row is
 * followed by its sorted results, together with per-category totals. Unless showAll is set,
 * visible positions are computed from that list so that each group shows at most two results and
 * an informer row counting the rest.
 */
package org.quavedex.touch2race.event.progress.results;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quavedex.touch2race.CustomApplication;
import org.quavedex.touch2race.event.racer.TrackViewActivity;
import org.quavedex.touch2race.model.KeyedEntity;
import org.quavedex.touch2race.model.ParticipantCategory;
import org.quavedex.touch2race.model.Result;
import org.quavedex.touch2race.model.types.RoleTypes;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.repository.RaceRepository;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.Utils;

public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ViewHolder> {
  /**
   * Flat list of rows. Results without a category, or whose category has no row, come first. Then
   * each category row follows, with its results in StatusComparator order. The helpers below rely
   * on this layout to find a category's range.
   */
  private final List<Row<? extends KeyedEntity>> rows = Collections.synchronizedList(
      new ArrayList<>());
  /**
   * Total results per category id, hidden ones included, with "_NA_" standing for no category; the
   * informer row reads its hidden count from here.
   */
  private final Map<String, Integer> categoryCounts = Collections.synchronizedMap(new HashMap<>());
  private String eventKey;
  private String role;
  /**
   * False shows the collapsed view built by rowAt and getItemCount; true maps positions to rows
   * one to one.
   */
  private boolean showAll = false;
  // The results listener, ended when the list lets this adapter go
  private ListenerRegistration registration;
  /**
   * Set on detach and checked by the category callback before it attaches the results listener.
   */
  private boolean released;

  public ResultsAdapter(String eventKey, String role) {
    this.eventKey = eventKey;
    this.role = role;

    // Categories are read once here; later changes to them are not reflected in the rows.
    final FirebaseFirestore db = FirebaseFirestore.getInstance();
    Task<QuerySnapshot> categoryTask = db.collection(EventCollectionName.collectionName())
                                          .document(eventKey)
                                          .collection("categories")
                                          .orderBy("sequenceNum")
                                          .get();
    categoryTask.addOnSuccessListener(snapshot -> {
      if (!snapshot.isEmpty()) {
        for (DocumentSnapshot doc : snapshot.getDocuments()) {
          ParticipantCategory category = doc.toObject(ParticipantCategory.class);
          if (category != null) {
            category.key(doc.getId());
            rows.add(new Row<>(category));
            // Each category row is appended, so category rows end up in sequenceNum order.
            notifyItemInserted(rows.size() - 1);
          }
        }
      }

      // Results are listened to only after the categories have loaded, so every inserted result
      // can find its category row; if the category query fails, no results are ever loaded. A
      // list already gone gets no listener.
      if (released) return;
      registration = db.collection(EventCollectionName.collectionName())
          .document(eventKey)
          .collection("results")
          .addSnapshotListener(resultsListener);
    });
    // On failure the error is reported and the adapter keeps no rows.
    categoryTask.addOnFailureListener(CrashReporter::reportError);
  }

  /**
   * Returns the row at the given position when each category shows at most two participants
   * followed by a row telling how many are hidden.
   */
  private Row<? extends KeyedEntity> rowAt(int position) {
    // Participant rows passed since the last category row
    int shownInCategory = 0;
    // Visible position reached so far while walking the flat list.
    int count = 0;

    // Example: with rows [C1, a, b, c, d] and four results counted for C1, positions 0, 1 and 2
    // are C1, a and b. Position 3 is a new informer row whose placement is 4 - 2 = 2, and d takes
    // no position. A position past the last visible row yields null.
    for (Row<? extends KeyedEntity> r : this.rows) {
      if (r.isCategory()) {
        if (count == position) {
          return r;
        }
        count++;
        shownInCategory = 0;
      } else if (shownInCategory <= 1) {
        if (count == position) {
          return r;
        }
        count++;
        shownInCategory++;
      } else if (shownInCategory == 2) {
        // Return a row telling how many items are hidden
        if (count == position) {
          // The informer is a fresh Row with a null item, built on each call, so both isCategory
          // and isParticipant are false for it.
          Row<? extends KeyedEntity> row = new Row<>(null);
          if (r.isParticipant()) {
            Result result = (Result) r.getItem();
            String categoryId = result.getCategoryId() == null
                                    ? "_NA_"
                                    : result.getCategoryId();
            // The total comes from categoryCounts rather than from the rows, and it is keyed the
            // same way insertRow counts it.
            Integer total = categoryCounts.get(categoryId);
            row.placement = total - 2;
          } else {
            row.placement = 0;
          }
          return row;
        }

        // After this shownInCategory is 3, so later results of the group match no branch and are
        // skipped until the next category row.
        count++;
        shownInCategory++;
      }
    }

    return null;
  }

  /**
   * Returns a live subList view of one category's results, running from the row after its category
   * row up to the next category row or the end. A null or unknown id starts at index 0, which
   * gives the leading rows before the first category. Example: for rows [C1, a, b, C2, c], C1
   * gives [1, 3) = a, b, and C2 gives [4, 5) = c. Adding to or sorting the view writes through to
   * rows.
   */
  private List<Row<? extends KeyedEntity>> categoryRows(String categoryId) {
    // Beginning of category items
    int fromIndex = 0;

    if (categoryId != null) {
      for (int i = 0; i < this.rows.size(); i++) {
        Row<? extends KeyedEntity> row = this.rows.get(i);
        if (row.isCategory() && row.getItem().key().equals(categoryId)) {
          fromIndex = i + 1;
          break;
        }
      }
    }

    // End of category items
    int toIndex = fromIndex;

    // An id whose category row is the last row yields an empty range.
    if (fromIndex != this.rows.size()) {
      int prevTo = toIndex;

      // Steps toIndex until it reaches a category row, which is excluded, or passes the last row,
      // which is included.
      while (true) {
        if (toIndex >= this.rows.size()) {
          toIndex = prevTo;
          break;
        }
        if (this.rows.get(toIndex).isCategory()) {
          break;
        }
        if (toIndex == this.rows.size() - 1) {
          toIndex += 1;
          break;
        }
        prevTo = toIndex;
        toIndex++;
      }
    }

    return this.rows.subList(fromIndex, toIndex);
  }

  /**
   * Adding to the subList view appends the result at the end of its category's range in rows.
   * Sorting the view then reorders that range in place, and places are recomputed for the whole
   * category. The whole list is refreshed because a new row can shift the collapsed positions of
   * other rows.
   */
  private void insertRow(Result result) {
    String categoryId = result.getCategoryId();
    List<Row<? extends KeyedEntity>> categoryRows = categoryRows(categoryId);
    categoryRows.add(new Row<>(result));

    // Re-sort category rows
    Collections.sort(categoryRows, new StatusComparator());

    assignPlaces(categoryRows);

    // Increment count
    if (categoryId == null) {
      categoryId = "_NA_";
    }
    Integer count = this.categoryCounts.get(categoryId);
    // The count is keyed by the raw category id, so a result naming a category with no row is
    // counted under that id while it sits among the leading rows.
    this.categoryCounts.put(categoryId, count != null ? Integer.valueOf(count + 1) : 1);

    notifyDataSetChanged();
  }

  /**
   * Searches the whole list by key, since callers pass only the document id, then lowers the total
   * of the category found on that row.
   */
  private void removeRow(String key) {
    int index = 0;

    for (int i = 0; i < this.rows.size(); i++) {
      Row<? extends KeyedEntity> row = this.rows.get(i);
      if (row.isParticipant() && row.getItem().key().equals(key)) {
        index = i;
        break;
      }
    }
    Result result = (Result) this.rows.get(index).getItem();

    // Decrement count
    String categoryId = result.getCategoryId() == null ? "_NA_" : result.getCategoryId();
    Integer count = this.categoryCounts.get(categoryId);
    if (count != null) {
      this.categoryCounts.put(categoryId, count - 1);
    }

    rows.remove(index);
    // A list index is no adapter position while rows are hidden, so the whole list is refreshed,
    // as after an insert.
    notifyDataSetChanged();
  }

  /**
   * Numbers participant rows in their current order and gives -1 to a row whose time equals the
   * previous row's time, which setPlace shows as blank. Example: times 60, 60, 75 give places 1,
   * -1, 2. The parameter is a category's range, not the field of the same name.
   */
  private void assignPlaces(List<Row<? extends KeyedEntity>> rows) {
    // Assign places
    int placement = 0;
    long prevTime = -1;

    for (Row<? extends KeyedEntity> row : rows) {
      if (!row.isParticipant()) {
        continue;
      }

      Result result = (Result) row.getItem();

      long time = result.getSeconds();
      // A tie is only detected against the row just before, so the range must already be sorted.
      if (time != prevTime) {
        row.placement = ++placement;
      } else {
        // A tied time shows no place
        row.placement = -1;
      }
      prevTime = time;
    }
  }

  /**
   * Looks the result up by key in the category named by its new data. A match gets the new values
   * copied onto the existing object, so the row object in rows stays the same.
   */
  private void updateRow(Result result) {
    List<Row<? extends KeyedEntity>> categoryRows = categoryRows(result.getCategoryId());
    boolean found = false;

    for (Row<? extends KeyedEntity> row : categoryRows) {
      if (!row.isParticipant()) {
        continue;
      }

      Result res = (Result) row.getItem();
      if (!result.key().equals(res.key())) {
        continue;
      }

      found = true;
      // Copy the updated values onto the existing result
      res.setBib(result.getBib());
      res.setFinishTime(result.getFinishTime());
      res.setStartTime(result.getStartTime());
      res.setTime(result.getTime());
      res.setName(result.getName());
      res.setStatus(result.getStatus());
      break;
    }

    // A result not found in its category has changed category: it leaves the old one and is
    // inserted into the new one.
    if (!found) {
      // removeRow lowers the old category's total before insertRow raises the new one.
      removeRow(result.key());
      insertRow(result);
      return;
    }

    // The category is sorted again, since the status or time of the row may have changed.
    Collections.sort(categoryRows, new StatusComparator());
    assignPlaces(categoryRows);

    notifyDataSetChanged();
  }

  /** The results listener ends with the list that shows this adapter. */
  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    released = true;
    // Null when the category query has not finished, has failed, or found the adapter already
    // released.
    if (registration != null) {
      registration.remove();
    }
    super.onDetachedFromRecyclerView(recyclerView);
  }

  @Override
  public int getItemCount() {
    // Unless all rows are shown, each category shows at most two participants and a row telling
    // how many are hidden
    if (this.showAll) {
      return rows.size();
    }

    // Category ids in row order.
    ArrayList<String> categories = new ArrayList<>();

    // Find all categories
    for (Row<? extends KeyedEntity> row : rows) {
      if (!row.isCategory()) {
        continue;
      }

      categories.add(row.getItem().key());
    }

    int count;

    // If there are no categories
    if (categories.size() == 0) {
      // With no categories the whole list is one group: up to two rows show as they are, and three
      // or more show as two rows plus an informer.
      count = rows.size() <= 2 ? rows.size() : 3;
    } else {
      count = categories.size();

      // Results with no or an unknown category stand before the first category row and show as a
      // group of their own.
      int leading = categoryRows(null).size();
      count += leading <= 2 ? leading : 3;

      for (String categoryId : categories) {
        // Each category's header is already counted above; the category adds up to three more
        // positions. Example: a category with five results takes 1 + 3 = 4 positions.
        List<Row<? extends KeyedEntity>> categoryRows = categoryRows(categoryId);

        // If there are 2 or less, then all are included
        if (categoryRows.size() <= 2) {
          count += categoryRows.size();
        } else {
          // If more than 2 then two rows plus an informer row
          count += 3;
        }
      }
    }

    return count;
  }

  @Override
  public int getItemViewType(int position) {
    // View types are 2 for a category header, 1 for a participant and 3 for an informer; 0 means
    // the position has no row.
    if (this.showAll) {
      if (position < rows.size()) {
        Row<? extends KeyedEntity> row = rows.get(position);
        if (row.isCategory()) {
          return 2;
        }

        if (row.isParticipant()) {
          return 1;
        }
      }
    } else {
      // Only the first rows of each category are visible
      Row<? extends KeyedEntity> row = rowAt(position);

      if (row != null) {
        if (row.isCategory()) {
          return 2;
        }

        if (row.isParticipant()) {
          return 1;
        }

        // Informer row
        return 3;
      }
    }

    return 0;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    // Uses the same lookup as getItemViewType, so a position binds the row its view type was
    // chosen for.
    Row<? extends KeyedEntity> row = this.showAll ? rows.get(position) : rowAt(position);

    if (row == null) {
      return;
    }

    if (row.isCategory()) {
      holder.setName(((ParticipantCategory) row.getItem()).getName());
    } else if (row.isParticipant()) {
      Result result = (Result) row.getItem();
      holder.setName(result.getName());
      holder.setBib(result.getBib());

      // A result without status shows its place and a time passed as seconds times 1000
      // milliseconds. Otherwise the place shows a dash and the time column shows the status.
      if (result.getStatus() == null) {
        holder.setPlace(row.placement);
        holder.setTime(result.getSeconds() * 1000);
      } else {
        holder.setStatus(result.getStatus());
      }
    } else {
      // Informer rows show the hidden-count text.
      holder.setName(row.getDisplayName());
    }
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view;
    int layout;
    // Maps the view types from getItemViewType to their layouts.
    switch (viewType) {
      case 2:
        layout = R.layout.item_result_category;
        break;
      case 1:
        layout = R.layout.item_result_participant;
        break;
      case 3:
        layout = R.layout.item_result_informer;
        break;
      default:
        layout = -1;
        break;
    }

    view = LayoutInflater.from(parent.getContext())
                       .inflate(layout, parent, false);

    return new ViewHolder(view);
  }

  public void setShowAll(boolean value) {
    // Refreshes only when the mode actually changes.
    if (value != this.showAll) {
      this.showAll = value;
      notifyDataSetChanged();
    }
  }

  /**
   * Wraps a category, a result, or null for an informer row; the wrapped type decides how the row
   * is counted, bound and sorted.
   */
  private static class Row<T extends KeyedEntity> {
    private T item;
    // Place of a participant row (-1 when not shown), or the number of hidden rows for an
    // informer row
    private int placement = -1;

    Row(T item) {
      this.item = item;
    }

    T getItem() {
      return this.item;
    }

    String getDisplayName() {
      if (this.isCategory()) {
        return ((ParticipantCategory) this.getItem()).getName();
      }
      if (this.isParticipant()) {
        return ((Result) this.getItem()).getName();
      }

      Context context = CustomApplication.getAppContext();

      // Picks the singular text when exactly one row is hidden and the plural text otherwise,
      // passing the count as the format argument.
      return this.placement == 1
                 ? context.getString(R.string.event_progress_results__hidden, this.placement)
                 : context.getString(R.string.event_progress_results__hiddens, this.placement);
    }

    boolean isCategory() {
      return this.item != null && this.item instanceof ParticipantCategory;
    }

    boolean isParticipant() {
      return this.item != null && this.item instanceof Result;
    }
  }

  // Results without status first by time, then DQ, DNF and any other status
  private static class StatusComparator implements Comparator<Row<? extends KeyedEntity>> {
    @Override
    public int compare(Row<? extends KeyedEntity> r1, Row<? extends KeyedEntity> r2) {
      // Used only on a category's range, which holds no category rows, so these casts apply to
      // result rows.
      Result res1 = (Result) r1.getItem();
      Result res2 = (Result) r2.getItem();

      String status1 = res1.getStatus();
      String status2 = res2.getStatus();

      if (status1 == null && status2 == null) {
        // Two results without status go by time ascending, with a missing time counting as 0.
        return Long.compare(res1.getTime() == null ? 0 : res1.getTime(),
            res2.getTime() == null ? 0 : res2.getTime());
      }

      if (status1 == null) {
        return -1;
      } else if (status2 == null) {
        return 1;
      }

      // Status rows rank by key ascending, so DQ (-3) comes before DNF (-2), which comes before
      // any other status (-1). Equal keys compare as 0 and keep their order in the stable sort.
      long key1 = -1;
      long key2 = -1;

      switch (status1) {
        case "DQ":
          key1 = -3;
          break;

        case "DNF":
          key1 = -2;
          break;
      }

      switch (status2) {
        case "DQ":
          key2 = -3;
          break;

        case "DNF":
          key2 = -2;
          break;
      }

      return Long.compare(key1, key2);
    }
  }

  /**
   * Holds the text views of whichever layout was inflated; views absent from a layout come back
   * null. Category and informer rows only call setName. Being an inner class, it reads rows, role
   * and showAll from the adapter.
   */
  class ViewHolder
      extends RecyclerView.ViewHolder
      implements View.OnCreateContextMenuListener {
    private TextView bibView;
    private TextView nameView;
    private TextView placeView;
    private TextView timeView;

    ViewHolder(View v) {
      super(v);
      nameView = v.findViewById(R.id.name);
      placeView = v.findViewById(R.id.placeNum);
      bibView = v.findViewById(R.id.bib);
      timeView = v.findViewById(R.id.time);
      v.setOnCreateContextMenuListener(this);
    }

    @SuppressLint("SetTextI18n")
    void setBib(Long number) {
      if (number != null) {
        bibView.setText(number.toString());
      } else {
        bibView.setText(null);
      }
    }

    public void setName(String name) {
      nameView.setText(name);
    }

    @SuppressLint("SetTextI18n")
    void setPlace(int place) {
      // A tie (-1) or 0 shows no place.
      placeView.setText(place > 0 ? Integer.toString(place) : null);
    }

    public void setStatus(String abbreviation) {
      placeView.setText("–");
      timeView.setText(abbreviation);
    }

    public void setTime(long milliseconds) {
      timeView.setText(Result.formatTime(milliseconds));
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view,
        ContextMenu.ContextMenuInfo contextMenuInfo) {
      Context context = view.getContext();

      // Only the OWNER and RACETEAM roles get the menu; a null role gets none.
      if (role == null || (!role.equals(RoleTypes.OWNER) && !role.equals(RoleTypes.RACETEAM))) {
        return;
      }

      // The position is mapped the same way as in binding, so header and informer rows get no
      // menu.
      int position = getAdapterPosition();
      Row<? extends KeyedEntity> row = showAll ? rows.get(position) : rowAt(position);

      if (row == null || !row.isParticipant()) {
        return;
      }

      Result result = (Result) row.getItem();

      MenuItem item = contextMenu.add(Menu.NONE, R.id.menu_track, Menu.NONE,
          context.getString(R.string.menu_view_track));

      // The first item opens the track view for this event and participant, with extra names
      // prefixed by Utils.prefixWithPackage.
      Intent intent = new Intent(CustomApplication.getAppContext(), TrackViewActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra(Utils.prefixWithPackage("EVENT_KEY"), eventKey);
      intent.putExtra(Utils.prefixWithPackage("participantId"), result.key());
      item.setIntent(intent);

      // Orders 1 and 2 place these items after the track item. Each click writes through a new
      // RaceRepository and shows a toast only on failure; the list itself is not changed here.
      contextMenu
          .add(Menu.NONE, R.id.menu_rollback_finish, 1, R.string.menu_rollback_finish)
          .setOnMenuItemClickListener(menuItem -> {
            RaceRepository repo = new RaceRepository(eventKey);
            repo.resetResult(result.key(), (r, fail) -> {
              if (fail != null) {
                Toast.makeText(CustomApplication.getAppContext(), R.string.msg_unexpected_error,
                    Toast.LENGTH_SHORT).show();
              }
            });
            return true;
          });

      contextMenu
          .add(Menu.NONE, R.id.menu_disqualify, 2, R.string.menu_disqualify)
          .setOnMenuItemClickListener(menuItem -> {
            RaceRepository repo = new RaceRepository(eventKey);
            repo.disqualify(result.key(), (r, fail) -> {
              if (fail != null) {
                Toast.makeText(CustomApplication.getAppContext(), R.string.msg_unexpected_error,
                    Toast.LENGTH_SHORT).show();
              }
            });
            return true;
          });
    }
  }

  ////////////////////////////////////////////////////////////////////////////////
  // Listeners
  ////////////////////////////////////////////////////////////////////////////////

  private EventListener<QuerySnapshot> resultsListener =
      (snapshots, e) -> {
        // A listener error is reported, and that snapshot is skipped.
        if (null != e) {
          CrashReporter.reportError(e);
          return;
        }

        // An empty snapshot still carries the REMOVED change of the last result.
        if (snapshots == null) {
          return;
        }

        // Changes are applied in the order the snapshot lists them.
        for (DocumentChange change : snapshots.getDocumentChanges()) {
          QueryDocumentSnapshot doc = change.getDocument();

          switch (change.getType()) {
            case ADDED:
              Result added = doc.toObject(Result.class);

              // The document id is the key
              added.key(doc.getId());
              // Holding the list's own lock makes each find-and-modify step atomic against other
              // synchronized access to rows and its subList views.
              synchronized (rows) {
                insertRow(added);
              }
              break;

            case MODIFIED:
              Result modified = doc.toObject(Result.class);

              modified.key(doc.getId());
              synchronized (rows) {
                updateRow(modified);
              }
              break;

            case REMOVED:
              synchronized (rows) {
                removeRow(doc.getId());
              }
              break;
          }
        }
      };
}
