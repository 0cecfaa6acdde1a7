/*
 * Builds a type 16 command carrying a name, written after the packet header as a 65-byte UTF-8
 * field followed by a single zero byte.
 */
package unnamed;

/**
 * Request carrying a name string.
 *
 */
public class SetNameRequest extends DevicePacketCommand
{
	public String name;
	
	public SetNameRequest(String name)
	{
		super(16, 65);
		
		this.name = name;
	}
	
	@Override
	public byte[] getSerializedData(int packetId)
	{
		PacketBuffer packet = super.createPacket(packetId);
		
		packet.writeBytes(ByteUtils.stringToBytes(name, Charsets.Utf8, 65));
		packet.writeByte(0);
		finish(packet);
		
		return packet.toByteArray();
	}
}
