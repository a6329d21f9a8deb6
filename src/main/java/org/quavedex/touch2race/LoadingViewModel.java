/*
 * Holds a single observable loading flag, starting false, that observers watch for changes.
 */
package org.quavedex.touch2race;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.ViewModel;

public class LoadingViewModel extends ViewModel {
    public ObservableBoolean loading = new ObservableBoolean(false);
}
