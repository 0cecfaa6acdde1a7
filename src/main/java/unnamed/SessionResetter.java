package unnamed;

/**
 * Clears the per-session state that the services do not reset themselves: the biocal event
 * records, the serial sub-device channels and the last device state.
 */
public class SessionResetter {
    public static void reset() {
        ManagerHolder.getInstance().clear();
        ChannelRegistryHolder.getInstance().clear();
        DeviceStateTracker tracker = DeviceStateTrackerHolder.getInstance();
        synchronized (tracker.listenerLock) {
            tracker.lastState = null;
            tracker.processedTimestamps.clear();
        }
        tracker.deviceTime = -1;
    }

    public static void clear() {
        reset();
    }
}
