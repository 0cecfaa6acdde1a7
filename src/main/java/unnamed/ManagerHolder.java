/*
 * Lazily creates one shared PacketDispatcher; the synchronized getter keeps concurrent first calls
 * from creating two.
 */
package unnamed;

public class ManagerHolder {

    public static PacketDispatcher instance = null;

    public static synchronized PacketDispatcher getInstance() {

        if (instance == null) {
            instance = new PacketDispatcher();
        }

        return instance;
    }
}
