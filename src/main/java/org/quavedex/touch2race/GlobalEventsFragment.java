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
import androidx.lifecycle.y;
import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.google.firebase.f_2;
import com.google.firebase.firestore.a0;
import com.google.firebase.firestore.o_2;

import app.timeslot.FragmentGlobalEventsBinding;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.quavedex.touch2race.dialog.DatePickerDialogFragment;
import org.quavedex.touch2race.util.CalendarUtils;
import org.quavedex.touch2race.util.CrashReporter;
import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.repository.EventCollectionName;

/**
 * Lists public events that start on or after the chosen date, ordered by start time.
 */
public class GlobalEventsFragment extends EventEditFragment
		implements DatePickerDialogFragment.DateSelectedListener {

	private FragmentGlobalEventsBinding binding;
	private CalendarViewModel viewModel;

	@Override
	public boolean G0(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_set_from_date:
				if (host != null) {
					DatePickerDialogFragment.newInstance(viewModel.calendar, this)
					        .T1(host.getSupportFragmentManager(), "datePicker");
				}
				return true;
			default:
				return super.G0(item);
		}
	}

	@Override
	public void O0(@NonNull Bundle outState) {
		// Saved under the same key the intent may carry, so s0 reads both sources the same way.
		outState.putSerializable("FROM_DATE", viewModel.calendar);
		super.O0(outState);
	}

	public FirestoreRecyclerAdapter<Event, EventViewHolder> createAdapter() {
		// Built before the null check below. This reads viewModel.calendar directly, so a null
		// calendar fails here before that check can skip the filter.
		f_2 fromDate = new f_2(viewModel.calendar.getTime());
		a0 eventsCollection = o_2.i()
		        .b(EventCollectionName.collectionName());
		a0 eventsQuery;

		// Equality on isPublic together with ordering and a range on startAt needs a matching
		// composite index in Firestore.
		eventsQuery = eventsCollection
		        .t("isPublic", true)
		        .p("startAt");

		if (viewModel.calendar != null) {
			eventsQuery = eventsQuery.u("startAt", fromDate);
		}

		com.firebase.ui.firestore.c_2.b_2<Event> builder =
		                new com.firebase.ui.firestore.c_2.b_2<>();
		com.firebase.ui.firestore.c_2<Event> options = builder
		                                                  .c(eventsQuery, snapshot -> {
			                                                  // The parser throws rather than returning null, so a
			                                                  // document that does not map to Event stops the
			                                                  // adapter instead of showing a blank row.
			                                                  Event event = snapshot.z(Event.class);
			                                                  if (event == null) {
				                                                  throw new IllegalStateException();
			                                                  }
			                                                  event.key(snapshot.q());
			                                                  return event;
		                                                  })
		                                                  .b(this)
		                                                  .a();

		FirestoreRecyclerAdapter<Event, EventViewHolder> adapter = new FirestoreRecyclerAdapter<Event, EventViewHolder>(
		                options) {
			@Override
			public void i() {
				// Runs once the adapter has data: hides the spinner and shows the empty text only
				// when no event matched.
				binding.progressBar.setVisibility(View.GONE);
				binding.emptyText.setVisibility(
				                getItemCount() > 0 ? View.GONE : View.VISIBLE);
			}

			@Override
			protected void l(EventViewHolder holder,
						  int position, Event event) {
				holder.bindTitle(event.getTitle());
				// startAt is assumed non-null. An event without it throws while binding.
				Date startAt = event.getStartAt().k();
				holder.bindStartAt(startAt);
			}

			@NonNull
			@Override
			public EventViewHolder onCreateViewHolder(
			                @NonNull ViewGroup parent, int viewType) {
				View itemView = LayoutInflater.from(parent.getContext())
				                        .inflate(viewType, parent, false);
				return new EventViewHolder(itemView);
			}

			@Override
			public int getItemViewType(int position) {
				// The layout id doubles as the view type, so onCreateViewHolder can inflate it
				// directly.
				return R.layout.item_event;
			}
		};

		// The progress bar is hidden once the whole collection has been read
		eventsCollection.e().c(task -> binding.progressBar.setVisibility(View.GONE));
		return adapter;
	}

	@Override
	public void onDateSelected(Calendar date) {
		if (host == null) {
			return;
		}

		// Moved to start of day, so every event on the picked date matches the startAt lower
		// bound.
		viewModel.calendar = CalendarUtils.startOfDay(date);
		host.invalidateOptionsMenu();

		// Update query in adapter
		binding.eventsList.setAdapter(createAdapter());
	}

	@Override
	public void s0(@Nullable Bundle savedInstanceState) {
		super.s0(savedInstanceState);
		viewModel = new y(host)
		                .a(CalendarViewModel.class);
		// A date passed in the intent takes precedence over the saved state. With neither, the
		// view model keeps its existing value.
		Calendar fromDate = (Calendar) host.getIntent()
		                                       .getSerializableExtra("FROM_DATE");
		if ((fromDate == null) && (savedInstanceState != null)) {
			fromDate = (Calendar) savedInstanceState.getSerializable("FROM_DATE");
		}
		if (fromDate != null) {
			viewModel.calendar = fromDate;
		}
		y1(true);
	}

	@Override
	public void v0(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.opts_events_global, menu);
	}

	@Override
	public View w0(LayoutInflater inflater, ViewGroup container,
				   Bundle savedInstanceState) {
		binding = FragmentGlobalEventsBinding.inflate(inflater, container, false);
		View rv = binding.getRoot();

		progressBar = binding.progressBar;
		String format = O().getString(R.string.msg_events_empty);
		// The flags overload of fromHtml exists only from API 24.
		if (Build.VERSION.SDK_INT < 24) {
			@SuppressWarnings("deprecation")
			Spanned html = Html.fromHtml(format);
			binding.emptyText.setText(html);
		} else {
			binding.emptyText.setText(Html.fromHtml(format, 0));
		}

		binding.eventsList.setHasFixedSize(true);
		if (host != null) {
			androidx.recyclerview.widget.d_2 decoration = new androidx.recyclerview.widget.d_2(host,
			                LinearLayout.VERTICAL);
			binding.eventsList.addItemDecoration(decoration);
		}
		binding.eventsList.setAdapter(createAdapter());

		return rv;
	}

	/**
	 * View holder for an event
	 */
	class EventViewHolder extends RecyclerView.e0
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
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			java.text.DateFormat df = DateFormat.getDateInstance(
                            DateFormat.SHORT);
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			startAtView.setText(GlobalEventsFragment.this.V(R.string.common_date_24h_format,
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

			if (adapter != null) {
				Event event = adapter.k(getAdapterPosition());
				// Models built by this adapter always get a key, so a missing key points to a
				// mapping error and is reported instead of opening an editor.
				if (event.key() == null) {
					CrashReporter.reportError(new IllegalStateException());
					return;
				}
				openEventEditor(event);
			}
		}
	}
}
