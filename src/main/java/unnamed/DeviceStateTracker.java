/*
 * Holds the latest device-info packet for each router channel, the last state delivered, and an
 * anchor that maps local time to device time. onDeviceState first stores the packet for its
 * channel and may re-anchor the clock. It then drops packets whose serialNumber was already
 * handled, and otherwise notifies listeners under listenerLock. deviceTime and timeBase are always
 * written together under timeLock, and convertToDeviceTime reads them under that same lock.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.PacketRouter2.RouterMode;

/**
 * This helper class takes care of tracking the device state and exposes an up to date version of
 * the device state. It is also responsible for notifying the registered listeners of a device
 * state change.
 */
public class DeviceStateTracker {
    public DeviceInfoResponse lastState = null;
    /**
     * A value of -1 means not yet set; the value is in microseconds, taken from a response's
     * serialNumber.
     */
    public volatile long deviceTime = -1;
    /**
     * Local wall-clock time in microseconds at the moment deviceTime was set, or -1 before that.
     */
    public volatile long timeBase = -1;
    public final Set<DeviceStateListener> listeners = new HashSet<>();
    public final Object timeLock = new Object();
    public final Object listenerLock = new Object();
    /**
     * Holds the serialNumber values already delivered; the code here only adds entries and never
     * removes them.
     */
    public final Set<Long> processedTimestamps = new HashSet<>();

    /**
     * This is updated for every packet, duplicates included, because it is written before the
     * duplicate check.
     */
    public final Map<RouterMode, DeviceInfoResponse> stateByChannel = new HashMap<>();

    public interface DeviceStateListener {
        void onDeviceStateChanged(DeviceInfoResponse state);
    }

    public void addListener(DeviceStateListener listener) {
        synchronized (listenerLock) {
            listeners.add(listener);
        }
    }

    public void onDeviceState(Packet pkt, RouterMode channel) {
        DeviceInfoResponse response = (DeviceInfoResponse) pkt;
        stateByChannel.put(channel, response);
        // The first packet on any channel anchors the clock; after that, only Command-channel
        // packets re-anchor it.
        if (deviceTime == -1 || channel == RouterMode.Command)
        {
            Logger.Log("LAG: Using time from devicestate (channel: %s), deviceTime: %d", channel.toString(), response.serialNumber);
            setDeviceTime(response.serialNumber);
        }
        else
        {
            Logger.Log("LAG: NOT Using time from devicestate (channel: %s), deviceTime: %d", channel.toString(), response.serialNumber);
        }

        Logger.Log("Received new deviceState, new state: 0x%X, numRecordings: %d",
                response.deviceId, response.minorVersion);

        // it is possible that the device sends the same state via multiple channels. Ensure that
        // we are not actually processing duplicate packets.
        if (processedTimestamps.contains(response.serialNumber)) {
            Logger.Log("Discarding DeviceState packet from %s channel, already processed same packet",
                    channel.toString());
            // By this point the duplicate has already updated stateByChannel and possibly the
            // clock, but listeners are not called again.
            return;
        }

        lastState = response;
        synchronized (listenerLock) {
            for (DeviceStateListener listener : listeners) {
                listener.onDeviceStateChanged(lastState);
            }
            // The serialNumber is recorded only after every listener has been called.
            processedTimestamps.add(response.serialNumber);
        }
    }

    public long convertToDeviceTime(long localTimeMillis)
    {
        synchronized (timeLock) {
            // Example: with deviceTime 5,000,000 µs and timeBase 1,000,000,000 µs, a local time of
            // 1,000,250 ms gives elapsed 250,000 µs. The method then returns (5,250,000) / 1000 =
            // 5250, in milliseconds.
            long elapsedMicros = localTimeMillis * 1000 - timeBase;
            return (deviceTime + elapsedMicros) / 1000;
        }
    }

    public DeviceInfoResponse getLastState() {
        return lastState;
    }

    public boolean isDeviceStateStale() {
        // The state counts as stale when the anchor is more than 5000 ms old; an unset timeBase of
        // -1 also yields true.
        return (System.currentTimeMillis() - timeBase / 1000 > 5000);
    }

    public void removeListener(DeviceStateListener listener) {
        synchronized (listenerLock) {
            listeners.remove(listener);
        }
    }

    public void setDeviceTime(long timestampMicros)
    {
        synchronized (timeLock)
        {
            deviceTime = timestampMicros;
            // Multiplying local milliseconds by 1000 keeps timeBase in microseconds, the same unit
            // as deviceTime.
            timeBase = System.currentTimeMillis() * 1000;
            Logger.Log("LAG: Setting deviceTime as: %d", timestampMicros);
        }
    }
}
