/*
 * A device command with id 6 that sends a piece of a file. It serializes the int offset, the name
 * in a fixed 13-byte field, the data bytes and a trailing zero byte, framed by the base class. The
 * length given to the base constructor is the data length plus 17.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Arrays;

public class PutFileCommand extends DevicePacketCommand {
    public static int HEADER_MARK = 0xDB;
    public int offset;
    public String fileName;
    public byte[] fileData;

    public PutFileCommand(int offset, String fileName, byte [] fileData) {
        super(6, fileData.length + 17);
        this.offset = offset;
        this.fileName = fileName;
        this.fileData = fileData;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when the offset, the file name (null-safe) and the data contents all match.
        if (! (obj instanceof PutFileCommand)) return false;
        PutFileCommand other = (PutFileCommand)obj;
        if (this.offset != other.offset) return false;
        if (!TextUtils.equals(this.fileName, other.fileName)) return false;
        if (Arrays.equals(this.fileData, other.fileData) == false) return false;
        return true;
    }

    @Override
    public byte[] getSerializedData(int txKey) {
        PacketBuffer buffer = super.createPacket(txKey);
        buffer.writeInt(this.offset);
        // The name always takes exactly 13 bytes, so the data starts at a fixed position after the
        // offset.
        buffer.writeBytes(ByteUtils.encodeFixed(this.fileName, Charsets.STRING_CHARSET, 13));
        buffer.writeBytes(this.fileData);
        buffer.writeByte((byte)0);
        this.finish(buffer);
        return buffer.toByteArray();
    }
}
