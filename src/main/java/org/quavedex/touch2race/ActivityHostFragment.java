package org.quavedex.touch2race;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Fragment base class which retains a reference to the host Activity (FragmentActivity actually).
 */
public class ActivityHostFragment extends Fragment {

    protected FragmentActivity host;

    @Override
    public void onDetach() {
        // Drops the host reference so the Activity is not kept alive past this fragment's
        // teardown.
        host = null;
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Taken on attach, so host is only set while attached; code using it before attach or
        // after teardown sees null.
        this.host = getActivity();
    }
}
