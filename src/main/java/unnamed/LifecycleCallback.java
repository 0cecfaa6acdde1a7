/*
 * Callback told of a lifecycle event from a ConfigProvider, with a flag and a MethodCallsLogger.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MethodCallsLogger;

public interface LifecycleCallback {
    void onStateChanged(ConfigProvider source, Lifecycle.Event event, boolean flag, MethodCallsLogger state);
}
