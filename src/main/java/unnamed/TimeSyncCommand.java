/*
 * Builds a command of code 0x0a carrying a timestamp; serializing writes the long timestamp and a
 * zero int into the packet, then finishes it.
 */
package unnamed;

public class TimeSyncCommand extends DevicePacketCommand {

	public long timestamp;

	public TimeSyncCommand(long timestamp) {
		super(0x0a, 8);
		this.timestamp = timestamp;
	}

	@Override
	public byte[] getSerializedData(int sequenceNumber) {
		PacketBuffer b = super.createPacket(sequenceNumber);
		b.writeLong(timestamp);
		b.writeInt(0);
		this.finish(b);
		return b.toByteArray();
	}
}
