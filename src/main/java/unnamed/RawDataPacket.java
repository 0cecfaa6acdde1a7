package unnamed;

public class RawDataPacket extends DevicePacketCommand {
    public RawDataPacket() {
        super(4, 0);
    }

    @Override
    public byte[] getSerializedData(int maxPacketLength) {
        PacketBuffer buffer = super.createPacket(maxPacketLength);
        // The payload is one 0 byte.
        buffer.writeByte(0);
        finish(buffer);
        return buffer.toByteArray();
    }
}
