/*
 * Builds a command carrying a 32-byte challenge response. sha256Hash digests pre, the UTF-8 bytes
 * of input and post, concatenated in that order, into the 32 bytes the constructor requires.
 * getSerializedData writes the response plus one zero byte into a packet from createPacket and
 * finishes it.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ChallengeResponse extends DevicePacketCommand {
    public final byte[] response;

    public ChallengeResponse(byte[] response) {
        super(8, 32);
        // Rejects any other length up front, so serialization always writes exactly 32 response
        // bytes.
        if (response.length != 32) {
            throw new RuntimeException(String.format("challenge response should have length: %d but is %d", 32, response.length));
        }
        this.response = response;
    }

    public static byte[] sha256Hash(byte[] pre, String input, byte[] post) {
        try {

            byte[] b = input.getBytes(Charsets.Utf8);
            byte[] d = new byte[pre.length + b.length + post.length];

            int offset = 0;
            System.arraycopy(pre, 0, d, offset, pre.length);
            offset += pre.length;
            System.arraycopy(b, 0, d, offset, b.length);
            offset += b.length;
            System.arraycopy(post, 0, d, offset, post.length);

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(d);
            byte[] result = md.digest();
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }

    }

    @Override
    public byte[] getSerializedData(int seqId) {
        PacketBuffer buf = super.createPacket(seqId);
        buf.writeBytes(response);
        buf.writeByte(0);
        finish(buf);

        return buf.toByteArray();
    }
}
