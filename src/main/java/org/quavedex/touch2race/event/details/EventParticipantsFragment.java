/*
 * Shows an event's participants in a list that a spinner of participant categories can filter,
 * kept in step with Firestore. onEventChanged points the fragment at the event's categories and
 * participants subcollections and fills the spinner from a snapshot listener. If the event has no
 * categories, it loads every participant at once; otherwise picking a category rebuilds the list
 * adapter with a query filtered to that category. Unless the user is read-only, long-press drag
 * reorders rows and saves new sequence numbers in one batch on drop, and a sideways swipe asks to
 * cancel a registration. onCreate runs setUp first, which sets readOnly and viewModel;
 * onCreateView then relies on both.
 */
package org.quavedex.touch2race.event.details;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;
import app.timeslot.FragmentEventParticipantsBinding;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.quavedex.touch2race.ActivityHostFragment;
import org.quavedex.touch2race.AthleteActivity;
import org.quavedex.touch2race.CategoriesActivity;
import org.quavedex.touch2race.core.AvatarLoader;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.RaceService;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.model.ParticipantCategory;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.adapter.FirestoreAdapter;
import org.quavedex.touch2race.model.types.RoleTypes;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.repository.EventRepository;
import org.quavedex.touch2race.repository.RaceRepository;
import org.quavedex.touch2race.widget.DataObserver;

public class EventParticipantsFragment extends ActivityHostFragment{

   private EventViewModel viewModel;
   private FragmentEventParticipantsBinding binding;
   private ParticipantAdapter participantsAdapter;
   /**
    * Bundle key under which selectedCategoryPosition is saved and restored across recreation.
    */
   private String lastSelectedCategoryKey = "LAST_SELECTED_CATEGORY";
   private ArrayAdapter<ParticipantCategory> categoriesAdapter;
   /**
    * Spinner index of the chosen category, restored in onCreate and applied again after each
    * categories snapshot once enough categories exist.
    */
   private int selectedCategoryPosition = 0;
   private Query categoriesQuery;
   private CollectionReference participantsCollection;
   /**
    * Replaced each time onEventChanged runs and removed in onDestroyView, so only one categories
    * listener is active per view.
    */
   private ListenerRegistration categoriesRegistration;
   private String eventKey;
   /**
    * Set in setUp; it chooses the menu resource, whether rows respond to clicks, whether the drag
    * helper is attached, and the empty-list text.
    */
   private boolean readOnly = false;
   /**
    * Applies category snapshot changes to the spinner adapter; only ADDED and REMOVED changes
    * alter the list.
    */
   private EventListener<QuerySnapshot> categoriesListener = new EventListener<QuerySnapshot>() {
      @Override
      public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
         if (error != null){
            CrashReporter.reportError(error);
            return;
         }
         if (value == null)
            return;
         for (DocumentChange change : value.getDocumentChanges()) {
            QueryDocumentSnapshot snapshot = change.getDocument();
            ParticipantCategory participantCategory = snapshot.toObject(ParticipantCategory.class);
            // Stores the document ID on the object so later code can read it through key(), for
            // example when filtering participants by categoryId.
            participantCategory.key(snapshot.getId());
            switch (change.getType()) {
               case ADDED:
                  categoriesAdapter.add(participantCategory);
                  // The bar becomes visible as soon as any category arrives, even if
                  // onEventChanged hid it earlier.
                  binding.categoryBar.setVisibility(View.VISIBLE);
                  break;
               case REMOVED:
                  // ArrayAdapter.remove finds the item by equals, so this removal depends on how
                  // ParticipantCategory defines equality for a freshly built object.
                  categoriesAdapter.remove(participantCategory);
                  break;
            }
         }
         // A restored position is applied only once the spinner has that many entries; a saved
         // position of 2 takes effect after the third category arrives. Setting the selection
         // fires onItemSelected, which loads that category's participants.
         if (selectedCategoryPosition < categoriesAdapter.getCount())
            binding.categorySpinner.setSelection(selectedCategoryPosition);
      }
   };

   /**
    * Mass-start events need at least one category before a participant can be added; any other
    * type, or no event key yet, goes straight to the add screen.
    */
   private void checkCategoriesThenAdd() {
      Event event = viewModel.event.getValue();
      boolean shouldCheck = event != null && "MASS_START".equals(event.getEventType());
      if (!shouldCheck || TextUtils.isEmpty(eventKey)) {
         openAddParticipant();
         return;
      }
      // Categories are loaded asynchronously; a null or empty list shows a message and the add
      // screen is not opened.
      EventRepository.loadCategories(eventKey, (categoryList, ex) -> {
         if (categoryList == null || categoryList.isEmpty()) {
            Snackbar.make(requireView(), R.string.event_details_parties__no_cat_in_mass, Snackbar.LENGTH_LONG).show();
            return;
         }
         openAddParticipant();
      });
   }

   /**
    * Row holder for one participant; clicks are wired up only when the list is editable, and they
    * are passed to the adapter.
    */
   static class ParticipantViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

      private final TextView nameView;
      private View itemView;
      private final ImageView avatarView;
      private final TextView bibView;
      private final ImageView dragIndicator;
      private Context context;
      private Locale locale;

      ParticipantViewHolder(View itemView, boolean readOnly, Context context){
         super(itemView);
         this.context = context;
         Configuration config = context.getResources().getConfiguration();
         // This locale formats the bib number in bindBib.
         this.locale = config.locale;
         nameView = itemView.findViewById(R.id.text1);
         bibView = itemView.findViewById(R.id.text2);
         dragIndicator = itemView.findViewById(R.id.drag_started);
         avatarView = itemView.findViewById(R.id.avatar);
         this.itemView = itemView;
         if (!readOnly)
            this.itemView.setOnClickListener(this);
      }

      /**
       * Drag state is read back from the indicator's visibility instead of from a separate flag.
       */
      boolean isDragStarted(){
         return dragIndicator.getVisibility() == View.VISIBLE;
      }

      void bindAvatar(Racer racer) {
         AvatarLoader.loadMember(racer, new WeakReference<>(avatarView), this.context);
      }

      /**
       * With no bib, the bib view is hidden and the name is centred vertically. Otherwise the
       * centring rule is cleared (0) and the bib is shown as a plain decimal, so 42 becomes "42".
       */
      void bindBib(Long bib) {
         final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.nameView.getLayoutParams();

         if (bib == null) {
            this.bibView.setVisibility(View.GONE);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            nameView.setLayoutParams(layoutParams);
         }
         else{
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            nameView.setLayoutParams(layoutParams);
            this.bibView.setVisibility(View.VISIBLE);
            this.bibView.setText(String.format(locale, "%1$d", bib));
         }
      }

      void setDragStarted(boolean started){
         this.dragIndicator.setVisibility(started ? View.VISIBLE : View.GONE);
      }

      public void bindName(String name) {
         nameView.setText(name);
      }

      @Override
      public void onClick(View view) {
         // NO_POSITION means the row is no longer bound, for example during a pending layout
         // change, so the click is dropped.
         int position = this.getBindingAdapterPosition();
         if (position == RecyclerView.NO_POSITION)
            return;
         // The adapter is reached through the parent RecyclerView so the static holder needs no
         // reference to the fragment.
         RecyclerView parent = (RecyclerView) this.itemView.getParent();
         if (parent == null)
            return;
         ParticipantAdapter adapter = (ParticipantAdapter) parent.getAdapter();
         if (adapter == null)
            return;
         adapter.openParticipant(position);
      }
   }

   /**
    * Opens the athlete screen in edit mode for one participant, passing along the currently
    * selected category when there is one.
    */
   private void openEditParticipant(String key) {
      final Intent intent = new Intent(host, AthleteActivity.class);
      intent.setAction(Intent.ACTION_EDIT);
      intent.putExtra(Utils.prefixWithPackage("EVENT_KEY"), this.eventKey);
      intent.putExtra(Utils.prefixWithPackage("PARTICIPANT_KEY"), key);
      ParticipantCategory cat = (ParticipantCategory) this.binding.categorySpinner.getSelectedItem();
      if (cat != null)
         intent.putExtra(Utils.prefixWithPackage("CURRENT_CATEGORY_ID"), cat.key());
      startActivity(intent);
   }

   /**
    * Vertical drags reorder participants and horizontal swipes start a cancellation; the helper is
    * attached only when not read-only.
    */
   private class DragCallback extends ItemTouchHelper.Callback {

      @Override
      public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
         // Only swaps items in the local adapter; nothing is written until clearView runs at the
         // end of the gesture.
         participantsAdapter.moveParticipant(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
         return true;
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
         // Swiping does not remove the row here; removeParticipant first checks whether the racer
         // has started.
         participantsAdapter.removeParticipant(viewHolder.getBindingAdapterPosition());
      }

      @Override
      public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
         ParticipantViewHolder pvh = (ParticipantViewHolder) viewHolder;
         if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && !pvh.isDragStarted()){
            pvh.setDragStarted(true);
            participantsAdapter.setRealtimeUpdateAllowed(false);
         }
         super.onSelectedChanged(viewHolder, actionState);
      }

      @Override
      public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
         ParticipantViewHolder pvh = (ParticipantViewHolder) viewHolder;
         pvh.setDragStarted(false);
         participantsAdapter.saveSequenceNumbers();
         participantsAdapter.setRealtimeUpdateAllowed(true);
         super.clearView(recyclerView, viewHolder);
      }

      @Override
      public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
         //Specify the directions of movement in the makeFlag method, which are enabled for the specific action
         return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                                  ItemTouchHelper.START | ItemTouchHelper.END);
      }

      @Override
      public boolean isLongPressDragEnabled() {
         return true;
      }
   }

   /**
    * RecyclerView adapter over a Firestore query of Racer documents; a new one is built for each
    * category selection.
    */
   private class ParticipantAdapter extends FirestoreAdapter<Racer, ParticipantViewHolder>{

      ParticipantAdapter(Query query) {
         super(query, Racer.class);
      }

      void openParticipant(int position) {
         Racer racer = getItem(position);
         EventParticipantsFragment.this.openEditParticipant(racer.key());
      }

      @Override
      public void onBindViewHolder(ParticipantViewHolder holder, int position) {
         Racer racer = getItem(position);
         holder.bindName(racer.getName());
         holder.bindBib(racer.getBib());
         holder.bindAvatar(racer);
      }

      @Override
      public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         // getItemViewType returns the layout resource ID, so viewType can be inflated directly.
         View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
         return new ParticipantViewHolder(view, EventParticipantsFragment.this.readOnly, EventParticipantsFragment.this.host);
      }

      @Override
      public int getItemViewType(int position){
         return R.layout.item_participant;
      }

      /**
       * Asks RaceRepository whether the racer has started. On error, a toast is shown. If the
       * racer has not started, the registration is removed through RaceService. If they have, a
       * message explains it can't be cancelled, and a temporary field is written and then deleted
       * once that write succeeds. This leaves the stored fields as they were but produces change
       * events on the participants query.
       */
      public void removeParticipant(int position){
         Racer racer = getItem(position);
         RaceRepository repo = new RaceRepository(eventKey);
         repo.isStarted(racer.key(), (wasStarted, exception) -> {
            if (exception != null){
               Toast.makeText(getContext(), R.string.msg_unexpected_error, Toast.LENGTH_SHORT).show();
               return;
            }
            if (!wasStarted) {
               RaceService.create().removeParticipant(eventKey, racer.key(), null);
               Snackbar.make(host.findViewById(R.id.coordinator),
                  R.string.msg_registration_cancelled, Snackbar.LENGTH_SHORT).show();
               return;
            }
            Snackbar.make(host.findViewById(R.id.coordinator),
               R.string.event_details__participants_nocancel, Snackbar.LENGTH_LONG).show();
            DocumentReference ref = FirebaseFirestore.getInstance().collection("events")
                           .document(eventKey).collection("participants").document(racer.key());
            ref.update(Utils.toMap("nope", new Date().toString())).addOnSuccessListener(pass -> {
               ref.update("nope", FieldValue.delete());
            });
         });
      }

      public void moveParticipant(int fromPosition, int toPosition){
         this.swap(fromPosition, toPosition);
      }

      /**
       * Renumbers every row by its current adapter position and commits all updates in one
       * Firestore batch. With a category filter active, numbering restarts at 0 within that
       * category. Example: row 7 whose sequenceStart is "AB00003" gets sequence "00007",
       * sequenceStart "AB00007" and a numeric sequence of 7. sequenceStart must have at least two
       * characters, or substring throws.
       */
      void saveSequenceNumbers() {
         final int count = getItemCount();
         final WriteBatch batch = FirebaseFirestore.getInstance().batch();
         for (int i = 0; i < count; i++){
            final Racer r = getItem(i);
            Map<String, Object> up = new HashMap<>();
            String newSequence = String.format(host.getResources().getConfiguration().locale, "%1$05d", i);
            up.put("sequence", newSequence);
            String sqStart = r.getSequenceStart().substring(0, 2);
            up.put("sequenceStart", sqStart + newSequence);
            up.put(Racer.FD_SEQUENCE_NUM, i);
            batch.update(participantsCollection.document(r.key()), up);
         }
         batch.commit();
      }
   }

   public static EventParticipantsFragment newInstance() {
      return new EventParticipantsFragment();
   }

   /**
    * An empty or null categoryId lists all participants; otherwise only that category's. Both are
    * ordered by the numeric sequence field.
    */
   private void loadParticipants(String categoryId){
      Query query = TextUtils.isEmpty(categoryId)
                    ? this.participantsCollection.orderBy(Racer.FD_SEQUENCE_NUM)
                    : this.participantsCollection.whereEqualTo("categoryId", categoryId)
                                               .orderBy(Racer.FD_SEQUENCE_NUM);
      // The observer is detached from the old adapter before the swap. RecyclerView's observable
      // throws IllegalStateException when unregistering an observer that is not registered, which
      // is caught and reported.
      if (this.participantsAdapter != null && observerRegistered) {
         try {
            this.participantsAdapter.unregisterAdapterDataObserver(this.adapterObserver);
         } catch (IllegalStateException e) {
            CrashReporter.reportError(e);
         }
      }
      final ParticipantAdapter newAdapter = new ParticipantAdapter(query);
      // swapAdapter with true drops the old adapter's views instead of reusing them for the new
      // adapter.
      this.binding.participantsList.swapAdapter(newAdapter, true);
      this.participantsAdapter = newAdapter;
      this.binding.emptyText.setVisibility(View.GONE);
      this.binding.progress.setVisibility(View.VISIBLE);
      // A one-shot read of the whole participants collection serves as the point to hide the
      // progress indicator. The empty text then depends on the current adapter's count at that
      // moment, and the observer is attached so later data changes keep it updated.
      this.participantsCollection.get().addOnCompleteListener(task -> {
         EventParticipantsFragment.this.binding.progress.setVisibility(View.INVISIBLE);
         EventParticipantsFragment.this.binding.emptyText
               .setVisibility(EventParticipantsFragment.this.participantsAdapter != null && EventParticipantsFragment.this.participantsAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
         try {
            // Registering the same observer twice throws IllegalStateException, which is caught
            // here.
            EventParticipantsFragment.this.participantsAdapter.registerAdapterDataObserver(adapterObserver);
            observerRegistered = true;
         } catch (IllegalStateException e) {
            CrashReporter.reportError(e);
         }
      });
   }

   /**
    * Opens the athlete screen in insert mode, preselecting the current spinner category when one
    * exists.
    */
   private void openAddParticipant() {
      final Intent intent = new Intent(host, AthleteActivity.class);
      intent.setAction(Intent.ACTION_INSERT);
      intent.putExtra(Utils.prefixWithPackage("EVENT_KEY"), this.eventKey);

      ParticipantCategory cat = (ParticipantCategory) this.binding.categorySpinner.getSelectedItem();
      if (cat != null)
         intent.putExtra(Utils.prefixWithPackage("CURRENT_CATEGORY_ID"), cat.key());

      startActivity(intent);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Adding goes through the mass-start category check. The categories item opens the category
      // editor for this event. Any other ID is passed to the superclass, and handled items return
      // true.
      switch (item.getItemId()){
         case R.id.menu_add_party:
            this.checkCategoriesThenAdd();
            break;
         case R.id.menu_categories:
            Intent cats = new Intent(this.host, CategoriesActivity.class);
            cats.putExtra(Utils.prefixWithPackage("EVENT_KEY"), this.eventKey);
            startActivity(cats);
            break;
         default:
            return super.onOptionsItemSelected(item);
      }
      return true;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      outState.putInt(lastSelectedCategoryKey, selectedCategoryPosition);
      super.onSaveInstanceState(outState);
   }

   /**
    * Rebuilds the Firestore references for the given event. A null event is ignored.
    */
   public void onEventChanged(Event event) {
      if (event == null)
         return;
      final String key = event.key();
      FirebaseFirestore db = FirebaseFirestore.getInstance();
      this.categoriesQuery = db.collection(EventCollectionName.collectionName())
                                .document(key)
                                .collection("categories")
                                .orderBy("sequenceNum");
      this.participantsCollection = db.collection(EventCollectionName.collectionName())
                                      .document(key)
                                      .collection("participants");
      // Cleared before the new listener attaches, so categories from an earlier event don't stay
      // in the spinner.
      this.categoriesAdapter.clear();
      if (this.categoriesRegistration != null)
         this.categoriesRegistration.remove();
      this.categoriesRegistration = this.categoriesQuery.addSnapshotListener(this.categoriesListener);
      // A one-shot read decides the layout. With no categories, the bar is hidden and all
      // participants load. Otherwise the bar is shown and loading waits for the spinner selection.
      // A failed read is only reported, and no participants are loaded.
      this.categoriesQuery.get().addOnCompleteListener(task -> {
         if (task.isSuccessful()) {
            QuerySnapshot cats = task.getResult();
            if (cats != null && cats.isEmpty()) {
               EventParticipantsFragment.this.binding.categoryBar.setVisibility(View.GONE);
               EventParticipantsFragment.this.loadParticipants(null);
            } else {
               EventParticipantsFragment.this.binding.categoryBar.setVisibility(View.VISIBLE);
            }
         } else {
            CrashReporter.reportError(task.getException());
         }
      });
      // Assigned after the listeners are set up; checkCategoriesThenAdd and the intents read it
      // later.
      this.eventKey = event.key();
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      // The saved position is restored before super.onCreate and setUp run.
      if (savedInstanceState != null){
         selectedCategoryPosition = savedInstanceState.getInt(lastSelectedCategoryKey);
      }

      super.onCreate(savedInstanceState);
      setUp();
   }

   /**
    * Leaves everything unset when there is no host activity. A user who isn't signed in, or whose
    * USER_ROLE extra is not a team-member role, is read-only. The options menu appears only when
    * the activity was started with ACTION_EDIT.
    */
   private void setUp() {
      final FragmentActivity activity = host;
      if (activity == null)
         return;
      viewModel = new ViewModelProvider(activity).get(EventViewModel.class);

      FirebaseAuth auth = FirebaseAuth.getInstance();
      if (auth.getCurrentUser() == null){
         this.readOnly = true;
      }
      else{
         final String role = host.getIntent().getStringExtra(Utils.prefixWithPackage("USER_ROLE"));
         if (!RoleTypes.isTeamMember(role))
            this.readOnly = true;
      }
      this.setHasOptionsMenu(Intent.ACTION_EDIT.equals(host.getIntent().getAction()));
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      if (this.readOnly)
         inflater.inflate(R.menu.activity_event_participants_ro, menu);
      else
         inflater.inflate(R.menu.activity_event_participants, menu);
   }

   /**
    * Tracks whether adapterObserver has been registered, which guards the unregister calls in
    * loadParticipants and onDestroyView.
    */
   private boolean observerRegistered = false;

   @SuppressLint("NewApi")
   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      this.binding = FragmentEventParticipantsBinding.inflate(getLayoutInflater(), container, false);
      final RelativeLayout rootView = binding.getRoot();

      if (host == null)
         return rootView;

      String noPartiTxt;
      if (this.readOnly)
         noPartiTxt = getString(R.string.msg_no_participants_registered_ro );
      else {
         noPartiTxt = getString(R.string.msg_no_participants_registered);
         // Start gravity is applied only to the editable variant of the empty text.
         binding.emptyText.setGravity(Gravity.START);//only when allow add participants
      }

      // The two-argument Html.fromHtml exists from API 24 (N); older devices use the one-argument
      // form.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
         this.binding.emptyText.setText( Html.fromHtml(noPartiTxt) );
      else
         this.binding.emptyText.setText( Html.fromHtml(noPartiTxt, Html.FROM_HTML_MODE_LEGACY) );

      this.categoriesAdapter = new ArrayAdapter<>(host,
                                        android.R.layout.simple_spinner_item,
                                        new ArrayList<>());
      this.categoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.binding.categorySpinner.setAdapter(this.categoriesAdapter);

      this.binding.categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The index is remembered for onSaveInstanceState. Each selection builds a new adapter
            // filtered to that category's key.
            selectedCategoryPosition = pos;
            ParticipantCategory cat = (ParticipantCategory)
                  EventParticipantsFragment.this.binding.categorySpinner.getItemAtPosition(pos);
            loadParticipants(cat.key());
         }

         public void onNothingSelected(AdapterView<?> parent) { }
      });

      this.binding.participantsList.setHasFixedSize(false);
      LinearLayoutManager llm = new LinearLayoutManager(host);
      binding.participantsList.setLayoutManager(llm);
      DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(binding.participantsList.getContext(),
                                                            llm.getOrientation());
      binding.participantsList.addItemDecoration(dividerItemDecoration);

      if (!this.readOnly) {
         ItemTouchHelper.Callback callback = new DragCallback();
         ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
         itemTouchHelper.attachToRecyclerView(binding.participantsList);
      }

      // Read-only users see the category bar from the start; onEventChanged may still hide it when
      // the event has no categories.
      if (this.readOnly)
         this.binding.categoryBar.setVisibility(View.VISIBLE);
      // The current event is applied at once. LiveData also sends its current value to a new
      // active observer, so onEventChanged may run twice for the same event; each run removes the
      // previous categories registration first.
      onEventChanged(this.viewModel.event.getValue());
      this.viewModel.event.observe(getViewLifecycleOwner(), this::onEventChanged);
      return rootView;
   }

   @Override
   public void onDestroyView() {
      // The registration is created in the same call that sets categoriesQuery, so a non-null
      // query means a registration exists to remove.
      if (this.categoriesQuery != null)
         this.categoriesRegistration.remove();
      if (this.participantsAdapter != null && observerRegistered)
         try{
            participantsAdapter.unregisterAdapterDataObserver(adapterObserver);
         }catch (IllegalStateException e) {
            CrashReporter.reportError(e);
         }
      super.onDestroyView();
   }

   /**
    * Keeps the empty-list text in step with the participant count whenever the adapter reports
    * data changes.
    */
   private RecyclerView.AdapterDataObserver adapterObserver = new DataObserver() {
      @Override
      public void onDataChanged() {

         binding.emptyText.setVisibility(participantsAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
      }
   };
}
