package unnamed;

/**
 * Command 9: the 32-byte answer to a PIN challenge.
 */
public class PinResponse extends DevicePacketCommand {
    public final byte[] response;

    public PinResponse(byte[] response) {
        super(9, 32);
        if (response.length != 32) {
            throw new RuntimeException(String.format("pin response should have length: %d but is %d", 32, response.length));
        }
        this.response = response;
    }

    /**
     * The answer to a PIN challenge: the same hash as the password answer, over the challenge, the
     * PIN and 8 zero bytes.
     */
    public static byte[] encodePin(byte[] challenge, String pin) {
        return ChallengeResponse.sha256Hash(challenge, pin, new byte[8]);
    }

    @Override
    public byte[] getSerializedData(int key) {
        PacketBuffer buf = super.createPacket(key);
        buf.writeBytes(response);
        finish(buf);
        return buf.toByteArray();
    }
}
