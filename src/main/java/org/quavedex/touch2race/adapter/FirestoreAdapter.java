/*
 * Keeps a RecyclerView list in step with a Firestore query. The adapter registers itself as the
 * query's snapshot listener, and onEvent turns each document change into an object keyed by its
 * document id, then applies it as an insert, move or removal with the matching notify call. The
 * items list is the only state that getItem and getItemCount read. Turning realtime updates off
 * makes incoming changes be dropped and lets swap reorder the list locally. Subclasses supply view
 * holder creation and binding.
 */
package org.quavedex.touch2race.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Collections;

import org.quavedex.touch2race.model.KeyedEntity;
import org.quavedex.touch2race.core.CrashReporter;

public abstract class FirestoreAdapter<T extends KeyedEntity, VH extends RecyclerView.ViewHolder>
extends RecyclerView.Adapter<VH>
implements EventListener<QuerySnapshot> {

    /**
     * Null until a query is attached and again after cleanup, so cleanup can safely run more than
     * once.
     */
    private ListenerRegistration registration;
    private ArrayList<T> items;
    private Class<T> modelClass;
    /**
     * When false, incoming changes are ignored and only swap edits the list; when true, swap does
     * nothing.
     */
    private boolean realtimeUpdateAllowed;
    private Query ref;

    public FirestoreAdapter(@Nullable Query q, Class<T> modelClass){
        realtimeUpdateAllowed = true;
        items = new ArrayList<T>();
        this.modelClass = modelClass;
        if(q!=null) {
            ref = q;
            registration = q.addSnapshotListener(this);
        }
    }

    private void documentAdded(T item, int position){
        if(!realtimeUpdateAllowed) return;
        items.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Replaces the entry with the same key and moves it to the new index, then refreshes both
     * reported positions.
     */
    private void documentModified(T item, int oldIndex, int newIndex){
        if(!realtimeUpdateAllowed) return;
        // Finds the entry by key instead of trusting oldIndex; with no match the list is unchanged
        // and only the two positions below are refreshed.
        for(int i=0; i<items.size(); i++){
            if(item.key().equals(items.get(i).key())) {
                items.set(i, item);
                if (oldIndex != i) notifyItemChanged(i);
                // Removing and then reinserting moves the entry: keys [a,b,c] with b moving to
                // index 0 give i=1, remove yields [a,c], and insert at 0 yields [b,a,c].
                items.add(newIndex, items.remove(i));
                notifyItemMoved(i, newIndex);
                break;
            }
        }
        notifyItemChanged(oldIndex);
        notifyItemChanged(newIndex);
    }

    private void documentRemoved(int position){
        if(!realtimeUpdateAllowed) return;
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Empties the list and detaches the snapshot listener; setQuery calls this first so events
     * from the old query stop before the new listener starts.
     */
    public void cleanup(){
        items.clear();
        notifyDataSetChanged();
        if(registration != null){
            registration.remove();
            registration = null;
        }
    }

    public T getItem(int position){
        return items.get(position);
    }

    @Override
    public int getItemCount(){
        return items.size();
    }

    public void setQuery(@Nullable Query query){
        cleanup();
        if(query!=null) {
            ref = query;
            registration = ref.addSnapshotListener(this);
        }
    }

    // Reordering is only applied locally while realtime updates are disabled
    protected void swap(int fromPosition, int toPosition) {
        if(fromPosition == toPosition) return;
        if(realtimeUpdateAllowed) return;
        // Adjacent swaps bubble the item one step at a time so the others keep their order: moving
        // 1 to 3 on [a,b,c,d] gives [a,c,b,d] and then [a,c,d,b].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public abstract void onBindViewHolder(@NonNull VH holder, int position);

    @NonNull
    @Override
    public abstract VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType);

    public void setRealtimeUpdateAllowed(boolean allowed){
        realtimeUpdateAllowed = allowed;
    }

    @Override
    public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException error) {
        // On error the list is left as it is and the snapshot value is not read.
        if(error != null){
            CrashReporter.reportError(error);
            return;
        }

        for (DocumentChange dc : value.getDocumentChanges()) {
            // Snapshot of the changed document
            QueryDocumentSnapshot snapshot = dc.getDocument();
            T item = snapshot.toObject(modelClass);
            // The key taken from the document id is what documentModified matches on.
            item.key(snapshot.getId());
            switch (dc.getType()) {
                case ADDED:
                    // Firestore gives each change's indices as if the earlier changes in the same
                    // snapshot were already applied, so applying them in order keeps the list
                    // aligned.
                    documentAdded(item, dc.getNewIndex());
                    break;
                case MODIFIED:
                    documentModified(item, dc.getOldIndex(), dc.getNewIndex());
                    break;
                case REMOVED:
                    documentRemoved(dc.getOldIndex());
                    break;
            }
        }
    }
}
