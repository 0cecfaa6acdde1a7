/*
 * Represents a command packet of type 245 whose payload is a key byte, a command ID byte and then
 * command data. The PacketBuffer constructor parses this layout from received bytes and keeps the
 * remaining bytes as data. parseCommand then turns the ID and data into a specific command
 * subclass and carries the key over. The other constructor, used by subclasses, adds two length
 * bytes for key and ID and leaves data null. Such subclasses build their bytes through
 * createPacket, while getSerializedData writes a full packet from stored data.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class DevicePacketCommand extends Packet {

    public final int commandId;
    public final byte[] data;

    /**
     * -1 means no key is assigned yet; setKey and the parsing constructor store values from 0 to
     * 255.
     */
    public int key = -1;

    public DevicePacketCommand(int commandId, int dataLength) {
        // The two added bytes are the key and command ID that precede the data, so a dataLength of
        // 0 gives a length of 2.
        super(245, dataLength + 2);
        this.commandId = commandId;
        this.data = null;
    }

    public DevicePacketCommand(PacketBuffer syncPacket) throws IOException {
        super(245, syncPacket.getPayloadLength());
        // Payloads shorter than the key and ID bytes are rejected before reading; a length of
        // exactly 2 gives an empty data array.
        if (length < 2) {
            throw new IOException(String.format(Locale.US, "Command packet has wrong length (is %d)", length));
        }
        this.key = syncPacket.readUnsignedByte();
        this.commandId = syncPacket.readUnsignedByte();

        data = new byte[length-2];
        syncPacket.readBytes(data, 0, data.length);
    }

    @Override
    public void validate() throws PacketException {
        super.validate();
    }

    /**
     * Parse the command contained in the packet data and return the appropriate subclass of DevicePacketCommand.
     * @return See above
     */
    public DevicePacketCommand parseCommand() {
        if (data == null) {
            throw new RuntimeException("Cannot do getCommand() when not initialized with DevicePacketCommand(DevicePacketData) constructor");
        }
        // Stays null for unknown IDs and for payloads that fail a hasData check; those cases are
        // logged below and null is returned.
        DevicePacketCommand outObject = null;
        switch (commandId) {
            case 14:
                if (hasData(1)) {
                    outObject = new ValueCommand(ByteUtils.unsignedByte(data[0]));
                }
                break;
            case 0:
                if (hasData(2)) {
                    outObject = new StartStreamCommand(ByteUtils.unsignedByte(data[0]), ByteUtils.unsignedByte(data[1]));
                }
                break;
            case 1:
                outObject = new StatusPacket();
                break;
            case 3:
                outObject = new ChannelRequestMessage();
                break;
            case 5:
                if (hasData(13)) {
                    outObject = new FileNamePacket(ByteUtils.decodeString(data, Charsets.Plain, 0, 13));
                }
                break;
            case 6:
                if (hasData(17)) {
                    // Layout for ID 6: a 4-byte offset, a 13-byte name in bytes 4 to 16, and file
                    // contents from byte 17 to the end, so a 20-byte payload carries 3 content
                    // bytes.
                    int offset = ByteUtils.readInt(data, 0);
                    byte[] fileNameBytes = Arrays.copyOfRange(data, 4, 17);
                    byte[] fileDataBytes = Arrays.copyOfRange(data, 17, data.length);
                    outObject = new PutFileCommand(offset, ByteUtils.decodeString(fileNameBytes, Charsets.Utf8), fileDataBytes);
                }
                break;
            case 4:
                outObject = new RawDataPacket();
                break;
            case 7:
                outObject = new UsernameMessage(ByteUtils.decodeString(data, Charsets.Plain, 0, data.length));
                break;
            case 8:
                // IDs 8 and 9 need exactly 32 bytes and throw otherwise, whereas the hasData IDs
                // only log and return null when short.
                if (data.length != 32) {
                    throw new RuntimeException(String.format(Locale.US, "Password challenge response has wrong length (is %d)", this.data.length));
                }
                outObject = new ChallengeResponse(data);
                break;
            case 9:
                if (data.length != 32) {
                    throw new RuntimeException(String.format(Locale.US, "Pin challenge response has wrong length (is %d)", this.data.length));
                }
                outObject = new PinResponse(data);
                break;
            case 16:
                if (hasData(65)) {
                    outObject = new SetNameRequest(ByteUtils.decodeString(data, Charsets.Plain, 0, 65));
                }
                break;
            case 15:
                if (hasData(26)) {
                    outObject = new NamePacket(ByteUtils.decodeString(data, Charsets.Utf8, 0, 26));
                }
                break;
            case 19:
                outObject = new EmptyCommand();
                break;
            case 10:
                if (hasData(8)) {
                    outObject = new TimeSyncCommand(ByteUtils.readLong(data, 0));
                }
                break;
            case 2:
                if (hasData(2)) {
                    outObject = new PairCommand(ByteUtils.unsignedByte(data[0]), ByteUtils.unsignedByte(data[1]));
                }
                break;
            case 11:
                outObject = new EncodedPayloadCommand(data);
                break;
            case 20:
                outObject = new ChannelInfoRequest();
                break;
            case 21:
                outObject = new StatusRequest();
                break;
            case 22:
                outObject = new DeviceCommandPacket();
                break;
            case 23:
                outObject = new ConfigRequest();
                break;
            default:
                break;
        }
        if (outObject == null) {
            Logger.warn("outObject was null when trying to parse command, command id is: 0x%02X", commandId);
        } else {
            // Subclasses are constructed without a key, so the received key is copied onto the
            // result here.
            outObject.setKey(key);
        }
        return outObject;
    }

    /**
     * Checks only a minimum, so bytes beyond the fixed-length decodes are accepted and ignored.
     */
    private boolean hasData(int minLength) {
        if (data.length < minLength) {
            Logger.warn("Command 0x%02X has too little data (is %d)", commandId, data.length);
            return false;
        }
        return true;
    }

    public int getKey() {
        return key;
    }

    /**
     * Writes key, command ID, the stored data and one trailing zero byte, then passes the buffer
     * to finish before returning its bytes.
     */
    public byte[] getSerializedData(int key) {
        if (key > 255 || key < 0) {
            throw new IllegalArgumentException(String.format(Locale.US, "Illegal value for key (%d), legal range is 0 < key < 256", key));
        }
        if (data == null) {
            throw new RuntimeException("Cannot do getSerializedData() when not initialized with DevicePacketCommand(DevicePacketData) constructor");
        }
        PacketBuffer c = super.createBuffer();
        c.writeByte(ByteUtils.intToByte(key));
        c.writeByte(ByteUtils.intToByte(commandId));
        c.writeBytes(data);
        c.writeByte(0);
        finish(c);
        return c.toByteArray();
    }

    /**
     * Writes only the key and ID header and leaves the buffer unfinished, so a subclass can append
     * its own fields and call finish itself, as EmptyCommand does.
     */
    public PacketBuffer createPacket(int key) {
        if (key > 255 || key < 0) {
            throw new IllegalArgumentException(String.format(Locale.US, "Illegal value for key (%d), legal range is 0 < key < 256", key));
        }
        PacketBuffer c = super.createBuffer();
        c.writeByte(ByteUtils.intToByte(key));
        c.writeByte(ByteUtils.intToByte(commandId));
        return c;
    }

    public void setKey(int key) {
        if (key > 255 || key < 0) {
            throw new IllegalArgumentException(String.format(Locale.US, "Illegal value for key (%d), legal range is 0 < key < 256", key));
        }
        this.key = key;
    }
}
