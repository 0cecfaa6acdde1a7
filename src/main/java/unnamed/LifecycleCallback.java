package unnamed;

public interface LifecycleCallback {
    /**
     * Called on each lifecycle event of source, with flag and state passed alongside.
     */
    void onStateChanged(ConfigProvider source, ChannelConfig.Event event, boolean flag, CallLogger state);
}
