/*
 * Moves events from a port's message queue to a command handler on one background thread. The
 * router thread blocks on the queue, picks the handler method by the event's type, and passes the
 * port's outgoing packet queue along with the event. start and stop are synchronized, and start
 * always stops any running thread first, so at most one router thread runs per router.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;

public class SerialPortRouter {
    public final CommandHandler dispatcher;
    public final BlockingQueue<ChannelEvent> queue;
    public RouterThread routerThread;
    public final PacketQueues port;

    public SerialPortRouter(PacketQueues port, CommandHandler dispatcher) {
        this.port = port;
        // The message queue is captured once at construction and is read by every router thread
        // this object starts.
        this.queue = port.getMessages();
        this.dispatcher = dispatcher;
    }

    public synchronized void start() {
        stop();
        this.routerThread = new RouterThread();
        this.routerThread.start();
    }

    public synchronized void stop() {
        if (this.routerThread != null) {
            this.routerThread.shutdown();
            this.routerThread = null;
        }
    }

    public class RouterThread extends Thread {
        /**
         * Volatile so that the flag written by shutdown on another thread is seen by the loop.
         */
        public volatile boolean running;

        public RouterThread() {
            super("SerialPortRouterThread");
            this.running = true;
        }

        public void shutdown() {
            this.running = false;
            // The interrupt wakes a thread blocked in take(); the loop then sees running as false
            // and ends.
            interrupt();
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            while (this.running) {
                try {
                    ChannelEvent event = (ChannelEvent) SerialPortRouter.this.queue.take();
                    // The checks run in this order and the first matching type wins; events of any
                    // other type are taken off the queue and dropped.
                    if (event instanceof FrameParser.Packet) {
                        SerialPortRouter.this.dispatcher.handleNonin(event, SerialPortRouter.this.port.getOutgoingPackets());
                    } else if (event instanceof VitalsParser.VitalsSample) {
                        SerialPortRouter.this.dispatcher.handleRadiometer(event, SerialPortRouter.this.port.getOutgoingPackets());
                    } else if (event instanceof SentecLineParser.Sample) {
                        SerialPortRouter.this.dispatcher.handleSentec(event, SerialPortRouter.this.port.getOutgoingPackets());
                    } else if (event instanceof FrameParser2.Co2Packet) {
                        SerialPortRouter.this.dispatcher.handleRespSense(event, SerialPortRouter.this.port.getOutgoingPackets());
                    } else if (event instanceof ResMedAltMessages.ResMedAltValues) {
                        SerialPortRouter.this.dispatcher.handleResMedCpapV2(event, SerialPortRouter.this.port.getOutgoingPackets());
                    } else if (event instanceof ResMedMessages.ResMedValues) {
                        SerialPortRouter.this.dispatcher.handleResMedCpap(event, SerialPortRouter.this.port.getOutgoingPackets());
                    }
                } catch (InterruptedException e) {
                    // After an interrupt the loop re-checks running, so an interrupt without
                    // shutdown only moves on to the next take().
                    e.printStackTrace();
                }
            }
        }
    }
}
