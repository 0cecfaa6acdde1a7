package unnamed;

import java.io.IOException;

/*
 * Packet carrying a 6 byte device address.
 */
public class DeviceAddressPacket extends Packet {
    public final byte[] address;

    public DeviceAddressPacket(PacketBuffer buffer) throws IOException {
        // Reads the length field, then exactly 6 address bytes whatever that length says.
        super(241, buffer.getPayloadLength());

        address = new byte[6];
        buffer.readBytes(address, 0, address.length);
    }

    @Override
    public void validate() throws PacketException {
        super.validate();
    }

    public byte[] encode() {
        PacketBuffer buf = super.createBuffer();
        buf.writeBytes(address);
        // A single 0 byte follows the address.
        buf.writeByte(0);
        finish(buf);
        return buf.toByteArray();
    }

    public DeviceAddressPacket(byte[] address) {
        super(241, 6);

        this.address = address;
    }
}
