package unnamed;

/**
 * Packet type 242: a serial sub-device on a data channel. name is its port label ("SPP1"),
 * deviceType the device it is (e.g. "TalroRex.Nonin3150Oximeter"), which picks its parser.
 */
public class Device extends Packet {
    public final int channelId;
    public final int dataType;
    public final String name;
    public final String deviceType;

    public Device(PacketBuffer buffer) {
        super(242, buffer.getPayloadLength());
        channelId = buffer.readUnsignedByte();
        dataType = buffer.readUnsignedByte();
        name = buffer.readString(length - 2);
        deviceType = buffer.readString(length - 3 - name.length());
    }

    public Device(int channelId, int dataType, String name, String deviceType) {
        // Two bytes, then both strings with their terminators.
        super(242, 2 + name.length() + 1 + deviceType.length() + 1);
        this.channelId = channelId;
        this.dataType = dataType;
        this.name = name;
        this.deviceType = deviceType;
    }

    public byte[] toBytes() {
        PacketBuffer buffer = super.createBuffer();
        buffer.writeByte(channelId);
        buffer.writeByte(dataType);
        buffer.writeString(name, Charsets.Packet);
        buffer.writeString(deviceType, Charsets.Packet);
        finish(buffer);
        return buffer.toByteArray();
    }
}
