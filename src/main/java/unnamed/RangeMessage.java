/*
 * Fixed-type packet carrying an offset and a length: it is built either by reading a received
 * buffer or from two ints for sending.
 */
package unnamed;

public class RangeMessage extends Packet {
	public final int offset;
	public final int length;

	@Override
	public void validate() throws PacketException {
		super.validate();
	}

	public RangeMessage(PacketBuffer packetBuffer) {
		super(253, packetBuffer.getPayloadLength());
		// The fields are read in the order offset, then length, each as an unsigned byte in 0–255.
		// This matches the order that toBytes writes them.
		offset = packetBuffer.readUnsignedByte();
		length = packetBuffer.readUnsignedByte();
	}

	public byte[] toBytes() {
		PacketBuffer pb = super.createBuffer();
		pb.writeByte(offset);
		pb.writeByte(length);
		// A zero byte follows the two fields and precedes the body.
		pb.writeByte(0);

		finish(pb);
		return pb.toByteArray();
	}

	public RangeMessage(int offset, int length) {
		super(253, 2);
		this.offset = offset;
		this.length = length;
    }
}
