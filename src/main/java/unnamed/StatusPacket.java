/*
 * Command packet with no fields of its own: writes the header for the given id, one zero int, then
 * finishes.
 */
package unnamed;

public class StatusPacket extends DevicePacketCommand {
    public StatusPacket() {
        super(1, 0);
    }

    @Override
    public byte[] getSerializedData(int uniqueId) {
        PacketBuffer buffer = super.createPacket(uniqueId);
        buffer.writeInt(0);
        this.finish(buffer);
        return buffer.toByteArray();
    }
}
