/*
 * Records incoming blob packets with their timestamps and passes each record to registered
 * listeners. onPacket appends a TimedPacket to a synchronized list and calls every listener while
 * holding the listener set's lock. Because of that lock, addListener and removeListener wait until
 * delivery finishes. getRecords returns an array snapshot of the list, and clear drops the
 * recorded history.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PacketDispatcher {
    public final List<TimedPacket> packetRecords = Collections.synchronizedList(new ArrayList<TimedPacket>());
    public final Set<PacketListener> listeners = new HashSet<>();

    public static class TimedPacket {
        public final long timestamp;
        public final byte[] data;

        public TimedPacket(long timestamp, byte[] data) {
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    public void addListener(PacketListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void onPacket(Packet packet) {
        // Any Packet that is not a BinaryBlobPacket fails this cast with a ClassCastException.
        BinaryBlobPacket info = (BinaryBlobPacket) packet;
        TimedPacket record = new TimedPacket(info.timestamp, info.data);
        packetRecords.add(record);
        synchronized (listeners) {
            for (PacketListener listener : listeners) {
                listener.onRecord(record);
            }
        }
    }

    public void clear() {
        packetRecords.clear();
    }

    public TimedPacket[] getRecords() {
        return packetRecords.toArray(new TimedPacket[0]);
    }

    public void removeListener(PacketListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public interface PacketListener {
        void onRecord(TimedPacket record);
    }
}
