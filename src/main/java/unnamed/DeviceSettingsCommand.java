package unnamed;

public class DeviceSettingsCommand extends Packet {
	public final int firstValue;
	public final int secondValue;
	
	public DeviceSettingsCommand(PacketBuffer pBuffer) {
		// Reads two ints after the header value, in the same order toBytes writes them.
		super(0xFC, pBuffer.readHeaderValue());
		this.firstValue = pBuffer.readInt();
		this.secondValue = pBuffer.readInt();
	}
	
	public DeviceSettingsCommand(int firstValue, int secondValue) {
		super(0xFC, 2);
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}

	@Override
	public void finishCommand() throws PacketException {
		super.finishCommand();
	}

	/**
	 * Layout is two encoded ints then a zero byte, written before completePacket finishes the
	 * buffer.
	 */
	public byte[] toBytes() {
		PacketBuffer buffer = super.newBuffer();
		buffer.writeBytes(ByteUtils.encodeInt(this.firstValue));
		buffer.writeBytes(ByteUtils.encodeInt(this.secondValue));
		buffer.writeByte(0);
		completePacket(buffer);
		return buffer.toByteArray();
	}
}
