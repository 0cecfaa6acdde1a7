/*
 * Decodes a type-249 payload: a version byte, an entry count byte, then that many ValuePair
 * entries read in order from the same PacketBuffer.
 */
package unnamed;

public class ChannelListPacket extends Packet {
    public final int version;
    public final ValuePair[] entries;

    public ChannelListPacket(PacketBuffer p) {
        super(249, p.getPayloadLength());
        version = p.readUnsignedByte();
        int count = p.readUnsignedByte();
        if(count < 0 || count > PacketParser.maxLengths.get(249, 1024))
            throw new IllegalArgumentException("Invalid channel list entry count: " + count);
        this.entries = new ValuePair[count];
        for(int i = 0; i < count; i++) {
            entries[i] = new ValuePair(p);
        }
    }

    @Override
    public void validate() throws PacketException {
        super.validate();
    }
}
