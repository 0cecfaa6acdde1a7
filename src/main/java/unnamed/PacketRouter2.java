package unnamed;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;

/**
 * Takes packets from one of the packet queues on its own thread and hands them to
 * the matching handler by packet type.
 */
public class PacketRouter2 {
    public enum RouterMode {Data, Command}

    public RouterMode mode;
    public final BlockingQueue<Packet> packetQueue;
    public final PacketQueues packetSource;
    /**
     * At most one thread per router: start stops the previous one first.
     */
    public PacketRouter2.RouterThread routerThread;
    public final PacketDispatcher stateHandler;
    public final DeviceStateTracker telemetryHandler;
    public final ConnectionTracker responseHandler;
    public final FileCache fileManager;
    public final ChannelRegistry eventHandler;
    public final CommandHandler commandHandler;

    /**
     * @param mode           the mode of the packet router. Data will consume packets from outgoing
     *                       queue while Command will consume from incoming queue
     * @param packetSource   holds the incoming and outgoing packet queues
     */
    public PacketRouter2(RouterMode mode, PacketQueues packetSource,
                         PacketDispatcher stateHandler, DeviceStateTracker telemetryHandler,
                         FileCache fileManager, ChannelRegistry eventHandler, CommandHandler commandHandler,
                         ConnectionTracker responseHandler) {
        this.mode = mode;
        this.packetSource = packetSource;

        this.stateHandler = stateHandler;
        this.telemetryHandler = telemetryHandler;
        this.fileManager = fileManager;
        this.eventHandler = eventHandler;
        this.commandHandler = commandHandler;
        this.responseHandler = responseHandler;

        // Decide which queue to consume from ...
        if (mode == RouterMode.Data) {
            // Data consumes the outgoing queue and Command the incoming one. The queue is picked
            // only here while run re-reads mode, so both follow the mode given at construction.
            packetQueue = packetSource.getOutgoingPackets();
        } else {
            packetQueue = packetSource.getIncomingPackets();
        }
    }

    /**
     * Stops the running router thread, if it exists, and starts a new one.
     */
    public synchronized void start() {
        stop();
        routerThread = new RouterThread();
        routerThread.start();
    }

    /**
     * Stops the RouterThread, if it exists.
     */
    public synchronized void stop() {
        if (routerThread != null) {
            routerThread.halt();
            routerThread = null;
        }
    }

    /**
     * The thread inside the router which takes packets from the queue and routes them
     */
    public class RouterThread extends Thread {
        public boolean running;

        public void halt() {
            running = false;
            // The interrupt unblocks take(); the caught InterruptedException returns to the loop,
            // which sees running false and exits.
            this.interrupt();
        }

        public RouterThread() {
            // Name the thread correctly
            super(String.format(Locale.US, "[%s]PacketRouterThread", mode.toString()));
            running = true;
        }

        @Override
        public void run() {
            // Read and process packets here until requested to halt.
            while (running) {
                try {
                    // Blocks until a packet arrives.
                    Packet packet = packetQueue.take();

                    if (mode == RouterMode.Data) {
                        Logger.debug("data packet type start: %s", packet.getType());

                        // Types 250 to 255 all go to commandHandler. Type 243 is also handled on
                        // the command thread, and mode tells telemetryHandler which thread passed
                        // it.
                        switch (packet.getType()) {
                            case 238: {
                                stateHandler.onPacket(packet);
                                break;
                            }
                            case 243: {
                                // Type 243 packets must be DeviceInfoResponse instances; otherwise
                                // this cast throws ClassCastException, which is not caught and
                                // ends the thread.
                                Logger.debug("[BUGXX] Got devicestate on data thread, state: 0x%X", ((DeviceInfoResponse) packet).deviceId);

                                telemetryHandler.onDeviceState(packet, mode);
                                break;
                            }
                            case 242: {
                                eventHandler.registerChannel(packet);
                                break;
                            }
                            case 250:
                            case 251:
                            case 252:
                            case 253:
                            case 254:
                            case 255: {
                                commandHandler.handlePacket(packet);
                                break;
                            }
                            default: {
                                Logger.warn("Not handling packet type: 0x%X on data thread", packet.getType());
                            }
                        }
                    } else if (mode == RouterMode.Command) {
                        Logger.debug("cmd packet type: %s", packet.getType());
                        switch (packet.getType()) {
                            case 90:
                            case 239: // fallthrough
                            case 240: {
                                responseHandler.handleResponse(packet);
                                break;
                            }
                            case 246: {
                                fileManager.writeChunk(packet);
                                break;
                            }
                            case 254: {
                                // Forwarded to the outgoing queue, the one a Data-mode router
                                // consumes, where 254 goes to commandHandler.
                                packetSource.getOutgoingPackets().put(packet);
                                break;
                            }
                            case 243: {
                                Logger.debug("[BUGXX] Got devicestate on cmd thread, state: 0x%X", ((DeviceInfoResponse) packet).deviceId);
                                telemetryHandler.onDeviceState(packet, mode);
                                break;
                            }
                            case 241:
                            case 244: {
                                responseHandler.handleResponse(packet);
                                break;
                            }
                            default: {
                                // Unknown types are forwarded the same way instead of being
                                // dropped.
                                packetSource.getOutgoingPackets().put(packet);
                                break;
                            }
                        }
                        Logger.debug("data packet type end: %s", packet.getType());
                    }
                } catch (InterruptedException e) {
                    // Also reached on halt. An interrupt without halt leaves running true, so the
                    // loop goes on.
                    e.printStackTrace();
                }
            }
        }
    }
}
