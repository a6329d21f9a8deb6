/*
 * Subclasses implement only onDataChanged, which is called from every adapter change callback,
 * whether the whole data set changed or a range was changed, inserted, removed or moved. The
 * position and count arguments are dropped.
 */
package org.quavedex.touch2race.widget;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter observer that reports every kind of change through one callback.
 */
public abstract class DataObserver extends RecyclerView.AdapterDataObserver {

    /**
     * Receives no detail about which items changed, so implementations must refresh whatever
     * depends on the adapter as a whole.
     */
    public abstract void onDataChanged();

    @Override
    public void onChanged() {
        onDataChanged();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        onDataChanged();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        onDataChanged();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        onDataChanged();
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        onDataChanged();
    }
}
