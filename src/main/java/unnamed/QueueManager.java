package unnamed;

/**
 * Holds the one PacketQueues the link threads, parsers and routers share.
 */
public class QueueManager {
    public static PacketQueues instance;

    public static synchronized PacketQueues getInstance() {
        if (instance == null) {
            instance = new PacketQueues();
        }
        return instance;
    }
}
