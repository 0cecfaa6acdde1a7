/*
 * The base for channel events that carry a timestamp and a sequence number, both fixed at
 * construction and exposed through getters.
 */
package unnamed;

public abstract class TimedEntry implements ChannelEvent {
    public final long timestamp;
    public final int sequence;

    public TimedEntry(long timestamp, int sequence) {
        this.timestamp = timestamp;
        this.sequence = sequence;
    }

    public int getSequence() {
        return this.sequence;
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }
}
