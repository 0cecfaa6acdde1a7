/*
 * Holds the static parsing pipeline. Two ParserThreads take byte arrays from QueueManager queues
 * and feed them to two PacketParsers, while two PacketRouter2 instances, in data and command
 * modes, and a SerialPortRouter run alongside. startThreads always stops the current threads
 * first, so calling it again restarts the pipeline; the parsers are created once and kept across
 * restarts. Both the start and stop methods are synchronized on the class.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;

public class ParserRegistry {
    public static PacketParser dataParser;
    public static PacketParser cmdParser;

    public static ParserThread dataThread;
    public static ParserThread cmdThread;

    public static PacketRouter2 dataDispatcher;
    public static PacketRouter2 cmdDispatcher;

    public static SerialPortRouter queueManager;

    public static synchronized void startThreads() {
        stopThreads();

        // Parsers are built only on the first start, so their state survives a restart.
        if (dataParser == null)
            dataParser = new PacketParser(QueueManager.getInstance().getOutgoingPackets(), "DATA");
        if (cmdParser == null)
            cmdParser = new PacketParser(QueueManager.getInstance().getIncomingPackets(), "CMD");

        // start up threads to listen and process incoming data
        dataThread = new ParserThread("DataParserRunner", QueueManager.getInstance().getOutboundBytes(), dataParser); // thread for listening to data
        cmdThread = new ParserThread("CmdParserRunner", QueueManager.getInstance().getInboundBytes(), cmdParser); // thread for listening to commands
        dataThread.start();
        cmdThread.start();

        // start up data and command packet routing
        dataDispatcher = new PacketRouter2(PacketRouter2.RouterMode.Data, QueueManager.getInstance(), ManagerHolder.getInstance(), DeviceStateTrackerHolder.getInstance(), BleManagerHolder.getInstance(), ChannelRegistryHolder.getInstance(), SignalRepositoryHolder.getInstance(), null);
        cmdDispatcher = new PacketRouter2(PacketRouter2.RouterMode.Command, QueueManager.getInstance(), ManagerHolder.getInstance(), DeviceStateTrackerHolder.getInstance(), BleManagerHolder.getInstance(), ChannelRegistryHolder.getInstance(), SignalRepositoryHolder.getInstance(), ResponseHandlerHolder.getInstance());
        queueManager = new SerialPortRouter(QueueManager.getInstance(), SignalRepositoryHolder.getInstance());

        dataDispatcher.start();
        cmdDispatcher.start();
        queueManager.start();
    }

    /**
     * Stops each component that is still set and clears its field, so a second call does nothing.
     */
    public static synchronized void stopThreads() {
        if (dataThread != null) {
            dataThread.quit();
            dataThread = null;
        }

        if (cmdThread != null) {
            cmdThread.quit();
            cmdThread = null;
        }

        if (dataDispatcher != null) {
            dataDispatcher.stop();
            dataDispatcher = null;
        }

        if (cmdDispatcher != null) {
            cmdDispatcher.stop();
            cmdDispatcher = null;
        }

        if (queueManager != null) {
            queueManager.stop();
            queueManager = null;
        }
    }

    public static PacketParser getDataParser() {
        return cmdParser;
    }

    public static PacketParser getCmdParser() {
        return dataParser;
    }

    /**
     * Loops taking byte arrays from queue and feeding each whole array to parser until quit is
     * called.
     */
    public static class ParserThread extends Thread {
        public final BlockingQueue<byte[]> queue;
        public final PacketParser parser;
        public boolean running = true;

        public ParserThread(String name, BlockingQueue<byte[]> queue, PacketParser parser) {
            super(name);
            this.queue = queue;
            this.parser = parser;
        }

        /**
         * interrupt wakes the thread if it is blocked in take, so it can see that running is
         * false.
         */
        public void quit() {
            running = false;
            interrupt();
        }

        @Override
        public void run() {
            while (running) {
                try {
                    byte[] data = queue.take();
                    parser.feed(data, 0, data.length);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop only once running is false; otherwise the thread
                    // goes back to waiting.
                    e.printStackTrace();
                }
            }
        }
    }
}
