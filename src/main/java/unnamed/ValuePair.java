/*
 * Holds two ints read from a packet buffer as unsigned bytes, first then second, and writes them
 * back as two bytes in the same order.
 */
package unnamed;

public class ValuePair {
    public final int first;
    public final int second;

    public ValuePair(PacketBuffer byteBuffer) {
        this.first = byteBuffer.readUnsignedByte();
        this.second = byteBuffer.readUnsignedByte();
    }

    public byte[] toBytes() {
        return new byte[]{ByteUtils.toByte(this.first), ByteUtils.toByte(this.second)};
    }

    public ValuePair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
