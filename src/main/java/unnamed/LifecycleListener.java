/*
 * Observer contract with one callback per lifecycle stage, from created through destroyed, each
 * receiving a ConfigProvider owner.
 */
package unnamed;

import androidx.lifecycle.LifecycleObserver;

public interface LifecycleListener extends LifecycleObserver {
  void onCreated(ConfigProvider owner);

  void onStarted(ConfigProvider owner);

  void onResumed(ConfigProvider owner);

  void onPaused(ConfigProvider owner);

  void onStopped(ConfigProvider owner);

  void onDestroyed(ConfigProvider owner);
}
