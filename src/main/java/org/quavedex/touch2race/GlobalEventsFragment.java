/*
 * Lists public events in start order from a chosen date, with live updates through a FirebaseUI
 * adapter. The date lives in a CalendarViewModel scoped to the host activity. onCreate seeds it
 * from an intent extra or saved state, the options menu opens a date picker, and onDateSelected
 * stores the new date and swaps in a fresh adapter built from it. Each row shows title and start
 * time, and a tap opens the editor through the inherited openEventEditor.
 */
package org.quavedex.touch2race;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import app.timeslot.FragmentGlobalEventsBinding;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.quavedex.touch2race.dialog.DatePickerDialogFragment;
import org.quavedex.touch2race.core.CalendarUtils;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.repository.EventCollectionName;

public class GlobalEventsFragment extends EventEditFragment
		implements DatePickerDialogFragment.DateSelectedListener {

	private FragmentGlobalEventsBinding binding;
	private CalendarViewModel viewModel;

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			// The item is consumed even with no host attached, in which case no picker appears;
			// the picker starts at the current date and reports back to onDateSelected.
			case R.id.menu_set_from_date:
				if (host != null) {
					DatePickerDialogFragment.newInstance(viewModel.calendar, this)
					        .show(host.getSupportFragmentManager(), "datePicker");
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// Saved under the same key the intent may carry, so onCreate reads both sources the same way.
		outState.putSerializable("FROM_DATE", viewModel.calendar);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds a live query for public events only, ordered by startAt and, when a date is set,
	 * starting at or after it; Firestore needs the range field to be the first orderBy field,
	 * which startAt is. Because the adapter is bound to this fragment's lifecycle, it starts and
	 * stops listening by itself.
	 */
	public FirestoreRecyclerAdapter<Event, EventViewHolder> createAdapter() {
		Timestamp fromDate = new Timestamp(viewModel.calendar.getTime());
		Query eventsCollection = FirebaseFirestore.getInstance()
		        .collection(EventCollectionName.collectionName());
		Query eventsQuery;

		eventsQuery = eventsCollection
		        .whereEqualTo("isPublic", true)
		        .orderBy("startAt");

		if (viewModel.calendar != null) {
			eventsQuery = eventsQuery.whereGreaterThanOrEqualTo("startAt", fromDate);
		}

		FirestoreRecyclerOptions.Builder<Event> builder =
		                new FirestoreRecyclerOptions.Builder<>();
		FirestoreRecyclerOptions<Event> options = builder
		                                                  .setQuery(eventsQuery, snapshot -> {
			                                                  // Each snapshot becomes an Event carrying its
			                                                  // document id as key, which onClick relies on; a
			                                                  // document that cannot be mapped throws instead of
			                                                  // showing an empty row.
			                                                  Event event = snapshot.toObject(Event.class);
			                                                  if (event == null) {
				                                                  throw new IllegalStateException();
			                                                  }
			                                                  event.key(snapshot.getId());
			                                                  return event;
		                                                  })
		                                                  .setLifecycleOwner(this)
		                                                  .build();

		FirestoreRecyclerAdapter<Event, EventViewHolder> adapter = new FirestoreRecyclerAdapter<Event, EventViewHolder>(
		                options) {
			@Override
			public void onDataChanged() {
				// Runs after each data update: the progress bar goes, and the empty-state text
				// appears only when the query returned no events.
				binding.progressBar.setVisibility(View.GONE);
				binding.emptyText.setVisibility(
				                getItemCount() > 0 ? View.GONE : View.VISIBLE);
			}

			@Override
			protected void onBindViewHolder(EventViewHolder holder,
						  int position, Event event) {
				holder.bindTitle(event.getTitle());
				Date startAt = event.getStartAt().toDate();
				holder.bindStartAt(startAt);
			}

			@NonNull
			@Override
			public EventViewHolder onCreateViewHolder(
			                @NonNull ViewGroup parent, int viewType) {
				// The view type is the row layout id itself, so it can be inflated directly.
				View itemView = LayoutInflater.from(parent.getContext())
				                        .inflate(viewType, parent, false);
				return new EventViewHolder(itemView);
			}

			@Override
			public int getItemViewType(int position) {
				return R.layout.item_event;
			}
		};

		// The progress bar is hidden once the whole collection has been read
		eventsCollection.get().addOnCompleteListener(task -> binding.progressBar.setVisibility(View.GONE));
		return adapter;
	}

	@Override
	public void onDateSelected(Calendar date) {
		// Without a host nothing changes. The date is passed through CalendarUtils.startOfDay
		// before it is stored, and the options menu is rebuilt.
		if (host == null) {
			return;
		}

		viewModel.calendar = CalendarUtils.startOfDay(date);
		host.invalidateOptionsMenu();

		// The old adapter is bound to this fragment's lifecycle, which would restart it on every
		// start: it stops listening and leaves that lifecycle before the new one replaces it.
		FirestoreRecyclerAdapter<?, ?> old = (FirestoreRecyclerAdapter<?, ?>) binding.eventsList.getAdapter();
		if (old != null) {
			old.stopListening();
			getLifecycle().removeObserver(old);
		}
		// Update query in adapter
		binding.eventsList.setAdapter(createAdapter());
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Scoped to the host activity, the calendar outlives this fragment being replaced or
		// recreated.
		viewModel = new ViewModelProvider(host)
		                .get(CalendarViewModel.class);
		Calendar fromDate = (Calendar) host.getIntent()
		                                       .getSerializableExtra("FROM_DATE");
		// The intent extra wins; saved state is read only when the intent carries no date, and
		// with neither the view model keeps its current calendar.
		if ((fromDate == null) && (savedInstanceState != null)) {
			fromDate = (Calendar) savedInstanceState.getSerializable("FROM_DATE");
		}
		if (fromDate != null) {
			viewModel.calendar = fromDate;
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.opts_events_global, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				   Bundle savedInstanceState) {
		binding = FragmentGlobalEventsBinding.inflate(inflater, container, false);
		View rv = binding.getRoot();

		progressBar = binding.progressBar;
		String format = getResources().getString(R.string.msg_events_empty);
		// The one-argument fromHtml is deprecated from API 24; flag 0 is the legacy mode, so both
		// branches render the same markup.
		if (Build.VERSION.SDK_INT < 24) {
			@SuppressWarnings("deprecation")
			Spanned html = Html.fromHtml(format);
			binding.emptyText.setText(html);
		} else {
			binding.emptyText.setText(Html.fromHtml(format, 0));
		}

		// A fixed size lets RecyclerView skip re-measuring itself when items change.
		binding.eventsList.setHasFixedSize(true);
		if (host != null) {
			DividerItemDecoration decoration = new DividerItemDecoration(host,
			                LinearLayout.VERTICAL);
			binding.eventsList.addItemDecoration(decoration);
		}
		binding.eventsList.setAdapter(createAdapter());

		return rv;
	}

	/**
	 * View holder for an event
	 */
	class EventViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener {
		private TextView titleView;
		private TextView startAtView;
		private View itemView;

		EventViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			this.itemView.setOnClickListener(this);

			titleView = itemView.findViewById(R.id.title);
			startAtView = itemView.findViewById(R.id.startAt);
		}

		@SuppressLint("StringFormatInvalid")
		void bindStartAt(Date date) {
			// Shows the locale's short date plus a 24-hour time; an event at 2:05 pm gets 14:05,
			// and both parts are passed into common_date_24h_format.
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			DateFormat df = DateFormat.getDateInstance(
                            DateFormat.SHORT);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			startAtView.setText(GlobalEventsFragment.this.getString(R.string.common_date_24h_format,
                            df.format(cal.getTime()), sdf.format(cal.getTime())));
		}

		void bindTitle(String title) {
			titleView.setText(title);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onClick(View v) {
			FirestoreRecyclerAdapter<Event, EventViewHolder> adapter = (FirestoreRecyclerAdapter<Event, EventViewHolder>)
			                                      binding.eventsList.getAdapter();

			// The row's current adapter position picks the event; an event without a key is
			// reported and not opened.
			if (adapter != null) {
				Event event = adapter.getItem(getAdapterPosition());
				if (event.key() == null) {
					CrashReporter.reportError(new IllegalStateException());
					return;
				}
				openEventEditor(event);
			}
		}
	}
}
