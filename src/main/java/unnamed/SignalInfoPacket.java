/*
 * Reads a packet of code 0xf8 from a buffer: a long timestamp, then sample rate, gain and offset
 * as unsigned bytes, then a label.
 */
package unnamed;

public class SignalInfoPacket extends Packet {
	public final long timestamp;
	public final String label;
	public final int offset, sampleRate, gain;

	public SignalInfoPacket(PacketBuffer buffer) 
	{
		super(0xf8, buffer.getPayloadLength());
		this.timestamp = buffer.readLong();
		this.sampleRate = buffer.readUnsignedByte();
		this.gain = buffer.readUnsignedByte();
		this.offset = buffer.readUnsignedByte();
		// The label takes what remains after the 8-byte long and the three single bytes read
		// above; for example a length of 20 leaves 9 bytes for it.
		this.label = buffer.readString(this.length - 8 - 3);
	}

	@Override
	public void validate() throws Packet.PacketException {
		super.validate();
	}

}
