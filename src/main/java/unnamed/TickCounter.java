package unnamed;

// A monotonic counter advanced by a fixed step
public class TickCounter {
    public final long step;
    public final ChannelInfo channelInfo;
    public final DevicePacketChannelInfo deviceChannelInfo;
    public final int channelId;

    public long ticks = 0;

    /**
     * Creates a TickCounter that starts at 0 and can be advanced with advance()
     * @param channelInfo the channel info
     * @param pktChannelInfo the device packet channel info
     * @param tickStep the amount added on each advance
     */
    public TickCounter(ChannelInfo channelInfo, DevicePacketChannelInfo pktChannelInfo, long tickStep) {
        this.channelInfo = channelInfo;
        // channelId is copied once here, so later changes to channelInfo do not reach it.
        channelId = channelInfo.channelId;
        deviceChannelInfo = pktChannelInfo;
        step = tickStep;
    }

    public long getTicks() {
        return ticks;
    }

    /**
     * ticks wraps on long overflow; a zero step leaves it unchanged.
     */
    public void advance() {
        ticks += step;
    }
}
