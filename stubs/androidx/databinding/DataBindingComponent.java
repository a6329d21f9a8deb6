// Stand-in for androidx.databinding.DataBindingComponent, the interface that the data-binding
// compiler generates into an app (databinding-runtime is not served). This app's layouts use no
// instance binding adapters, so it declares no getters.
package androidx.databinding;

public interface DataBindingComponent {
}
