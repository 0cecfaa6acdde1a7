package unnamed;

public class RangeMessage extends Packet {
	public final int offset;
	public final int length;

	@Override
	public void validate() throws PacketException {
		super.validate();
	}

	public RangeMessage(PacketBuffer packetBuffer) {
		super(253, packetBuffer.readLength());
		// Read offset, then length, the same order toBytes writes them.
		offset = packetBuffer.readInt();
		length = packetBuffer.readInt();
	}

	public byte[] toBytes() {
		PacketBuffer pb = super.getBuffer();
		pb.writeBytes(ByteUtils.intToBytes(offset));
		pb.writeBytes(ByteUtils.intToBytes(length));
		// A zero byte follows the two ints and precedes the body.
		pb.writeByte(0);

		writeBody(pb);
		return pb.toByteArray();
	}

	public RangeMessage(int offset, int length) {
		super(253, 2);
		this.offset = offset;
		this.length = length;
    }
}
