package unnamed;

/**
 * Receives each lifecycle event together with the ConfigProvider it was raised for.
 */
public interface EventCallback extends LifecycleObserver {
    void onEvent(ConfigProvider configProvider, ComponentLifecycle.Event event);
}
