/*
 * Reads and writes little-endian integers, strings and raw bytes through one cursor over a shared
 * byte array, and computes additive checksums over those bytes. Every read and write starts at
 * position and moves it forward by the bytes used, so calls must follow the field order of the
 * data. setPosition and skip move the cursor directly. Only readBytes checks bounds against
 * length; the other methods rely on the array's own index checks.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.Charset;

public class ByteBufferReader {
	public final byte[] data;
	/**
	 * Acts as an end index into data, not a count from the start offset, because readBytes
	 * compares it against position.
	 */
	public final int length;
	public int position = 0;

	public ByteBufferReader(byte[] bytes, int offset, int len) {
		data = bytes;
		length = len;
		position = offset;
	}

	public int checksum(int offset, int length) {
        return checksumWithSeed(offset, length, 0);
	}

	public final int checksumWithSeed(int offset, int length, int seed) {
        // Unsigned bytes are added to seed plus 0xa5, and the total is cut to 16 bits; e.g. seed 0
        // over bytes 0x01, 0xFF gives 0xa5+1+255 = 421.
        int sum = seed + 0xa5;
		for (int i = 0; i < length; i++) {
			int e = data[offset + i];
            sum += (e & 0xFF);
		}
        sum = sum & 0xFFFF;

        return sum;
	}

	/**
	 * Compute the checksum for the specified number of sequential bytes starting from the current position.
	 * @param length The number of bytes to compute the checksum for.
	 * @param startIndex Value added to the checksum seed together with the length.
	 * @return The computed checksum in the low 16 bits of the return value.
	 */
	public int checksumRange(int length, int startIndex){
        // The seed folds both bytes of length into startIndex; e.g. length 0x0102 with startIndex
        // 0 gives seed 1+2 = 3. Position is not moved.
        int seed = startIndex + (length >> 8) + (length & 0xFF);
		return checksumWithSeed(getPosition(), length, seed);
	}

	public int getPosition() {
		return position;
	}

	public byte[] getData() {
		return data;
	}

	public int getLength() {
		return length;
	}

	public int readBytes(byte[] buf, int offset, int length) throws IOException {
		// Both the target space and the bytes left before length are checked before copying, so a
		// failed call leaves position unchanged.
		if (offset + length > buf.length) {
			throw new IOException("length + offset exceeds buf length");
		} else if (length > this.length - position) {
			throw new IOException("length exceeds data length");
		}
		System.arraycopy(data, position, buf, offset, length);
		position += length;
		return length;
	}

	public final String readString(int length, Charset charset) {
		// trim drops leading and trailing characters at or below space, but position still moves
		// by the full length.
		String str = new String(data, position, length, charset).trim();
		position += length;
		return str;
	}

	public final String readCString(int maxLength) {
		StringBuilder str = new StringBuilder();
		boolean terminated = false;
		// Stops after a 0 or 0xFF byte, which is consumed but not kept, or after maxLength bytes;
		// e.g. bytes 'a','b',0 give "ab" and advance position by 3.
		for (int i = 0; !terminated && i++ < maxLength; ) {
			byte b = data[position++];
			if (b == (byte) 0xFF || b == 0) {
				terminated = true;
			} else {
				str.append((char) b);
			}
		}
		return str.toString();
	}

	public final int readUnsignedByte() {
		int ret = data[position] & 0xff;
		position += 1;
		return ret;
	}

    public final long readInt32() {
        long b = 0L;
		// The top byte is not masked, so its sign carries into the long; bytes FF FF FF FF read as
		// -1, not 4294967295.
		b |= ((long) data[position + 3]) << 24;
		b |= (0xFFL & data[position + 2]) << 16;
		b |= (0xFFL & data[position + 1]) << 8;
		b |= (0xFFL & data[position + 0]);
		position += 4;
		return b;
	}

    public final long readInt64() {
        long b = 0L;
		b |= (0xFFL & data[position + 7]) << 56;
		b |= (0xFFL & data[position + 6]) << 48;
		b |= (0xFFL & data[position + 5]) << 40;
		b |= (0xFFL & data[position + 4]) << 32;
		b |= (0xFFL & data[position + 3]) << 24;
		b |= (0xFFL & data[position + 2]) << 16;
		b |= (0xFFL & data[position + 1]) << 8;
		b |= (0xFFL & data[position + 0]);
		position += 8;
		return b;
	}

	public final int readUInt16() {
        // Both bytes are masked, giving an unsigned value from 0 to 65535, low byte first.
        int b = (0xFF & data[position + 1]) << 8;
		b |= (0xFF & data[position]);
		position += 2;
		return b;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void skip(int length) {
		position += length;
	}

	public void writeByte(byte b) {
		data[position++] = b;
	}

	public void writeBytes(byte[] b) {
		System.arraycopy(b, 0, data, position, b.length);
		position += b.length;
	}

    /**
     * Stores the low byte first, in the layout readInt32 reads; like all writes here, it is
     * bounded only by the array size, not by length.
     */
    public void writeInt32(int value) {
		data[position++] = (byte)(value & 0xFF);
		data[position++] = (byte)(value>>8 & 0xFF);
		data[position++] = (byte)(value>>16 & 0xFF);
		data[position++] = (byte)(value>>24 & 0xFF);
	}

    public void writeInt64(long value) {
		data[position++] = (byte)(value & 0xFF);
		data[position++] = (byte)(value>>8 & 0xFF);
		data[position++] = (byte)(value>>16 & 0xFF);
		data[position++] = (byte)(value>>24 & 0xFF);
		data[position++] = (byte)(value>>32 & 0xFF);
		data[position++] = (byte)(value>>40 & 0xFF);
		data[position++] = (byte)(value>>48 & 0xFF);
		data[position++] = (byte)(value>>56 & 0xFF);
	}

	public void writeInt16(short value) {
		data[position++] = (byte)(value & 0xFF);
		data[position++] = (byte)(value>>8 & 0xFF);
	}
	
	public void writeString(String s, Charset charset) {
		// Writes the encoded bytes followed by one zero byte, so position advances by the encoded
		// length plus 1.
		byte[] stringData = s.getBytes(charset);
		System.arraycopy(stringData, 0, data, position, stringData.length);
		position += stringData.length;
		writeByte((byte)0); // null terminator
	}
	
	/**
	 * Compute the checksum byte value based on the command, sub and length values.
	 * @param command The command value.
	 * @param sub The sub command byte.
	 * @param length The length value.
	 * @return The checksum in the low byte.
	 */
	public static int computeChecksum(int command, int sub, int length) {
        // Adds both low bytes of command and length and the low byte of sub to 0x5A, then keeps
        // the low byte; e.g. command 0x0102, sub 3, length 4 gives 0x5A+1+2+3+0+4 = 100.
        int checksum = (((command >> 8) & 0xFF) + 0x5A + (command & 0xFF) + (sub & 0xFF) + ((length >> 8) & 0xFF) + (length & 0xFF)) & 0xFF;
		return checksum;
	}
}
