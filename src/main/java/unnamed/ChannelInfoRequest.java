package unnamed;

public class ChannelInfoRequest extends BaseRequest {
    public ChannelInfoRequest() {
        super(20, 0);
    }

    @Override
    public byte[] getSerializedData2(int streamId) {
        PacketBuffer buffer = createPacket(streamId);
        buffer.setPosition(0);
        finalizeBuffer(buffer);

        return buffer.toByteArray();
    }
}
