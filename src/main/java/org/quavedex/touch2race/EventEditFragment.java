/*
 * Opens the event details screen in edit mode for an event. First it looks up the signed-in user's
 * role document for that event in Firestore so the role can ride along in the intent. Subclasses
 * call openEventEditor and may set progressBar, which is shown while the lookup runs and hidden
 * when it completes. Whether the lookup finds a document, finds none or fails, the editor is still
 * started, provided the fragment is still added.
 */
package org.quavedex.touch2race;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.quavedex.touch2race.event.details.EventDetailsActivity;
import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.model.RoleAssignment;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.Utils;

public class EventEditFragment extends ActivityHostFragment {

    protected ProgressBar progressBar;

    protected void openEventEditor(Event event) {
        // A missing event or key is reported as an IllegalStateException and nothing opens.
        if (event == null || event.key() == null) {
            CrashReporter.reportError(new IllegalStateException());
            return;
        }

        String eventKey = event.key();
        // The lookup is asynchronous, so isAdded() is checked again before each startActivity in the
        // callbacks.
        if (isAdded()) {
            Intent intent = new Intent(this.host, EventDetailsActivity.class);

            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra(Utils.prefixWithPackage("EVENT_KEY"), eventKey);

            // With no signed-in user there is no role to look up, so the else branch opens the
            // editor at once without the role extra.
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser != null) {
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                // Role documents live under the event as roles/{uid}, keyed by the user's uid.
                Task<DocumentSnapshot> task =
                        FirebaseFirestore.getInstance()
                                .collection(EventCollectionName.collectionName())
                                .document(event.key())
                                .collection("roles")
                                .document(currentUser.getUid())
                                .get();

                // Tied to the host Activity, so this listener is removed when that Activity stops.
                // The role extra is added only when the document maps to a RoleAssignment.
                task.addOnSuccessListener(this.host, snapshot -> {
                    if (snapshot.exists()) {
                        RoleAssignment roleAssignment = snapshot.toObject(RoleAssignment.class);
                        if (roleAssignment != null) {
                            intent.putExtra(Utils.prefixWithPackage("USER_ROLE"), roleAssignment.getRole());
                        }

                        if (isAdded()) startActivity(intent);
                    } else {
                        // document does not exist
                        if (isAdded()) startActivity(intent);
                    }
                });
                // A failed lookup is reported, and the editor still opens, just without the role
                // extra.
                task.addOnFailureListener(e -> {
                    CrashReporter.reportError(e);
                    if (isAdded()) startActivity(intent);
                });
                // Null-checked as above: a subclass may set no progressBar.
                task.addOnCompleteListener(t -> {
                    if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
                });
            } else {
                startActivity(intent);
            }
        }
    }
}
