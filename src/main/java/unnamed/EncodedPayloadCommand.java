/*
 * Serializes an arbitrary byte payload as command 11: the base class header comes first, then the
 * payload bytes, then one 0 byte, and finish() completes the packet.
 */
package unnamed;

public class EncodedPayloadCommand extends DevicePacketCommand
{
    public byte[] payload;

    public EncodedPayloadCommand( byte[] payload )
    {
        super( 11, payload.length );

        this.payload = payload;
    }

    @Override
    public byte[] getSerializedData( int previousCommandAge )
    {
        PacketBuffer pb = super.createPacket( previousCommandAge );

        pb.writeBytes( this.payload );
        pb.writeByte( 0 );

        finish( pb );

        return pb.toByteArray();
    }
}
