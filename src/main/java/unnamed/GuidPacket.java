/*
 * Reads a GUID string from a packet buffer and, on validation, rejects any GUID not exactly 36
 * characters long.
 */
package unnamed;

public class GuidPacket extends Packet {
	public final String guid;

	public GuidPacket(PacketBuffer buffer) {
		super(247, buffer.getPayloadLength());
		guid = buffer.readString(37);
		buffer.skip(36-guid.length());
	}

	@Override
	public void validate() throws PacketException {
		super.validate();
		if (guid.length() != 36)
			throw new PacketException("Incorrect guid length");
	}
}
