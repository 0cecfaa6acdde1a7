/*
 * Lazily creates one DeviceStateTracker on first request; getInstance is synchronized so
 * concurrent first calls do not each create one.
 */
package unnamed;

public class DeviceStateTrackerHolder {
	public static DeviceStateTracker instance;

	public static synchronized DeviceStateTracker getInstance() {
		if (instance == null) {
			instance = new DeviceStateTracker();
		}
		return instance;
	}
}
