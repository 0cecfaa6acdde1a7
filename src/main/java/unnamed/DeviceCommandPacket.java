/*
 * Command packet created with type 22 and length 0, whose body, written after createPacket's
 * header, is one zero short before finish.
 */
package unnamed;

public class DeviceCommandPacket extends DevicePacketCommand {
    public DeviceCommandPacket() {
        super(22, 0);
    }

    @Override
    public byte[] getSerializedData(int id) {
        PacketBuffer packetBuffer = super.createPacket(id);
        packetBuffer.writeShort(0);
        finish(packetBuffer);
        return packetBuffer.toByteArray();
    }
}
