package org.quavedex.touch2race.event.progress.category;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.ViewModel;

import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.model.ParticipantCategory;
import org.quavedex.touch2race.repository.EventCollectionName;

public class CategoryViewModel extends ViewModel {

    public ObservableBoolean loading = new ObservableBoolean(true);
    private List<ParticipantCategory> categories = new ArrayList<>();
    public ParticipantsLiveData participants;

    /**
     * Listens to the event's categories ordered by sequenceNum. Each change is applied at its own
     * indices, so the list keeps query order.
     */
    public void loadCategories(String eventKey) {
        FirebaseFirestore.i()
           .b(EventCollectionName.collectionName())
           .z(eventKey)
           .f("categories")
           .p("sequenceNum")
           .a((querySnapshot, ex) -> {
               if (ex != null) {
                   CrashReporter.reportError(ex);
                   return;
               }

               if (querySnapshot == null)
                   return;

               // An empty snapshot means no categories are left
               if (querySnapshot.isEmpty())
                   categories.clear();

               for (DocumentChange change : querySnapshot.f()) {
                   QueryDocumentSnapshot doc = change.b();
                   ParticipantCategory category = doc.z(ParticipantCategory.class);
                   category.key(doc.q());

                   switch (change.e()) {
                       case ADDED:
                           // Inserting at the new index keeps the list in query order.
                           categories.add(change.c(), category);
                           break;
                       case MODIFIED:
                           // A moved category swaps its old and new slots. Only the name is then
                           // updated.
                           if (change.d() != change.c())
                               Collections.swap(categories, change.d(), change.c());
                           categories.get(change.c()).setName(category.getName());
                           break;
                       case REMOVED:
                           int oldIndex = change.d();
                           // Only remove when the old index is within the list
                           if (categories.size() > 0 && oldIndex < categories.size()) {
                               categories.remove(change.d());
                           }
                           break;
                   }
               }
           });

        // Receives this same list object, so it sees later category updates.
        participants = new ParticipantsLiveData(eventKey, categories);
    }
}
