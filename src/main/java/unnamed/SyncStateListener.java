/*
 * Extends MessageListener with setters for three content flags and a timestamp, plus a count
 * getter.
 */
package unnamed;

public interface SyncStateListener extends MessageListener {
    void setFlags(boolean hasNamedEvents, boolean hasStream, boolean hasLog);
    void setTimestamp(long timestamp);
    int getCount();
}
