package unnamed;

public class SettingsPacket extends Packet {

    public final int firstSetting;
    public final int secondSetting;
    public final int thirdSetting;
    
    public SettingsPacket(PacketBuffer packetBuffer) {
        // Fields are read in the same order toBytes writes them: first, second, third.
        super(244, packetBuffer.readLength());
        this.firstSetting = packetBuffer.readInt();
        this.secondSetting = packetBuffer.readInt();
        this.thirdSetting = packetBuffer.readInt();
    }
    
    @Override
    public void prepare() throws Packet.PacketException {
        super.prepare();
    }

    public byte[] toBytes() {
        PacketBuffer packetBuffer = super.newBuffer();
        packetBuffer.append(ByteUtils.encodeInt(this.firstSetting));
        packetBuffer.append(ByteUtils.encodeInt(this.secondSetting));
        packetBuffer.append(ByteUtils.encodeInt(this.thirdSetting));
        // A trailing zero byte follows the three settings, before finishPacket.
        packetBuffer.appendByte(0);
        this.finishPacket(packetBuffer);
        return packetBuffer.toByteArray();
    }
    
    public SettingsPacket(int firstSetting, int secondSetting, int thirdSetting) {
        super(244, 3);
        this.firstSetting = firstSetting;
        this.secondSetting = secondSetting;
        this.thirdSetting = thirdSetting;
    }
}
