/*
 * Builds a type-7 device command whose data is the username encoded as ASCII, followed by one zero
 * byte.
 */
package unnamed;

import java.util.Locale;

public class UsernameMessage extends DevicePacketCommand {
    private static final int MAX_LENGTH = 255;

    public final String username;

    public UsernameMessage(final String username) {
        // The declared length counts the terminator, so the 255-character limit gives at most 256
        // bytes.
        super(7, username.length() + 1);
        if (username.length() > MAX_LENGTH) {
            throw new RuntimeException(String.format(Locale.US, "Username should never exceed %d chars", MAX_LENGTH));
        }
        this.username = username;
    }

    @Override
    public byte[] getSerializedData(int seqNo) {
        PacketBuffer buffer = super.createPacket(seqNo);
        byte[] name = ByteUtils.encodeFixed(username, Charsets.ASCII, username.length());
        buffer.writeBytes(name);
        buffer.writeByte(0); // zeroterm always
        finish(buffer);
        return buffer.toByteArray();
    }

}
