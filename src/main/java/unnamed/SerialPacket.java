/*
 * Packs a typed payload and two 32-bit string hashes into a byte array with a 24-byte header, and
 * parses such arrays back. fromJson builds a packet from JSON text, hashing name and id with
 * hashString. toBytes writes the header fields, a CRC32 of the payload and then a CRC32 of the
 * header; the byte-array constructor reads fields back little-endian, checks only the length, and
 * skips version and both checksums.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

import org.json.JSONObject;

public class SerialPacket implements BinaryEncodable{
    public final int typeId;
    private final int subType;
    public final int index;
    private final int nameHash;
    private final int idHash;
    public final byte payload[];

    public SerialPacket(int typeId, int subType, int index, int nameHash, int idHash, byte payload[]){
        this.typeId = typeId;
        this.subType = subType;
        this.index = index;
        this.nameHash = nameHash;
        this.idHash = idHash;
        this.payload = payload;
    }

    /**
     * Keeps only part of a SHA-256 over the UTF-8 text: the first 8 bytes are read as a long, and
     * the cast keeps its low 32 bits. No stored password (null) hashes as the empty one.
     */
    public static int hashString(String s){
        long ret;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = md.digest(ByteUtils.nullToEmpty(s).getBytes(Charsets.Utf8));
            ret = ByteUtils.readLong(hashBytes,0);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw  new RuntimeException("Platform does not support sha-256");
        }
        return (int)ret;
    }

    public static SerialPacket fromJson(int typeId, JSONObject json, String name, String id){
        byte[] data = json.toString().getBytes(Charsets.Utf8);
        int nameHash = hashString(name);
        int idHash = hashString(id);
        return new SerialPacket(typeId, 0, -1, nameHash, idHash, data);
    }

    public SerialPacket(byte[] data){
        // (32 + 4·8 + 4·32) / 8 gives 24 bytes, the same as DATA_OFFSET in toBytes.
        final int HDR_LEN = (Integer.SIZE+Byte.SIZE*4+Integer.SIZE*4)/Byte.SIZE;
        if(data.length < HDR_LEN){
            throw new InvalidParameterException("serialized packets should always have at least HDR_LEN bytes");
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.getInt(); // header crc
        byteBuffer.get(); // version
        // Masking gives 0 to 255, so the index -1 set by fromJson cannot come back as -1 here.
        typeId = byteBuffer.get() & 0xff;
        subType = byteBuffer.get() & 0xff;
        index = byteBuffer.get() & 0xff;
        nameHash = byteBuffer.getInt();
        idHash = byteBuffer.getInt();
        byteBuffer.getInt(); // payload crc
        int payloadLen = byteBuffer.getInt();

        // For example a 30-byte array has to declare a payload length of 6.
        if(payloadLen != data.length - HDR_LEN){
            throw new InvalidParameterException("Read payload length is not equal to calculated payload length");
        }

        payload = new byte[payloadLen];
        byteBuffer.get(payload);
    }

    @Override
    public byte[] toBytes(){
        final int HDR_CHK_OFFSET = 0;
        final int VER_OFFSET = 4;
        final int TYPE_OFFSET = 5;
        final int SUB_TYPE_OFFSET = 6;
        final int INDEX_OFFSET = 7;
        final int NAME_HASH_OFFSET = 8;
        final int ID_HASH_OFFSET = 12;
        final int PAYLOAD_CHK_OFFSET = 16;
        final int PAYLOAD_LEN_OFFSET = 20;
        final int DATA_OFFSET = 24;


        byte data[] = new byte[DATA_OFFSET+payload.length];

        // The payload CRC is written before the header CRC is computed, because the header CRC
        // covers the payload-CRC field.
        CRC32 crc = new CRC32();
        crc.update(payload);
        ByteUtils.writeByte(data, VER_OFFSET, 1);
        ByteUtils.writeByte(data, TYPE_OFFSET, typeId);
        ByteUtils.writeByte(data, SUB_TYPE_OFFSET, subType);
        ByteUtils.writeByte(data, INDEX_OFFSET, index);
        ByteUtils.writeInt(data, NAME_HASH_OFFSET, nameHash);
        ByteUtils.writeInt(data, ID_HASH_OFFSET,idHash);
        ByteUtils.writeInt(data, PAYLOAD_CHK_OFFSET, (int)crc.getValue());
        ByteUtils.writeInt(data, PAYLOAD_LEN_OFFSET, payload.length);

        crc = new CRC32();
        // Length is 20 + 4 − 4 = 20, covering bytes 4 through 23 and leaving out the checksum
        // field itself; the payload is copied in afterwards and enters only through its own CRC.
        crc.update(data,VER_OFFSET,PAYLOAD_LEN_OFFSET+Integer.SIZE/Byte.SIZE-VER_OFFSET);
        ByteUtils.writeInt(data, HDR_CHK_OFFSET, (int)crc.getValue());

        System.arraycopy(payload, 0, data, DATA_OFFSET, payload.length);

        return data;
    }
}
