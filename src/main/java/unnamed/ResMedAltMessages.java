package unnamed;

import java.util.concurrent.BlockingQueue;

/**
 * Parses the text stream of the ResMed serial adapter (CPAP): lines of "flow,leak,pressure,snore"
 * (flow and leak in l/s, mask pressure in cmH2O, snore index), otherwise as ResMedMessages.
 */
public class ResMedAltMessages extends ResMedMessages {
    public ResMedAltMessages(BlockingQueue<ChannelEvent> outQueue, int channelId) {
        super(outQueue, channelId, 4);
    }

    @Override
    public ChannelEvent createMessage(long time, double[] values) {
        return new ResMedAltValues(time, channelId, values[0], values[1], values[2], values[3]);
    }

    public static class ResMedAltValues extends TimedEntry {
        public final double respFlow;
        public final double leak;
        public final double maskPressure;
        public final double snore;

        public ResMedAltValues(long timestamp, int channelId, double respFlow, double leak, double maskPressure, double snore) {
            super(timestamp, channelId);
            this.respFlow = respFlow;
            this.leak = leak;
            this.maskPressure = maskPressure;
            this.snore = snore;
        }
    }
}
