package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

/**
 * Single accessor through which implementations expose their Lifecycle.
 */
public interface ConfigProvider extends LifecycleOwner {
    Lifecycle getLifecycle();
}
