/*
 * Hosts the events screen: a navigation drawer swaps list fragments into one frame, a button opens
 * event creation for signed-in users, and the drawer header mirrors the Firebase user. Incoming
 * dynamic links of the form event/<key>/... either open that event or start a join. A join needs a
 * signed-in user, so the key waits in pendingEventKey across sign-in until onActivityResult
 * resumes it. Joining reads the event, then the user's role document, and writes a RACETEAM role
 * only if there is no role or a participant confirms the override.
 */
package org.quavedex.touch2race;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.racetime.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import app.timeslot.ActivityEventsBinding;

import java.lang.ref.WeakReference;
import java.util.List;

import org.quavedex.touch2race.dialog.CreateEventDialog;
import org.quavedex.touch2race.event.details.EventDetailsActivity;
import org.quavedex.touch2race.core.AvatarLoader;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.model.Member;
import org.quavedex.touch2race.model.RoleAssignment;
import org.quavedex.touch2race.model.types.RoleTypes;
import org.quavedex.touch2race.repository.EventCollectionName;

public class EventsActivity extends BaseActivity
		implements NavigationView.OnNavigationItemSelectedListener {

	private static final int REQUEST_SIGN_IN = 1;
	private LoadingViewModel viewModel;
	private ActivityEventsBinding binding;
	/**
	 * Event key parsed from the latest dynamic link; completePendingJoin consumes it, and a failed
	 * or cancelled sign-in clears it.
	 */
	private String pendingEventKey;

	/**
	 * Writes roles/<uid> under the event with the RACETEAM role; a Firestore set replaces any
	 * existing role document, which is why completePendingJoin calls this only when there is no
	 * role or a participant accepts the override. On success the device subscribes to the
	 * messaging topic named by the event key, then the details screen opens; a failure is only
	 * reported.
	 */
	private void requestRoleAndJoin(Event event, String uid, DocumentReference eventRef) {
		RoleAssignment assignment = new RoleAssignment(uid, RoleTypes.RACETEAM);
		eventRef.collection("roles")
		        .document(uid)
		        .set(assignment)
		        .addOnSuccessListener(v -> {
			        FirebaseMessaging.getInstance().subscribeToTopic(event.key());
			        openEventDetails(event);
			        Toast.makeText(EventsActivity.this, R.string.msg_welcome_onboard, Toast.LENGTH_LONG).show();
		        })
		        .addOnFailureListener(CrashReporter::reportError);
	}

	/**
	 * Parses links shaped /event/<key>/<action>. For /event/abc/join the segments are [event, abc,
	 * join], so the key is abc and the last segment starts with join, which starts the join flow;
	 * for /event/abc the last segment is abc itself and the event is only opened. Both listeners
	 * are bound to this activity, so they are dropped if it stops first.
	 */
	private void handleDeepLink() {
		FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
		        .addOnSuccessListener(this, data -> {
			        if (data != null && data.getLink() != null) {
				        Uri link = data.getLink();
				        List<String> path = link.getPathSegments();
				        if (path.size() >= 2 && "event".equals(path.get(0))) {
					        String action = link.getLastPathSegment();
					        pendingEventKey = path.get(1);
					        // Consume the deep link
					        getIntent().setData(null);
					        // Without a user the key stays in pendingEventKey and the join resumes
					        // from onActivityResult after a successful sign-in.
					        if (action != null && action.startsWith("join")) {
						        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
							        startSignIn();
						        } else {
							        completePendingJoin();
						        }
					        } else {
						        loadEventAndOpen(pendingEventKey);
					        }
				        }
			        }
		        })
		        .addOnFailureListener(this, CrashReporter::reportError);
	}

	private void showMyEventsFragment() {
		EventListFragment mine = new EventListFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.events_frame, mine);
		ft.commit();
	}

	private void showMapFragment() {
		EventsMapFragment map = new EventsMapFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.events_frame, map);
		ft.commit();
	}

	private void showGlobalEvents() {
		GlobalEventsFragment global = new GlobalEventsFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.events_frame, global);
		ft.commit();
	}

	/**
	 * A missing document, or one that does not map to Event, is ignored without feedback. The
	 * document id is copied into the event because openEventDetails reads the key from it.
	 */
	private void loadEventAndOpen(String eventKey) {
		FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
		                .document(eventKey)
		                .get()
		                .addOnSuccessListener((DocumentSnapshot snapshot) -> {
			                if (snapshot.exists()) {
				                Event event = snapshot.toObject(Event.class);
				                if (event != null) {
					                event.key(snapshot.getId());
					                openEventDetails(event);
				                }
			                }
		                })
		                .addOnFailureListener(CrashReporter::reportError);
	}

	/**
	 * Always starts EventDetailsActivity with ACTION_EDIT and the event key. For a signed-in user
	 * it first reads that user's role document and adds the role extra only if the document
	 * exists; a failed read is reported and the screen still opens without the role.
	 */
	private void openEventDetails(Event event) {
		String eventKey = event.key();
		Intent intent = new Intent(this, EventDetailsActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		intent.putExtra(Utils.prefixWithPackage("EVENT_KEY"), eventKey);
		// Resolve user role before opening detail
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		if (user != null) {
			FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
			                .document(event.key())
			                .collection("roles")
			                .document(user.getUid())
			                .get()
			                .addOnSuccessListener((DocumentSnapshot snapshot) -> {
				                if (snapshot.exists()) {
					                RoleAssignment role = snapshot.toObject(RoleAssignment.class);
					                if (role != null) {
						                intent.putExtra(Utils.prefixWithPackage("USER_ROLE"), role.getRole());
					                }
				                }
				                startActivity(intent);
			                })
			                .addOnFailureListener(e -> {
				                CrashReporter.reportError(e);
				                startActivity(intent);
			                });
		} else {
			startActivity(intent);
		}
	}

	/**
	 * pendingEventKey is cleared before any network call, so a second call finds nothing to do.
	 * The event must exist and map to Event; then the role document decides: no role joins as race
	 * team at once, OWNER gets a message that registration is impossible, PARTICIPANT gets a
	 * message whose action overrides the role through requestRoleAndJoin.
	 */
	private void completePendingJoin() {
		if (pendingEventKey == null) return;
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		if (user == null) return;
		String eventKey = pendingEventKey;
		pendingEventKey = null;
		String uid = user.getUid();
		DocumentReference eventRef = FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName()).document(eventKey);
		eventRef.get()
		        .addOnCompleteListener(task -> {
			        if (!task.isSuccessful()) return;
			        DocumentSnapshot snapshot = task.getResult();
			        if (snapshot == null || !snapshot.exists()) return;
			        Event event = snapshot.toObject(Event.class);
			        if (event == null) return;
			        event.key(snapshot.getId());
			        // Check if user already has a role
			        FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
			        .document(event.key()).collection("roles").document(uid).get()
			        .addOnSuccessListener(roleSnapshot -> {
				        if (!roleSnapshot.exists()) {
					        requestRoleAndJoin(event, uid, eventRef);
					        return;
				        }
				        RoleAssignment role = roleSnapshot.toObject(RoleAssignment.class);
				        if (role == null) return;
				        String roleName = role.getRole();
				        if (RoleTypes.OWNER.equals(roleName)) {
					        Snackbar.make(findViewById(R.id.coordinator),
					                R.string.msg_registration_impossible_owner, Snackbar.LENGTH_INDEFINITE).show();
				        } else if (RoleTypes.PARTICIPANT.equals(roleName)) {
					        Snackbar.make(findViewById(R.id.coordinator),
					                R.string.msg_override_participant, Snackbar.LENGTH_INDEFINITE)
					                .setAction(R.string.event_details__invite_staff_action, v -> requestRoleAndJoin(event, uid, eventRef))
					                .show();
				        }
				        // Other roles: do nothing
			        });
		        })
		        .addOnFailureListener(CrashReporter::reportError);
	}

	/**
	 * Signed in: header shown, name hidden when the display name is empty, photo view shown only
	 * when there is a photo URL, and the menu item reads logout. Signed out: header hidden and the
	 * item reads login.
	 */
	private void updateNavHeader() {
		View headerView = binding.navigationView.getHeaderView(0);
		TextView emailView = headerView.findViewById(R.id.nav_header_email);
		TextView nameView = headerView.findViewById(R.id.nav_header_name);
		ImageView imageView = headerView.findViewById(R.id.nav_header_image);
		MenuItem menuItem = binding.navigationView.getMenu().findItem(R.id.menu_login);
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		if (user != null) {
			headerView.setVisibility(View.VISIBLE);
			String name = user.getDisplayName();
			if (!TextUtils.isEmpty(name)) {
				nameView.setText(name);
				nameView.setVisibility(View.VISIBLE);
			} else {
				nameView.setVisibility(View.GONE);
			}
			emailView.setText(user.getEmail());
			Member member = new Member();
			member.setName(name);
			member.setDisplayName(user.getDisplayName());
			Uri photoUrl = user.getPhotoUrl();
			if (photoUrl != null) {
				member.setPhotoUrl(photoUrl.toString());
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
			}
			// Only a weak reference to the image view is handed over, so that reference alone does
			// not keep the view alive.
			AvatarLoader.loadAvatar(member, new WeakReference<ImageView>(imageView), this);
			menuItem.setTitle(R.string.menu_logout);
		} else {
			headerView.setVisibility(View.GONE);
			menuItem.setTitle(R.string.menu_login);
		}
	}

	private void logout() {
		// Sign-out is asynchronous, so the header is refreshed when it completes; the
		// activity-bound listener is dropped if the activity stops first.
		AuthUI.getInstance().signOut(this).addOnCompleteListener(this, task -> updateNavHeader());
	}

	protected void showCreateEventDialog() {
		if (FirebaseAuth.getInstance().getCurrentUser() != null) {
			CreateEventDialog dialog = new CreateEventDialog(() -> {
				// The dialog callback sets the view model's loading flag once the event is
				// created.
				viewModel.loading.set(true);
			});

			dialog.show(this.getSupportFragmentManager(), CreateEventDialog.class
			                                                     .getSimpleName());
		} else {
			// Not signed in: nothing is created, and the snackbar action offers sign-in.
			Snackbar.make(findViewById(R.id.coordinator), R.string.msg_force_login, Snackbar.LENGTH_LONG)
			                .setAction(R.string.menu_login, v -> startSignIn())
			                .show();
		}
	}

	/**
	 * Unknown items return false and leave the drawer open; handled items close it. For the login
	 * item the header is refreshed at once, before an asynchronous sign-out finishes, and logout
	 * refreshes it again on completion.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		// Handle presses on the navigation drawer items
		switch (menuItem.getItemId()) {
			case R.id.menu_show_mine:
				showMyEventsFragment();
				break;
			case R.id.menu_show_map:
				showMapFragment();
				break;

			case R.id.menu_show_upcoming:
				showGlobalEvents();
				break;
			case R.id.menu_login:
				if (FirebaseAuth.getInstance().getCurrentUser() == null) {
					startSignIn();
				} else {
					logout();
				}
				updateNavHeader();
				break;

			default:
				return false;
		}
		binding.drawer.closeDrawer(Gravity.START);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful sign-in a waiting join takes priority; without one the activity
		// starts a fresh copy of itself. A failed or cancelled sign-in drops the waiting key so a
		// later sign-in does not join that event.
		if (requestCode == REQUEST_SIGN_IN) {
			if (resultCode == Activity.RESULT_OK) {
				// User is signed in
				if (pendingEventKey != null) {
					completePendingJoin();
				} else {
					// Relaunch the activity
					startActivity(new Intent(this, EventsActivity.class));
				}
			} else {
				// User is not signed in
				pendingEventKey = null;
				Snackbar.make(findViewById(R.id.coordinator), R.string.msg_not_signed_in, Snackbar.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		if (binding.drawer.isDrawerOpen(Gravity.START)) {
			binding.drawer.closeDrawer(Gravity.START);
		} else {
			super.onBackPressed();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = ActivityEventsBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		// Scoped to this activity; the create-event dialog callback sets its loading flag.
		viewModel = new ViewModelProvider(this).get(LoadingViewModel.class);

		// Set the support Action Bar
		setSupportActionBar(binding.toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.events__title);
		}

		FloatingActionButton fab = findViewById(R.id.create_event);
		fab.setOnClickListener(v -> showCreateEventDialog());

		// Links the drawer to the toolbar's navigation button; syncState makes the indicator match
		// the drawer's current open or closed state.
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
		                this,
		                binding.drawer,
		                binding.toolbar,
		                R.string.common_open,
		                R.string.common_cancel);
		binding.drawer.addDrawerListener(drawerToggle);
		drawerToggle.syncState();

		binding.navigationView.setNavigationItemSelectedListener(this);

		// On recreation the fragment manager restores the previous fragment, so the default global
		// list is added only on a fresh start.
		if (savedInstanceState == null) {
			showGlobalEvents();
		}

		// With false, defaults from preferences.xml are applied only once and never overwrite
		// values the user has set.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		// Deep link handling
		handleDeepLink();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		supportInvalidateOptionsMenu();
		// The deep link is read from getIntent(), which this override first replaces with the
		// new intent.
		setIntent(intent);
		handleDeepLink();
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume, so the header follows sign-in or sign-out that happened while
		// this activity was in the background.
		updateNavHeader();
	}

}
