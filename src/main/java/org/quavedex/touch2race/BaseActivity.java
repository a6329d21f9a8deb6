/*
 * Base activity for the app's screens, holding shared sign-in, permission and routing logic. It
 * keeps a per-activity CalendarViewModel, sets the login menu item's title from the current
 * Firebase user, and handles the result of the sign-in flow under request code 1. After a
 * successful sign-in it saves the user and, inside EventDetailsActivity, restarts the screen with
 * the user's role for the event. Permission requests go out under code 302, and results come back
 * to a callback stored per permission string. routeToEvent checks the event in Firestore, signs
 * out, then reopens a public event or falls back to EventsActivity.
 */
package org.quavedex.touch2race;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import app.racetime.R;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

import org.quavedex.touch2race.event.details.EventDetailsActivity;
import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.model.RoleAssignment;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.repository.UserAccount;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.RaceService;
import org.quavedex.touch2race.core.Utils;

public class BaseActivity extends AppCompatActivity {
    /**
     * Created in onCreate; signOutToEvents reads its calendar field, so subclasses must run
     * super.onCreate before triggering any routing.
     */
    protected CalendarViewModel calendarViewModel;
    /**
     * One pending callback per permission string: a second request for the same permission before
     * its result arrives replaces the first callback.
     */
    private Map<String, PermissionCallback> permissionCallbacks = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        calendarViewModel = new ViewModelProvider(this).get(CalendarViewModel.class);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // findItem returns null when the current menu has no login item, so screens without one
        // pass straight through.
        MenuItem loginMenuItem = menu.findItem(R.id.menu_login);
        if (loginMenuItem != null) {
            // Evaluated each time the menu is prepared, so the title follows sign-in and sign-out
            // without rebuilding the menu.
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                loginMenuItem.setTitle(R.string.menu_logout);
            } else {
                loginMenuItem.setTitle(R.string.menu_login);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the sign in flow started by startSignIn()
        if (requestCode == 1) {
            // A cancelled or failed sign-in takes no action here and only reaches super.
            if (resultCode == Activity.RESULT_OK) {
                // Successfully signed in
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    // Only save user if auth is successful
                    UserAccount.saveUser(user);
                    // Restart the event details with the user's role for the event, if there is one
                    if (this instanceof EventDetailsActivity) {
                        Intent intent = getIntent();
                        // Uses the same prefixed EVENT_KEY extra that routeToEvent reads.
                        final String eventKey = intent.getStringExtra(Utils.prefixWithPackage("EVENT_KEY"));
                        if (eventKey != null) {
                            // Role path is {event collection}/{eventKey}/roles/{uid}; only a
                            // success listener is attached, so a failed read starts nothing.
                            FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName()).document(eventKey)
                                    .collection("roles")
                                    .document(user.getUid())
                                    .get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {

                                @Override
                                public void onSuccess(DocumentSnapshot doc) {
                                    // With no role document the original intent is restarted
                                    // unchanged.
                                    if (doc.exists()) {
                                        RoleAssignment roleAssignment = doc.toObject(RoleAssignment.class);
                                        // The role is written into the same intent object that
                                        // will be started, so the restarted screen receives it as
                                        // USER_ROLE.
                                        intent.putExtra(Utils.prefixWithPackage("USER_ROLE"), roleAssignment.getRole());
                                    }
                                    startActivity(intent);
                                }
                            });
                        } else {
                            startActivity(intent);
                        }
                        // finish() runs as soon as the lookup is issued; the restart happens
                        // later, from the success callback.
                        finish();
                    }
                }
            }
        }

        // Called for every request code, so code 303 from handleResolvableException and other
        // results also reach the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only 302, the code used by requestPermission, is dispatched to callbacks.
        switch (requestCode) {
            case 302:
                // An empty array means the request was interrupted; the stored callbacks stay in
                // the map.
                if (permissions.length == 0) {
                    return;
                }
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    PermissionCallback callback = permissionCallbacks.get(permission);
                    if (callback != null) {
                        // grantResults[i] is the result for permissions[i].
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            callback.onPermissionGranted(permission);
                        } else {
                            callback.onPermissionDenied(permission);
                        }
                    }
                    // Removed even when no callback was found, so each stored callback fires at
                    // most once.
                    permissionCallbacks.remove(permission);
                }
                break;
        }
    }

    /**
     * Either calls onPermissionGranted synchronously, before returning, or stores the callback and
     * waits for onRequestPermissionsResult.
     */
    public void requestPermission(String permission, PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(this, permission) ==
                PackageManager.PERMISSION_GRANTED) {
            // The permission was already granted
            callback.onPermissionGranted(permission);
        } else {
            permissionCallbacks.put(permission, callback);

            // Request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    302);
        }
    }

    protected void startSignIn() {
        // Request code 1 matches the check in onActivityResult.
        startActivityForResult(RaceService.createAuthIntent(), 1);
    }


    /**
     * Reads EVENT_KEY from the launching intent. If the event document exists, maps to an Event
     * and is public, it clears USER_ROLE, signs out and restarts the same intent. Every other
     * outcome, including a missing key or a failed read, goes through signOutToEvents.
     */
    protected void routeToEvent() {
        FirebaseApp firebaseApp = FirebaseApp.getInstance();
        final Intent intent = getIntent();
        String eventKey = intent.getStringExtra(Utils.prefixWithPackage("EVENT_KEY"));

        if (eventKey != null) {
            // Check if exist event, otherwise -> app/login main
            Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
                    .document(eventKey).get();
            task.addOnSuccessListener(doc -> {
                if (doc.exists()) {
                    Event event = doc.toObject(Event.class);
                    if (event == null) {
                        signOutToEvents();
                    } else {
                        if (event.getIsPublic()) {
                            // The reopened screen then starts without any role left over from the
                            // signed-in session.
                            intent.removeExtra(Utils.prefixWithPackage("USER_ROLE"));
                            // The complete listener fires whether sign-out succeeded or failed, so
                            // the event is reopened in both cases.
                            AuthUI.getInstance(firebaseApp).signOut(this).addOnCompleteListener(result -> {
                                startActivity(intent);
                            });
                        } else {
                            signOutToEvents();
                        }
                    }
                } else {
                    // A missing event also goes to EventsActivity.
                    signOutToEvents();
                }
            });
            task.addOnFailureListener(e -> {
                CrashReporter.reportError(e);
                // A failed lookup also goes to EventsActivity.
                signOutToEvents();
            });
        } else {
            signOutToEvents();
        }
        // Runs synchronously on every branch, before any callback above starts the next activity.
        finish();
    }

    /** Signs out, then opens EventsActivity from calendarViewModel's date. */
    private void signOutToEvents() {
        final Intent home = new Intent(this, EventsActivity.class);
        // FROM_DATE carries the view model's calendar, so the events list opens at the date this
        // screen was showing.
        home.putExtra("FROM_DATE", calendarViewModel.calendar);
        // Starts EventsActivity after sign-out completes, whether or not sign-out succeeded.
        AuthUI.getInstance(FirebaseApp.getInstance()).signOut(this).addOnCompleteListener(result -> {
            startActivity(home);
        });
    }

    public void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI with this app's package name opens this app's own details page in system
        // settings.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void handleResolvableException(Exception exception) {
        // Any other exception type is ignored here.
        if (exception instanceof ResolvableApiException) {
            // The settings are not satisfied, but this can be fixed
            // by showing the user a dialog.
            try {
                // Show the dialog by calling startResolutionForResult().
                ResolvableApiException resolvable = (ResolvableApiException) exception;
                // The result comes back to onActivityResult with code 303, which this class only
                // forwards to super.
                resolvable.startResolutionForResult(this,
                        303);
            } catch (IntentSender.SendIntentException sendEx) {
                // If the resolution dialog can't be launched, the error is reported and nothing is
                // retried.
                CrashReporter.reportError(sendEx);
            }
        }
    }

    /**
     * Each call to requestPermission leads to exactly one of these two methods for the given
     * permission, unless the request is interrupted.
     */
    public interface PermissionCallback {
        void onPermissionGranted(String permission);
        void onPermissionDenied(String permission);
    }
}
