/*
 * Holds a type 243 device information packet, built either by decoding a PacketBuffer or from
 * explicit values, and encodes it back to bytes. The buffer constructor reads fields in the same
 * order encodePayload writes them: a 32-bit id, a long serial number, two version bytes, a long
 * timestamp, a build byte, a 26-byte ASCII label and a status byte. encodePayload brackets its
 * writes between createBuffer and finish before taking the byte array.
 */
package unnamed;

/**
 * Device information packet.
 *
 */
public class DeviceInfoResponse extends Packet
{
	public final int deviceId;
	
	public final long serialNumber;
	
	public final int majorVersion, minorVersion;
	
	public final long timestamp;
	
	public final int buildNumber;
	
	public final String label;
	
	public final int status;
	
	public DeviceInfoResponse(PacketBuffer eventBuffer)
	{
		super(243, eventBuffer.getPayloadLength());
		
		// The cast to int keeps only 32 bits of the value read as unsigned.
		deviceId = (int) eventBuffer.readUInt32();
		serialNumber = eventBuffer.readLong();
		majorVersion = eventBuffer.readUnsignedByte();
		minorVersion = eventBuffer.readUnsignedByte();
		timestamp = eventBuffer.readLong();
		buildNumber = eventBuffer.readUnsignedByte();
		// The label always takes exactly 26 bytes, which keeps the status byte at a fixed offset.
		label = eventBuffer.readString(26, Charsets.ASCII);
		status = eventBuffer.readUnsignedByte();
	}
	
	public DeviceInfoResponse(int deviceId, long serialNumber, int majorVersion, int minorVersion, long timestamp,
							  int buildNumber, String label, int status)
	{
		// 50 is the payload size written by encodePayload: 4 + 8 + 1 + 1 + 8 + 1 + 26 + 1 = 50.
		super(243, 50);
		
		this.deviceId = deviceId & ~0;
		this.serialNumber = serialNumber;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.timestamp = timestamp;
		this.buildNumber = buildNumber;
		this.label = label;
		this.status = status;
	}
	
	@Override
	public void validate() throws PacketException
	{
		super.validate();
	}
	
	public byte[] encodePayload()
	{
		PacketBuffer packet = super.createBuffer();
		
		packet.writeInt(deviceId);
		packet.writeLong(serialNumber);
		packet.writeByte(majorVersion);
		packet.writeByte(minorVersion);
		packet.writeLong(timestamp);
		packet.writeByte(buildNumber);
		packet.writeBytes(ByteUtils.stringToBytes(label, Charsets.ASCII, 26));
		packet.writeByte(status);
		
		finish(packet);
		
		return packet.toByteArray();
	}
}
