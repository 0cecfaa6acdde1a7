/*
 * Packet holding three settings values, created either from three ints or by parsing a received
 * buffer.
 */
package unnamed;

public class SettingsPacket extends Packet {

    public final int firstSetting;
    public final int secondSetting;
    public final int thirdSetting;
    
    public SettingsPacket(PacketBuffer packetBuffer) {
        super(244, packetBuffer.getPayloadLength());
        // Read order fixes the field order; each value is one unsigned byte, so it lies in 0..255.
        this.firstSetting = packetBuffer.readUnsignedByte();
        this.secondSetting = packetBuffer.readUnsignedByte();
        this.thirdSetting = packetBuffer.readUnsignedByte();
    }
    
    @Override
    public void validate() throws Packet.PacketException {
        super.validate();
    }

    public byte[] toBytes() {
        PacketBuffer packetBuffer = super.createBuffer();
        // Values are written in the same order they are read.
        packetBuffer.writeBytes(ByteUtils.encodeInt(this.firstSetting));
        packetBuffer.writeBytes(ByteUtils.encodeInt(this.secondSetting));
        packetBuffer.writeBytes(ByteUtils.encodeInt(this.thirdSetting));
        this.finish(packetBuffer);
        return packetBuffer.toByteArray();
    }
    
    public SettingsPacket(int firstSetting, int secondSetting, int thirdSetting) {
        // Declared payload length is 3, one per setting.
        super(244, 3);
        this.firstSetting = firstSetting;
        this.secondSetting = secondSetting;
        this.thirdSetting = thirdSetting;
    }
}
