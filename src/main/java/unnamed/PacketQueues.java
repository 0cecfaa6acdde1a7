/*
 * Holds the unbounded LinkedBlockingQueues that carry raw byte arrays, parsed packets, serial
 * events and channel events between producers and consumers.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PacketQueues {
    /**
     * The byte-array queues and events are non-final and can be replaced; the packet and message
     * queues are final.
     */
    public BlockingQueue<byte[]> inboundBytes = new LinkedBlockingQueue();
    public BlockingQueue<byte[]> outboundBytes = new LinkedBlockingQueue();
    public BlockingQueue<byte[]> replyBytes = new LinkedBlockingQueue();
    public final BlockingQueue<Packet> outgoingPackets = new LinkedBlockingQueue();
    public final BlockingQueue<Packet> incomingPackets = new LinkedBlockingQueue();
    public BlockingQueue<SerialPacket> events = new LinkedBlockingQueue();
    public final BlockingQueue<ChannelEvent> messages = new LinkedBlockingQueue();

    /**
     * Clears five of the seven queues; replyBytes and events keep their contents.
     */
    public void clearAll() {
        this.inboundBytes.clear();
        this.outboundBytes.clear();
        this.incomingPackets.clear();
        this.outgoingPackets.clear();
        this.messages.clear();
    }

    public BlockingQueue<Packet> getIncomingPackets() {
        return this.incomingPackets;
    }

    public BlockingQueue<Packet> getOutgoingPackets() {
        return this.outgoingPackets;
    }

    public BlockingQueue<ChannelEvent> getMessages() {
        return this.messages;
    }

    public BlockingQueue<byte[]> getOutboundBytes() {
        return this.outboundBytes;
    }

    public BlockingQueue<byte[]> getInboundBytes() {
        return this.inboundBytes;
    }
}
