/*
 * Command of type 0x02 carrying two ints. getSerializedData writes both encoded values and a
 * trailing zero byte into a buffer created from the given MTU, then finishes it.
 */
package unnamed;

public class PairCommand extends DevicePacketCommand {
	
	public final int firstValue;
	public final int secondValue;
	
	public PairCommand(int firstValue, int secondValue) {
		super(0x02, 2);
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}

	@Override
	public byte[] getSerializedData(int bluetoothMTU) {
		PacketBuffer buffer = super.createPacket(bluetoothMTU);
		buffer.writeBytes(ByteUtils.encodeInt(this.firstValue));
		buffer.writeBytes(ByteUtils.encodeInt(this.secondValue));
		buffer.writeByte(0);
		// finish runs only after all payload bytes are written, so it sees the complete buffer.
		finish(buffer);
		return buffer.toByteArray();
	}
}
