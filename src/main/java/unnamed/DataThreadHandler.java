/*
 * Routes each packet on the data thread by its type code to one handler: the dispatcher, the
 * sender's channel registration, the encoder's device-state handling or the decoder. Any other
 * type is logged and dropped.
 */
package unnamed;

/**
 * Handle datapackets, either locally, or route
 */

public class DataThreadHandler
        extends MessageManager
{
    public final PacketDispatcher dispatcher;

    public DataThreadHandler() {
        super(Transport.MessageKind.DATA);
        dispatcher = ManagerHolder.getInstance();
    }

    @Override
    public void handleMessage(Packet packet) {
        switch (packet.getType()) {
            case 0x0EE:
                dispatcher.onPacket(packet);
                break;
            case 0x0F2:
                sender.registerChannel(packet);
                break;
            case 0x0F3:
                // The cast assumes every 0x0F3 packet is a DeviceInfoResponse; any other class
                // here throws ClassCastException.
                Logger.debug("[BUGXX] Got devicestate on data thread, state: 0x%X",
                        ((DeviceInfoResponse)packet).deviceId);
                encoder.onDeviceState(packet, PacketRouter2.RouterMode.Data);
                break;
            // Types 0x0FA through 0xFF (250 to 255) all go to the decoder.
            case 0x0FA:
            case 0xFB:
            case 0xFC:
            case 0xFD:
            case 0xFE:
            case 0xFF:
                decoder.handlePacket(packet);
                break;
            // A type such as 0x0F0 ends up here.
            default:
                Logger.e("Not handling packet type: 0x%X on data thread", packet.getType());
                break;
        }
    }
}
