// Stand-in: an empty android.arch.lifecycle.ViewModelStoreOwner, which no registry serves; FragmentActivity
// implements it, and Glide 3.7.0 loads FragmentActivity at run time.
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
}
