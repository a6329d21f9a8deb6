package org.quavedex.touch2race.widget;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * Fills the adapter that a spinner already has with a list of items (a null list empties it).
 */
public class SpinnerBindings {

    @SuppressWarnings("unchecked")
    public static <T> void setItems(Spinner spinner, List<T> items) {
        ArrayAdapter<T> adapter = (ArrayAdapter<T>) spinner.getAdapter();
        if (adapter == null) {
            return;
        }
        adapter.clear();
        if (items != null) {
            adapter.addAll(items);
        }
    }
}
