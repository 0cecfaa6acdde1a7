/*
 * A command built with 21 and 0 whose serialized form is the packet from createPacket plus one
 * zero byte, finished before conversion.
 */
package unnamed;

public class StatusRequest extends DevicePacketCommand {
    public StatusRequest() {
        super(21, 0);
    }

    @Override
    public byte[] getSerializedData(int i) {
        PacketBuffer packet = super.createPacket(i);
        packet.writeByte(0);
        finish(packet);
        return packet.toByteArray();
    }
}
