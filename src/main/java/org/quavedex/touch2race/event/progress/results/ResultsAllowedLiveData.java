/*
 * Publishes whether an event's results may be shown, starting from false. While it has active
 * observers, it listens to the event's billing thresholds document and to its participants
 * collection. Each listener stores its part in a field and calls updateValue, which combines both
 * parts. Both listeners are removed when the live data goes inactive and are attached afresh on
 * the next activation.
 */
package org.quavedex.touch2race.event.progress.results;

import androidx.lifecycle.LiveData;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import org.quavedex.touch2race.model.Quota;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.core.CrashReporter;

// Tells whether results may be shown: the quota is unlimited or there are at most 10 participants.
public class ResultsAllowedLiveData extends LiveData<Boolean> {
  private ListenerRegistration thresholdRegistration;
  private ListenerRegistration participantRegistration;
  private DocumentReference thresholdsDoc;
  private CollectionReference participantsQuery;
  /**
   * Set by ThresholdListener; while true, the participant count does not matter.
   */
  private boolean unlimited = false;
  /**
   * Size of the participants collection in the latest snapshot.
   */
  private int participantCount = 0;

  public ResultsAllowedLiveData(String eventKey) {
    super(false);
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    DocumentReference eventDoc = db
                                   .collection(EventCollectionName.collectionName())
                                   .document(eventKey);
    thresholdsDoc = eventDoc.collection("billing").document("thresholds");
    participantsQuery = eventDoc.collection("participants");
  }

  private void updateValue() {
    // Example: with 11 participants and no unlimited quota the value is false; with 10 it is true.
    boolean allow = unlimited || this.participantCount <= 10;

    // Update value if null, or value changes
    if (getValue() == null || allow != getValue()) {
      setValue(allow);
    }
  }

  @Override
  protected void onActive() {
    // New listeners are attached on each activation, and their first snapshots fill the fields.
    thresholdRegistration = thresholdsDoc.addSnapshotListener(new ThresholdListener());
    participantRegistration = participantsQuery.addSnapshotListener(new ParticipantCountListener());
  }

  @Override
  protected void onInactive() {
    if (thresholdRegistration != null) {
      thresholdRegistration.remove();
    }

    if (participantRegistration != null) {
      participantRegistration.remove();
    }
  }

  class ParticipantCountListener implements EventListener<QuerySnapshot> {
    @Override
    public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
      if (e != null) {
        CrashReporter.reportError(e);
        return;
      }

      // A null snapshot resets the count without publishing a value.
      if (snapshot == null) {
        participantCount = 0;
        return;
      }

      participantCount = snapshot.isEmpty() ? 0 : snapshot.getDocuments().size();

      updateValue();
    }
  }

  class ThresholdListener
      implements EventListener<DocumentSnapshot> {
    @Override
    public void onEvent(DocumentSnapshot doc, FirebaseFirestoreException e) {
      if (e != null) {
        CrashReporter.reportError(e);
        return;
      }

      // A missing thresholds document counts as unlimited.
      if (doc == null || !doc.exists()) {
        unlimited = true;
        updateValue();
        return;
      }

      Boolean isUnlimited = doc.getBoolean("unlimited");
      if (isUnlimited == null) {
        isUnlimited = Boolean.FALSE;
      }

      // The unlimited flag takes precedence over resultsAllowed.
      if (isUnlimited) {
        ResultsAllowedLiveData.this.unlimited = true;
        updateValue();
        return;
      }

      Long allowed = doc.getLong("resultsAllowed");
      // A missing resultsAllowed counts as the infinite quota and makes unlimited true. Any other
      // value sets it false, which brings back the limit of 10.
      if (allowed == null) {
        allowed = Quota.INFINITE_ALLOWED;
      }

      ResultsAllowedLiveData.this.unlimited = allowed.equals(Quota.INFINITE_ALLOWED);

      updateValue();
    }
  }
}
