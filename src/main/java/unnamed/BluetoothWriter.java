/*
 * Runs a polling loop on its own thread. Each pass hands at most one packet from the shared input
 * queue to the listener, then writes at most one queued command's bytes to the output stream, then
 * sleeps 100 ms. Any thread may call enqueueCommand and stop. The loop also ends after a failed
 * write or an interrupt.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class BluetoothWriter implements Runnable {
	public final BlockingQueue<BinaryEncodable> commandQueue;
	public final OutputStream outputStream;
	public final BlockingQueue<BinaryEncodable> inputQueue;
	public final PacketListener listener;
	/**
	 * volatile so that a stop() call or the failure paths are seen by the loop on its next check.
	 */
	public volatile boolean running = true;

	public interface PacketListener {
		void onPacket(BinaryEncodable packet);
	}

	public BluetoothWriter(OutputStream outputStream, BlockingQueue<BinaryEncodable> inputQueue, PacketListener listener) {
		this.outputStream = outputStream;
		this.inputQueue = inputQueue;
		this.commandQueue = new LinkedBlockingDeque<>();
		this.listener = listener;
	}

	public void enqueueCommand(BinaryEncodable command) {
		Logger.info("Adding console command packet to queue, alive: %b", this.running);
		this.commandQueue.add(command);
	}

	public void stop() {
		this.running = false;
	}

	@Override
	public void run() {
		while (this.running) {
			// Forward packets from the input queue to the listener
			BinaryEncodable binaryEncodable = this.inputQueue.poll();
			if (binaryEncodable != null) {
				this.listener.onPacket(binaryEncodable);
			}

			BinaryEncodable outputPacket = this.commandQueue.poll();
			if (outputPacket != null) {
				try {
					Logger.info("Writing console command packet to BT channel");
					// poll has already removed the command, so a packet whose write throws is
					// dropped and not retried.
					this.outputStream.write(outputPacket.toBytes());
				} catch (IOException e) {
					this.running = false;
					Logger.error("Caught exception on cmd packet write: %s", e.getMessage());
					e.printStackTrace();
				}
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				this.running = false;
			}
		}
	}
}
