/*
 * A type-250 packet carrying value pairs. One constructor parses a count byte followed by two
 * unsigned bytes per pair; the other builds the packet from an array, sizing the payload at two
 * bytes per pair plus one.
 */
package unnamed;

public class ChannelBlocksMessage extends Packet {
    public final ValuePair[] blocks;

    public ChannelBlocksMessage(PacketBuffer packetBuffer) {
        super(250, packetBuffer.getPayloadLength());
        // The first payload byte is the pair count, 0 to 255.
        this.blocks = new ValuePair[packetBuffer.readUnsignedByte()];
        int i = 0;
        while (true) {
            ValuePair[] blocks = this.blocks;
            if (i < blocks.length) {
                blocks[i] = new ValuePair(packetBuffer.readUnsignedByte(), packetBuffer.readUnsignedByte());
                i++;
            } else {
                return;
            }
        }
    }

    @Override
    public void validate() throws Packet.PacketException {
        super.validate();
    }

    public byte[] toBytes() {
        PacketBuffer buffer = super.createBuffer();
        // The count goes out through ByteUtils.toWord, the pairs follow it, and a trailing zero
        // byte ends the body.
        buffer.writeBytes(ByteUtils.toWord(this.blocks.length));
        int i = 0;
        while (true) {
            ValuePair[] blocks = this.blocks;
            if (i >= blocks.length) {
                break;
            }
            buffer.writeBytes(blocks[i].toBytes());
            i++;
        }
        buffer.writeByte(0);
        finish(buffer);
        return buffer.toByteArray();
    }

    public ChannelBlocksMessage(ValuePair[] blocks) {
        // For example, 3 pairs give 3 * 2 + 1 = 7 payload bytes.
        super(250, blocks.length * 2 + 1);
        this.blocks = blocks;
    }
}
