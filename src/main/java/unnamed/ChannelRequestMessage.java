/*
 * Builds command 0x03 with one zero payload byte, started by createPacket for the address and
 * closed by finish.
 */
package unnamed;

public class ChannelRequestMessage extends DevicePacketCommand {
    public ChannelRequestMessage() {
        super(0x03, 0);
    }

    @Override
    public byte[] getSerializedData(int address) {
        PacketBuffer buff = super.createPacket(address);

        buff.writeByte(0);

        this.finish(buff);
        return buff.toByteArray();
    }
}
