/*
 * Holds state for the results view: the results-allowed live value and two observable flags,
 * loading and empty, both starting false.
 */
package org.quavedex.touch2race.event.progress.results;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.ViewModel;

public class ProgressViewModel extends ViewModel {
  public ResultsAllowedLiveData resultsAllowed;
  public ObservableBoolean showLoading = new ObservableBoolean(false);
  public ObservableBoolean showEmpty = new ObservableBoolean(false);
}
