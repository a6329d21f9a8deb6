// Stand-in for androidx.databinding.DataBinderMapper of databinding-runtime (not served): maps a
// layout id and its inflated root to the binding class that the app declares for it.
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {

    /** Returns the binding for a layout this mapper knows, else null. */
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
            int layoutId);

    /** Same for a layout whose root is a merge of several views. */
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent,
            View[] views, int layoutId);

    /** Other mappers that are consulted along with this one. */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
