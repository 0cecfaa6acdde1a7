/*
 * Device command that sends one int value inside a packet addressed by carousel id.
 */
package unnamed;

public class ValueCommand extends DevicePacketCommand {
	public final int value;
	public ValueCommand(int value) {
		super(14, 1);
		this.value = value;
	}

	@Override
	public byte[] getSerializedData(int carouselId) {
		PacketBuffer pb = super.createPacket(carouselId);
		// The value goes in as the bytes from ByteUtils.intToBytes, followed by a zero byte.
		pb.writeBytes(ByteUtils.intToBytes(value));
		pb.writeByte(0);
		finish(pb);
		return pb.toByteArray();
	}
}
