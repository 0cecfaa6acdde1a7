/*
 * Lifecycle observer that is given a config provider together with each lifecycle event.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;

public interface EventCallback extends LifecycleObserver {
    void onEvent(ConfigProvider configProvider, Lifecycle.Event event);
}
