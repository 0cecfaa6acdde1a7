package unnamed;

import androidx.lifecycle.LifecycleRegistry;

/**
 * Exposes the host configuration as a LifecycleRegistry.
 */
@Deprecated
public interface FragmentHostProvider extends ConfigProvider {

    LifecycleRegistry getLifecycle();
}
