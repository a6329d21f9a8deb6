package org.quavedex.touch2race.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Set;

/**
 * A row that can be selected by key; the selected keys live in a set shared by all rows of a list,
 * so the selection survives recycling.
 */
public abstract class SelectableViewHolder extends RecyclerView.ViewHolder {
    private final Set<String> selectedKeys;
    private boolean selected;

    public SelectableViewHolder(View itemView, Set<String> selectedKeys) {
        super(itemView);
        this.selectedKeys = selectedKeys;
    }

    /** In selection mode a row shows whether it is selected. */
    public void setSelectionMode(boolean selectionMode) {
        if (!selectionMode) {
            itemView.setActivated(false);
        }
    }

    /** Adds the key to or removes it from the shared set; a null key only changes the display. */
    public void setSelected(String key, boolean selected) {
        this.selected = selected;
        if (key != null) {
            if (selected) {
                selectedKeys.add(key);
            } else {
                selectedKeys.remove(key);
            }
        }
        itemView.setActivated(selected);
    }

    public boolean isSelected() {
        return selected;
    }
}
