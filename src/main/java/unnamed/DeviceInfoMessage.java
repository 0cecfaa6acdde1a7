/*
 * Models packet type 0x5a, either parsed from a PacketBuffer or built from fields. validate adds
 * two checks to the base checks: the label must be NOX and the protocol version must be 2. toBytes
 * writes the fields in the order the parsing constructor reads them: version, 4-byte label,
 * 21-byte name, mode, channel, sequence, payload and a trailing zero byte.
 */
package unnamed;

/**
 *
 * 0x5A
 *
 */
public class DeviceInfoMessage extends Packet {

    public static final String NOX_TAG = "NOX";

    public final int protocolVersion;
    public final String label;
    public final String deviceName;
    public final int mode;
    public final int channel;
    public final int sequence;
    public final String payload;

    public DeviceInfoMessage(PacketBuffer buff) {
        super(0x5a, buff.getPayloadLength());
        this.protocolVersion = buff.readUnsignedByte();
        this.label = buff.readString(4);
        // Skipping 3 minus the label length moves to the end of the label field; for "NOX" it
        // skips nothing.
        buff.skip(3 - this.label.length());
        this.deviceName = buff.readString(21);
        buff.skip(20 - this.deviceName.length());
        this.mode = buff.readUnsignedByte();
        this.channel = buff.readUnsignedByte();
        this.sequence = buff.readUnsignedByte();
        // length is the payload length handed to super above.
        this.payload = buff.readString(length - 5);
    }

    public DeviceInfoMessage(int protocolVersion, String label, String deviceName, int mode, int channel, int sequence, String payload) {
        // Length counts the 4-byte label field, the 21-byte name field, the four one-byte fields,
        // the payload characters and the zero terminator; payload "ab" gives 32.
        super(0x5a, 4 + 21 + 4 + payload.length() + 1);
        this.protocolVersion = protocolVersion;
        this.label = label;
        this.deviceName = deviceName;
        this.mode = mode;
        this.channel = channel;
        this.sequence = sequence;
        this.payload = payload;
    }

    @Override
    public void validate() throws PacketException {
        super.validate();
        if (!this.label.equals(NOX_TAG)) {
            throw new PacketException("label was not NOX");
        }
        if (this.protocolVersion != 0x02) {
            throw new PacketException(String.format("Invalid protocol version, got 0x%X but expected 0x%X", this.protocolVersion, 0x02));
        }
    }

    public byte[] toBytes() {
        PacketBuffer buff = super.createBuffer();
        buff.writeByte(ByteUtils.toByte(this.protocolVersion));
        buff.writeBytes(ByteUtils.toFixedLengthBytes(this.label, Charsets.Packet, 4));
        buff.writeBytes(ByteUtils.toFixedLengthBytes(this.deviceName, Charsets.Packet, 21));
        buff.writeByte(ByteUtils.toByte(this.mode));
        buff.writeByte(ByteUtils.toByte(this.channel));
        buff.writeByte(ByteUtils.toByte(this.sequence));
        buff.writeString(this.payload, Charsets.Packet);
        buff.writeByte(0);
        this.finish(buff);
        return buff.toByteArray();
    }
}
