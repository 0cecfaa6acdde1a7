/*
 * Connection lifecycle plus a callback for incoming raw bytes.
 */
package unnamed;

public interface Transport {
	enum MessageKind {
		CMD,
		DATA
	}

	void connect();
	void disconnect();
	boolean isConnected();

	void onDataReceived(byte[] data);
}
