package unnamed;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A packet's bytes over a ByteBufferReader. Read side: the payload PacketParser framed, starting
 * at 0. Write side: a 6-byte header slot, then the payload; writers may put a few bytes past the
 * declared length, which toByteArray drops.
 */
public class PacketBuffer {
    public static final int HEADER_LENGTH = 6;
    /**
     * Room past the declared length for the trailing zeros writers append.
     */
    private static final int SPARE = 8;

    public final ByteBufferReader reader;
    public final int type;
    public final int payloadLength;
    /**
     * Offset of the payload in the reader's array: 0 when reading, HEADER_LENGTH when writing.
     */
    private final int payloadStart;

    public PacketBuffer(ByteBufferReader reader, int payloadLength, int type) {
        this.reader = reader;
        this.payloadLength = payloadLength;
        this.type = type;
        this.payloadStart = 0;
    }

    public PacketBuffer(int type, int payloadLength) {
        this.reader = new ByteBufferReader(new byte[HEADER_LENGTH + payloadLength + SPARE], HEADER_LENGTH, HEADER_LENGTH + payloadLength + SPARE);
        this.payloadLength = payloadLength;
        this.type = type;
        this.payloadStart = HEADER_LENGTH;
    }

    /**
     * (0xA5 + the sum of the payload bytes) & 0xFFFF.
     */
    public int payloadChecksum() {
        return reader.checksum(payloadStart, payloadLength);
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    // Read side

    public int readUnsignedByte() {
        return reader.readUnsignedByte();
    }

    public int readUInt16() {
        return reader.readUInt16();
    }

    public long readUInt32() {
        return reader.readInt32() & 0xFFFFFFFFL;
    }

    public long readLong() {
        return reader.readInt64();
    }

    public int readBytes(byte[] buf, int offset, int length) throws IOException {
        return reader.readBytes(buf, offset, length);
    }

    /**
     * A zero-terminated string of at most maxLength bytes; the terminator is consumed.
     */
    public String readString(int maxLength) {
        return reader.readCString(maxLength);
    }

    /**
     * A fixed field of length bytes, trimmed.
     */
    public String readString(int length, Charset charset) {
        return reader.readString(length, charset);
    }

    public void skip(int length) {
        reader.skip(length);
    }

    public int getPosition() {
        return reader.getPosition();
    }

    public void setPosition(int position) {
        reader.setPosition(position);
    }

    // Write side

    public void writeByte(int value) {
        reader.writeByte((byte) value);
    }

    public void writeBytes(byte[] bytes) {
        reader.writeBytes(bytes);
    }

    public void writeShort(int value) {
        reader.writeInt16((short) value);
    }

    public void writeInt(int value) {
        reader.writeInt32(value);
    }

    public void writeLong(long value) {
        reader.writeInt64(value);
    }

    public void writeString(String s, Charset charset) {
        reader.writeString(s, charset);
    }

    /**
     * Writes the header at offset 0 for the declared payload length; the position is kept.
     */
    public void writeHeader() {
        byte[] data = reader.getData();
        int checksum = payloadChecksum();
        data[0] = (byte) ByteBufferReader.computeChecksum(checksum, type, payloadLength);
        data[1] = (byte) checksum;
        data[2] = (byte) (checksum >> 8);
        data[3] = (byte) type;
        data[4] = (byte) payloadLength;
        data[5] = (byte) (payloadLength >> 8);
    }

    /**
     * The header and the first payloadLength payload bytes.
     */
    public byte[] toByteArray() {
        return Arrays.copyOf(reader.getData(), HEADER_LENGTH + payloadLength);
    }
}
