/*
 * Parses a type-237 packet whose payload is a flat run of unsigned byte pairs into IntPair
 * entries.
 */
package unnamed;

public class PairListMessage extends Packet {
    public final IntPair[] entries;

    public static class IntPair {
        public final int first;
        public final int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }

    public PairListMessage(PacketBuffer packetBuffer) {
        super(237, packetBuffer.getPayloadLength());
        // The pair count is the payload length halved and rounded down, so a 7-byte payload gives
        // 3 pairs and its last byte is never read.
        this.entries = new IntPair[packetBuffer.getPayloadLength() / 2];
        int i = 0;
        while (true) {
            IntPair[] entries = this.entries;
            if (i < entries.length) {
                entries[i] = new IntPair(packetBuffer.readUnsignedByte(), packetBuffer.readUnsignedByte());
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
}
