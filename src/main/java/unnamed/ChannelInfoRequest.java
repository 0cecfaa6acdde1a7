/*
 * Serializes a command built with arguments 20 and 0, adding no fields between createPacket and
 * finish.
 */
package unnamed;

public class ChannelInfoRequest extends DevicePacketCommand {
    public ChannelInfoRequest() {
        super(20, 0);
    }

    @Override
    public byte[] getSerializedData(int streamId) {
        PacketBuffer buffer = createPacket(streamId);
        buffer.setPosition(0);
        finish(buffer);

        return buffer.toByteArray();
    }
}
