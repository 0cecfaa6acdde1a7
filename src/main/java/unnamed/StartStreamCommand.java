package unnamed;

/**
 * Command 0, start stream, with two one-byte arguments.
 */
public class StartStreamCommand extends DevicePacketCommand {
    public final int firstValue;
    public final int secondValue;

    public StartStreamCommand(int firstValue, int secondValue) {
        super(0, 2);
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public byte[] getSerializedData(int key) {
        PacketBuffer buffer = super.createPacket(key);
        buffer.writeByte(firstValue);
        buffer.writeByte(secondValue);
        finish(buffer);
        return buffer.toByteArray();
    }
}
