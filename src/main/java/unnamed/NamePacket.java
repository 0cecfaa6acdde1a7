/*
 * Builds a device command whose payload is the text encoded by ByteUtils.encodeString with a limit
 * of 26, followed by a single zero byte.
 */
package unnamed;

public class NamePacket extends DevicePacketCommand {

    public String text;

    public NamePacket(String text) {
        super(15, 26);
        this.text = text;
    }

    @Override
    public byte[] getSerializedData(int writerId) {
        PacketBuffer buffer = super.createPacket(writerId);

        buffer.writeBytes(ByteUtils.encodeString(this.text, Charsets.DEFAULT, 26));
        buffer.writeByte(0);

        this.finish(buffer);

        return buffer.toByteArray();
    }
}
