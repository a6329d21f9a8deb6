package org.quavedex.touch2race.event.details;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.firebase.firestore.FirebaseFirestore;

import java.util.List;

import org.quavedex.touch2race.core.live.UserLiveData;
import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.model.GeoRegion;
import org.quavedex.touch2race.repository.CountryList;
import org.quavedex.touch2race.repository.EventCollectionName;

/**
 * The event of EventDetailsActivity, shared by its pages: the live event document and the
 * country list.
 */
public class EventViewModel extends ViewModel {

    public LiveData<Event> event;

    public final MutableLiveData<List<GeoRegion>> routesLiveData = new MutableLiveData<>();

    public EventViewModel() {
        CountryList.loadCountries((countries, e) -> routesLiveData.setValue(countries));
    }

    /** Only the first key counts: the view model lives as long as its activity. */
    void setEventKey(String eventKey) {
        if (event == null) {
            event = new UserLiveData(FirebaseFirestore.getInstance()
                    .collection(EventCollectionName.collectionName()).document(eventKey));
        }
    }
}
