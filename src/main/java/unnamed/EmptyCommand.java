/*
 * Command with ID 19 and no data, serialized as key and ID followed by a single zero byte.
 */
package unnamed;

public class EmptyCommand extends DevicePacketCommand {

    public EmptyCommand() {
        super(19, 0);
    }

    @Override
    public byte[] getSerializedData(int key) {
        PacketBuffer c = super.createPacket(key);
        c.writeByte(0);
        finish(c);
        return c.toByteArray();
    }
}
