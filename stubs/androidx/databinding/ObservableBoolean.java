// Stand-in for androidx.databinding.ObservableBoolean of databinding-runtime (not served): a
// boolean whose change notifies its callbacks.
package androidx.databinding;

public class ObservableBoolean extends BaseObservable {
    private boolean value;

    public ObservableBoolean(boolean value) {
        this.value = value;
    }

    public ObservableBoolean() {
    }

    public boolean get() {
        return value;
    }

    /** Stores the value and, when it differs from the old one, notifies the callbacks. */
    public void set(boolean value) {
        if (value != this.value) {
            this.value = value;
            notifyChange();
        }
    }
}
