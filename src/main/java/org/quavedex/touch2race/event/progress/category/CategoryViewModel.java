/*
 * Keeps an ordered, live list of an event's participant categories from Firestore and hands that
 * same list to a ParticipantsLiveData, which groups participants by category. loadCategories must
 * run before participants is used. Each call replaces both the snapshot listener and the
 * participants object, and onCleared removes the listener.
 */
package org.quavedex.touch2race.event.progress.category;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.ViewModel;

import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;
import java.util.List;

import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.model.ParticipantCategory;
import org.quavedex.touch2race.repository.EventCollectionName;

public class CategoryViewModel extends ViewModel {

    public ObservableBoolean emptyVisible = new ObservableBoolean(true);
    private List<ParticipantCategory> categories = new ArrayList<>();
    public ParticipantsLiveData participants;
    private ListenerRegistration registration;

    public void loadCategories(String eventKey) {
        // A new load replaces the previous listener, whose first snapshot refills the list.
        if (registration != null)
            registration.remove();
        // Without this clear, each reload would duplicate every category, since a fresh listener
        // reports existing documents as ADDED. The list instance itself is kept, so a
        // ParticipantsLiveData built earlier still reads it.
        categories.clear();
        registration = FirebaseFirestore.getInstance()
           .collection(EventCollectionName.collectionName())
           .document(eventKey)
           .collection("categories")
           .orderBy("sequenceNum")
           .addSnapshotListener((querySnapshot, ex) -> {
               if (ex != null) {
                   CrashReporter.reportError(ex);
                   return;
               }

               if (querySnapshot == null)
                   return;

               // An empty snapshot means no categories are left
               if (querySnapshot.isEmpty())
                   categories.clear();

               for (DocumentChange change : querySnapshot.getDocumentChanges()) {
                   QueryDocumentSnapshot doc = change.getDocument();
                   ParticipantCategory category = doc.toObject(ParticipantCategory.class);
                   category.key(doc.getId());

                   switch (change.getType()) {
                       case ADDED:
                           // Inserting at the new index keeps the list in the query's sequenceNum
                           // order.
                           categories.add(change.getNewIndex(), category);
                           break;
                       case MODIFIED:
                           // A moved category leaves its old slot for its new one. Only the name is then
                           // updated.
                           if (change.getOldIndex() != change.getNewIndex())
                               categories.add(change.getNewIndex(), categories.remove(change.getOldIndex()));
                           categories.get(change.getNewIndex()).setName(category.getName());
                           break;
                       case REMOVED:
                           int oldIndex = change.getOldIndex();
                           // Only remove when the old index is within the list
                           if (categories.size() > 0 && oldIndex < categories.size()) {
                               categories.remove(change.getOldIndex());
                           }
                           break;
                   }
               }
           });

        // Built after the listener is attached and given the same list object, so categories that
        // arrive later are visible to it when racers are grouped.
        participants = new ParticipantsLiveData(eventKey, categories);
    }

    @Override
    protected void onCleared() {
        if (registration != null)
            registration.remove();
    }
}
