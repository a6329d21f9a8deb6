/*
 * Turns a live Firestore query of an event's participants at Racer.STAGE_START into a map from
 * category to the racers in it, ordered by category sequenceNum. The query listens only while the
 * LiveData has active observers. onActive attaches the listener, and onInactive removes it and
 * clears the value, so each activation rebuilds the map from the first snapshot. The category list
 * from CategoryViewModel is only read, to give new category entries their name and order.
 */
package org.quavedex.touch2race.event.progress.category;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.model.KeyedEntity;
import org.quavedex.touch2race.model.ParticipantCategory;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.repository.EventCollectionName;

public class ParticipantsLiveData extends MutableLiveData<Map<ParticipantCategory, Set<Racer>>> {
    private ListenerRegistration registration;
    private Query query;
    /**
     * Shared with CategoryViewModel, which keeps filling it from its own listener.
     */
    private List<ParticipantCategory> categories;

    private EventListener<QuerySnapshot> listener = (snapshot, ex) -> {
        if (ex != null) {
            CrashReporter.reportError(ex);
            return;
        }

        if (snapshot == null)
            return;

        // The map is changed in place and set again after each snapshot, so observers receive the
        // same instance each time until onInactive clears it.
        Map<ParticipantCategory, Set<Racer>> out = getValue();
        if (out == null)
            out = new TreeMap<>((o1, o2) -> {
                Long seq1 = o1.getSequenceNum();
                Long seq2 = o2.getSequenceNum();
                if (seq1 == null) seq1 = 0L;
                if (seq2 == null) seq2 = 0L;
                // Categories that share a sequenceNum stay apart, ordered by key.
                return seq1.equals(seq2) ? o1.key().compareTo(o2.key()) : seq1.compareTo(seq2);
            });

        for (DocumentChange change : snapshot.getDocumentChanges()) {
            QueryDocumentSnapshot document = change.getDocument();

            Racer racer = document.toObject(Racer.class);
            racer.key(document.getId());

            switch (change.getType()) {
                case ADDED:
                    String categoryId = racer.getCategoryId();
                    // Racers without a category id are left out of the map entirely.
                    if (TextUtils.isEmpty(categoryId))
                        break;

                    ParticipantCategory category = null;

                    // The existing entry is looked up by id first, because the TreeMap compares by
                    // sequenceNum and key, and a freshly built category might carry different
                    // fields.
                    for (ParticipantCategory c : out.keySet())
                        if (c.key().equals(categoryId)) {
                            category = c;
                            break;
                        }

                    // Unknown category: take its name and order from the loaded categories
                    if (category == null) {
                        category = new ParticipantCategory();
                        category.key(categoryId);

                        // If the id is not in the loaded list either, the new category keeps a
                        // null name and sequenceNum and so sorts as 0.
                        for (ParticipantCategory c : categories) {
                            if (categoryId.equals(c.key())) {
                                category.setName(c.getName());
                                category.setSequenceNum(c.getSequenceNum());
                                break;
                            }
                        }
                    }
                    Set<Racer> racers = out.get(category);
                    if (racers == null) {
                        racers = new HashSet<>();
                        out.put(category, racers);
                    }

                    racers.add(racer);
                    break;
                case MODIFIED:
                    // Only the racer's name is copied onto the instance already in the map; the
                    // scan stops at the first racer with the same key.
                    for (Set<Racer> rs : out.values()) {
                        boolean exit = false;
                        for (Racer cur : rs) {
                            if (racer.key().equals(cur.key())) {
                                cur.setName(racer.getName());
                                exit = true;
                                break;
                            }
                        }
                        if (exit)
                            break;
                    }
                    break;
                case REMOVED:
                    Iterator<Map.Entry<ParticipantCategory, Set<Racer>>> iter =
                            out.entrySet().iterator();

                    // Sets are scanned in category order until the racer is found. Any set seen
                    // empty on the way is dropped, including the one the racer just left, so an
                    // emptied category disappears from the map.
                    while (iter.hasNext()) {
                        Set<Racer> r = iter.next().getValue();

                        boolean removed = false;
                        Iterator<Racer> racerIter = r.iterator();
                        while (racerIter.hasNext()) {
                            KeyedEntity cur = racerIter.next();
                            if (racer.key().equals(cur.key())) {
                                racerIter.remove();
                                removed = true;
                                break;
                            }
                        }

                        // Drop categories that no longer have racers
                        if (r.isEmpty())
                            iter.remove();

                        if (removed)
                            break;
                    }
                    break;
            }
        }

        // setValue requires the main thread, which is where Firestore delivers snapshots to a
        // listener added without an executor.
        setValue(out);
    };

    ParticipantsLiveData(String eventKey, List<ParticipantCategory> categories) {
        this.categories = categories;

        query = FirebaseFirestore.getInstance()
                   .collection(EventCollectionName.collectionName())
                   .document(eventKey)
                   .collection("participants")
                   .whereEqualTo("stage", Racer.STAGE_START);
    }

    @Override
    protected void onActive() {
        // Each activation registers a new listener, whose first snapshot reports every matching
        // participant as ADDED.
        registration = query.addSnapshotListener(listener);
    }

    @Override
    protected void onInactive() {
        registration.remove();
        // Clearing the value makes the next activation start from an empty TreeMap, so those ADDED
        // changes do not duplicate racers.
        setValue(null);
    }
}
