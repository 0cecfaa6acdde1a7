package unnamed;

import java.io.IOException;

/**
 * Base of the recorder packets. On the wire a packet is the 6-byte header PacketParser reads
 * (header checksum, 16-bit little-endian payload checksum, type, 16-bit little-endian length)
 * followed by length payload bytes.
 */
public class Packet {
    /**
     * Every packet type the parser accepts; one entry per PacketParser.maxLengths entry.
     */
    public static final int[] channelIds = {
            90, 165, 237, 238, 239, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252,
            253, 254, 255
    };

    public static class PacketException extends Exception {
        public PacketException(String message) {
            super(message);
        }
    }

    public final int type;
    public final int length;

    public Packet(int type, int length) {
        this.type = type;
        this.length = length;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return type;
    }

    /**
     * Builds the packet class for the buffer's type from its payload, then validates it. Type 165
     * has no class and gives null; a type outside channelIds throws.
     */
    public static Packet parse(PacketBuffer buffer) throws IOException, PacketException {
        Packet packet;
        switch (buffer.type) {
            case 90: packet = new DeviceInfoMessage(buffer); break;
            case 165: return null;
            case 237: packet = new PairListMessage(buffer); break;
            case 238: packet = new BinaryBlobPacket(buffer); break;
            case 239: packet = new PinChallenge(buffer); break;
            case 240: packet = new FixedBytesPacket(buffer); break;
            case 241: packet = new DeviceAddressPacket(buffer); break;
            case 242: packet = new Device(buffer); break;
            case 243: packet = new DeviceInfoResponse(buffer); break;
            case 244: packet = new SettingsPacket(buffer); break;
            case 245: packet = new DevicePacketCommand(buffer); break;
            case 246: packet = new DeviceIdMessage(buffer); break;
            case 247: packet = new GuidPacket(buffer); break;
            case 248: packet = new SignalInfoPacket(buffer); break;
            case 249: packet = new ChannelListPacket(buffer); break;
            case 250: packet = new ChannelBlocksMessage(buffer); break;
            case 251: packet = new TimeSyncMessage(buffer); break;
            case 252: packet = new DeviceSettingsCommand(buffer); break;
            case 253: packet = new RangeMessage(buffer); break;
            case 254: packet = new DevicePacketChannelInfo(buffer); break;
            case 255: packet = new DevicePacketChannelData(buffer); break;
            default:
                throw new PacketException(String.format("Unknown packet type: %d", buffer.type));
        }
        packet.validate();
        return packet;
    }

    /**
     * Checks the fields read from the wire; subclasses add their own checks.
     */
    public void validate() throws PacketException {
    }

    /**
     * A buffer for writing this packet: room for the header, then the payload.
     */
    public PacketBuffer createBuffer() {
        return new PacketBuffer(type, length);
    }

    /**
     * Writes the header for the payload written so far, after which toByteArray gives the
     * packet's bytes.
     */
    public void finish(PacketBuffer buffer) {
        buffer.writeHeader();
    }
}
