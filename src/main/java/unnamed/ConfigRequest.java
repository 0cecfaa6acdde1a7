/*
 * A command built with 23 and 0 whose serialized form is the packet from createPacket plus one
 * zero byte, finished before conversion.
 */
package unnamed;

public class ConfigRequest extends DevicePacketCommand {
    public ConfigRequest() {
        super(23, 0);
    }

    @Override
    public byte[] getSerializedData(int i) {
        PacketBuffer packet = super.createPacket(i);
        packet.writeByte(0);
        finish(packet);
        return packet.toByteArray();
    }
}
