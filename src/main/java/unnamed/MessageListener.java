package unnamed;

import java.io.OutputStream;

/**
 * Receives stream status notifications and can write its data to an output stream.
 */
public interface MessageListener {
    void onMessage(NoxMessageType messageType, boolean connected, boolean imported, String details, int length);

    void writeTo(OutputStream stream);
}
