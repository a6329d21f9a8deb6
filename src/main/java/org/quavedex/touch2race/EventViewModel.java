package org.quavedex.touch2race;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The two text fields of an edit screen with a title and a subtitle input.
 */
public class EventViewModel extends ViewModel {

    public MutableLiveData<String> title = new MutableLiveData<>();

    public MutableLiveData<String> subtitle = new MutableLiveData<>();
}
