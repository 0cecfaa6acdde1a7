package unnamed;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;

/**
 * Parses the text stream of the ResMed S10 (AirSense) serial adapter: one reading per line, 25
 * lines a second, with comma-separated decimal values "flow,leak,pressure" (flow and leak in L/min,
 * mask pressure in cmH2O). Lines that do not hold that many numbers are counted and skipped.
 */
public class ResMedMessages implements DataSink {
    public final BlockingQueue<ChannelEvent> outQueue;
    public final int channelId;
    public final int valueCount;
    public final StringBuilder lineBuffer = new StringBuilder();
    public long timestamp = -1;
    public int errorCount = 0;

    public ResMedMessages(BlockingQueue<ChannelEvent> outQueue, int channelId) {
        this(outQueue, channelId, 3);
    }

    public ResMedMessages(BlockingQueue<ChannelEvent> outQueue, int channelId, int valueCount) {
        this.outQueue = outQueue;
        this.channelId = channelId;
        this.valueCount = valueCount;
        Objects.requireNonNull(outQueue, "outQueue should never be null");
    }

    /**
     * Input may break lines anywhere; the unfinished rest is kept for the next call.
     */
    @Override
    public void write(byte[] data, int offset, int length) {
        lineBuffer.append(new String(data, offset, length, Charsets.Text));
        int lineEnd;
        while ((lineEnd = lineBuffer.indexOf("\n")) > -1) {
            String line = lineBuffer.substring(0, lineEnd).trim();
            lineBuffer.delete(0, lineEnd + 1);
            if (line.isEmpty()) {
                continue;
            }
            double[] values = parseValues(line, valueCount);
            if (values == null) {
                errorCount++;
                Logger.warn("Invalid ResMed line: %s", line);
                continue;
            }
            try {
                outQueue.put(createMessage(timestamp, values));
            } catch (InterruptedException e) {
                Logger.warn("interrupted");
                lineBuffer.insert(0, line + "\n");
                Thread.currentThread().interrupt();
                return;
            }
            // The timestamp applies to the next reading only.
            timestamp = -1;
        }
    }

    @Override
    public void onTimestamp(long time) {
        timestamp = time;
    }

    public ChannelEvent createMessage(long time, double[] values) {
        return new ResMedValues(time, channelId, values[0], values[1], values[2]);
    }

    /**
     * Returns null unless the line holds exactly count comma-separated numbers.
     */
    public static double[] parseValues(String line, int count) {
        String[] parts = line.split(",");
        if (parts.length != count) {
            return null;
        }
        double[] values = new double[count];
        try {
            for (int i = 0; i < count; i++) {
                values[i] = Double.parseDouble(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }

    /**
     * One reading; the sequence is the channel id of the serial port it came from.
     */
    public static class ResMedValues extends TimedEntry {
        public final double respFlow;
        public final double leak;
        public final double maskPressure;

        public ResMedValues(long timestamp, int channelId, double respFlow, double leak, double maskPressure) {
            super(timestamp, channelId);
            this.respFlow = respFlow;
            this.leak = leak;
            this.maskPressure = maskPressure;
        }
    }
}
