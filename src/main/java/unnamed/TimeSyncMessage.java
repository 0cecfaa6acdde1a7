/*
 * Describes a packet of type 0xfb with a 10-byte payload: an 8-byte timestamp, then one byte each
 * for channel and level.
 */
package unnamed;

public class TimeSyncMessage extends Packet {
	public final long timestamp;
	public final int channel;
	public final int level;

    /**
     * Reads the fields in the same order that serialize writes them. Channel and level come back
     * unsigned, in the range 0 to 255.
     */
    public TimeSyncMessage(PacketBuffer buffer) {
        super(0xfb, buffer.getPayloadLength());
        this.timestamp = buffer.readLong();
        this.channel = buffer.readUnsignedByte();
        this.level = buffer.readUnsignedByte();
    }

	@Override
  public void validate() throws Packet.PacketException {
		super.validate();
	}

  public byte[] serialize() {
		PacketBuffer buffer = super.createBuffer();
		buffer.writeLong(timestamp);
		// The byte cast keeps only the low 8 bits, so a channel of 300 is sent as 44.
		buffer.writeByte((byte)channel);
		buffer.writeByte((byte)level);
		finish(buffer);
		return buffer.toByteArray();
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

    /**
     * The payload length of 10 is 8 timestamp bytes plus the two single-byte fields.
     */
    public TimeSyncMessage(long timestamp, int channel, int level) {
        super(0xfb, 10);
        this.timestamp = timestamp;
        this.channel = channel;
        this.level = level;
    }
}
