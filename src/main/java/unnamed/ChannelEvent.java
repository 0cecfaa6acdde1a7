package unnamed;

/**
 * What a serial sub-device parser puts on the message queue for SerialPortRouter: one parsed
 * reading, stamped with the recorder time (µs) handed to the parser before it, or -1 if none was.
 */
public interface ChannelEvent {
    long getTimestamp();
}
