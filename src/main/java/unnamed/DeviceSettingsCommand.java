/*
 * Type 0xFC packet holding two int values. It is built either by reading two unsigned bytes from
 * an incoming PacketBuffer or directly from ints. toBytes serializes it as each value encoded,
 * then a zero byte.
 */
package unnamed;

public class DeviceSettingsCommand extends Packet {
	public final int firstValue;
	public final int secondValue;
	
	/**
	 * Each value is read as an unsigned byte, so it falls in 0 to 255.
	 */
	public DeviceSettingsCommand(PacketBuffer pBuffer) {
		super(0xFC, pBuffer.getPayloadLength());
		this.firstValue = pBuffer.readUnsignedByte();
		this.secondValue = pBuffer.readUnsignedByte();
	}
	
	public DeviceSettingsCommand(int firstValue, int secondValue) {
		super(0xFC, 2);
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}

	@Override
	public void validate() throws PacketException {
		// No checks are added beyond those of Packet.
		super.validate();
	}

	/**
	 * Layout is two encoded ints then a zero byte, written before finish completes the
	 * buffer.
	 */
	public byte[] toBytes() {
		PacketBuffer buffer = super.createBuffer();
		buffer.writeBytes(ByteUtils.encodeInt(this.firstValue));
		buffer.writeBytes(ByteUtils.encodeInt(this.secondValue));
		buffer.writeByte(0);
		finish(buffer);
		return buffer.toByteArray();
	}
}
