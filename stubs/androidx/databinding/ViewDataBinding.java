// Stand-in for androidx.databinding.ViewDataBinding of databinding-runtime (not served): the base
// of the app's data-binding classes. It finds the bound views of an inflated layout (root tag
// "layout/<name>_0", "binding_N" tags, and ids), watches the Observable fields and LiveData that a
// binding registers, and runs the binding's executeBindings on the main thread after a change
// (once its lifecycle owner, if any, is started).
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.lang.ref.WeakReference;

public abstract class ViewDataBinding extends BaseObservable {
    private static final String BINDING_TAG_PREFIX = "binding_";

    /** Unused here: none of the app's layouts includes another data-bound layout. */
    protected static class IncludedLayouts {
    }

    private final View root;
    private final FieldListener[] fieldListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable rebind = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                rebindPosted = false;
            }
            executePendingBindings();
        }
    };
    private final LifecycleEventObserver startObserver = new LifecycleEventObserver() {
        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START && hasPendingBindings()) {
                requestRebind();
            }
        }
    };
    private boolean rebindPosted;
    private boolean executing;
    private boolean registering;
    private LifecycleOwner lifecycleOwner;

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        this.root = root;
        this.fieldListeners = new FieldListener[localFieldCount];
    }

    /** Schedules the values of the variables to be set on the views. */
    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    /** Marks what a change of the registered object in slot localFieldId makes dirty. */
    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /** Sets the dirty values on the views. */
    protected abstract void executeBindings();

    public View getRoot() {
        return root;
    }

    /** Sets the dirty values on the views now, instead of on the next main-thread turn. */
    public void executePendingBindings() {
        if (executing) {
            requestRebind();
            return;
        }
        if (!hasPendingBindings()) {
            return;
        }
        executing = true;
        try {
            executeBindings();
        } finally {
            executing = false;
        }
    }

    /**
     * Observes the registered LiveData with this owner, and holds rebinds back until the owner is
     * started. Without an owner, LiveData is not observed.
     */
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        if (this.lifecycleOwner == lifecycleOwner) {
            return;
        }
        if (this.lifecycleOwner != null) {
            this.lifecycleOwner.getLifecycle().removeObserver(startObserver);
        }
        this.lifecycleOwner = lifecycleOwner;
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().addObserver(startObserver);
        }
        for (FieldListener listener : fieldListeners) {
            if (listener != null && listener.target instanceof LiveData) {
                ((LiveData<?>) listener.target).removeObserver(listener);
                observe(listener);
            }
        }
    }

    protected void requestRebind() {
        if (lifecycleOwner != null
                && !lifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            // startObserver asks again when the owner starts.
            return;
        }
        synchronized (this) {
            if (rebindPosted) {
                return;
            }
            rebindPosted = true;
        }
        mainHandler.post(rebind);
    }

    /** Nothing in this app looks a binding up from its root view, so the root is not tagged. */
    protected void setRootTag(View view) {
    }

    protected boolean updateRegistration(int localFieldId, Observable observable) {
        return register(localFieldId, observable);
    }

    protected boolean updateLiveDataRegistration(int localFieldId, LiveData<?> observable) {
        return register(localFieldId, observable);
    }

    protected static int safeUnbox(Integer boxed) {
        return boxed == null ? 0 : boxed;
    }

    /** Makes object the one watched in slot localFieldId; returns whether the slot changed. */
    private boolean register(int localFieldId, Object object) {
        FieldListener old = fieldListeners[localFieldId];
        if (old != null && old.target == object) {
            return false;
        }
        if (old != null) {
            old.unregister();
            fieldListeners[localFieldId] = null;
        }
        if (object == null) {
            return old != null;
        }
        FieldListener listener = new FieldListener(this, localFieldId, object);
        fieldListeners[localFieldId] = listener;
        if (object instanceof Observable) {
            ((Observable) object).addOnPropertyChangedCallback(listener);
        } else {
            observe(listener);
        }
        return true;
    }

    private void observe(FieldListener listener) {
        if (lifecycleOwner == null) {
            return;
        }
        // LiveData delivers its current value at once; the binding is reading it anyway.
        registering = true;
        try {
            ((LiveData<?>) listener.target).observe(lifecycleOwner, listener);
        } finally {
            registering = false;
        }
    }

    private void fieldChanged(int localFieldId, Object object, int fieldId) {
        if (registering) {
            return;
        }
        if (onFieldChange(localFieldId, object, fieldId)) {
            requestRebind();
        }
    }

    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root,
            int numBindings, IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        collectViews(root, true, bindings, viewsWithIds);
        return bindings;
    }

    private static void collectViews(View view, boolean isRoot, Object[] bindings,
            SparseIntArray viewsWithIds) {
        int index = -1;
        Object tag = view.getTag();
        if (tag instanceof String) {
            String name = (String) tag;
            if (isRoot && name.startsWith("layout/")) {
                index = Integer.parseInt(name.substring(name.lastIndexOf('_') + 1));
            } else if (name.startsWith(BINDING_TAG_PREFIX)) {
                index = Integer.parseInt(name.substring(BINDING_TAG_PREFIX.length()));
            }
        }
        if (index < 0 && viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && index < bindings.length && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectViews(group.getChildAt(i), false, bindings, viewsWithIds);
            }
        }
    }

    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater,
            int layoutId, ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent,
                (DataBindingComponent) bindingComponent);
    }

    /**
     * Watches one registered object for its binding; holds the binding weakly, so that a view
     * model outliving its views does not keep them.
     */
    private static final class FieldListener extends Observable.OnPropertyChangedCallback
            implements Observer<Object> {
        final WeakReference<ViewDataBinding> binding;
        final int localFieldId;
        final Object target;

        FieldListener(ViewDataBinding binding, int localFieldId, Object target) {
            this.binding = new WeakReference<>(binding);
            this.localFieldId = localFieldId;
            this.target = target;
        }

        void unregister() {
            if (target instanceof Observable) {
                ((Observable) target).removeOnPropertyChangedCallback(this);
            } else {
                ((LiveData<?>) target).removeObserver(this);
            }
        }

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            changed(propertyId);
        }

        @Override
        public void onChanged(Object value) {
            changed(0);
        }

        private void changed(int fieldId) {
            ViewDataBinding owner = binding.get();
            if (owner == null) {
                unregister();
            } else {
                owner.fieldChanged(localFieldId, target, fieldId);
            }
        }
    }
}
