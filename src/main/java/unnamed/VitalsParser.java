/*
 * Receives raw bytes from a channel, buffers them as text, and turns each line ending in a newline
 * into a VitalsSample that is put on a blocking output queue. onTimestamp stores a timestamp that
 * is attached only to the next parsed line and then reset to -1. A partial line stays buffered
 * until a later write completes it.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;

/** Parses lines of vital monitor data into samples */
public class VitalsParser implements DataSink {
    public final BlockingQueue<ChannelEvent> outQueue;
    /**
     * Holds decoded text that does not yet end in a newline. A complete line is removed only after
     * its sample has been queued.
     */
    public final StringBuilder buffer;
    public final int channelId;

    public long timestampUs = -1;
    public int lineCount = 0, errorCount = 0;

    public VitalsParser(BlockingQueue<ChannelEvent> outQueue, int channelId) {
        this.outQueue = outQueue;
        buffer = new StringBuilder();
        this.channelId = channelId;

        Objects.requireNonNull(outQueue, "outQueue should never be null");
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        buffer.append(new String(data, offset, length, Charsets.DEFAULT));

        int index;
        // Each pass takes the text up to and including the first newline, and put blocks while the
        // queue is full. If the thread is interrupted, the interrupt flag is restored and the line
        // stays in the buffer, so it is parsed again on the next write.
        while ((index = buffer.indexOf("\n")) > -1) {
            String line = buffer.substring(0, index + 1);
            VitalsSample sample = parseLine(line.trim());
            try {
                outQueue.put(sample);
            } catch (InterruptedException e) {
                Logger.warn("interrupted");
                Thread.currentThread().interrupt();
                return;
            }

            buffer.delete(0, index + 1);
        }
    }

    @Override
    public void onTimestamp(long timestampUs) {
        this.timestampUs = timestampUs;
    }

    /**
     * Splits the line on semicolons: field 0 is a clock time, and later fields are "Name: value
     * unit" readings. Any reading that is absent or unparsable stays -1. Example: "01:02:03;SpO2:
     * 97 %" gives clockTimeUs (3600+120+3)*1,000,000 = 3,723,000,000 and spo2 97.
     */
    public final VitalsSample parseLine(String line) {
        final String SEPARATOR = ";";
        int index = 0;
        long clockTimeUs = -1;
        double co2 = -1;
        int power = -1;
        double temp = -1;
        int spo2 = -1;
        int pulse = -1;

        for (String field : TextUtils.split(line, SEPARATOR)) {
            if (index == 0) {
                String[] timeStr = TextUtils.split(field, ":");
                if (timeStr.length == 3) {
                    try {
                        int hour = Integer.valueOf(timeStr[0]);
                        int minute = Integer.valueOf(timeStr[1]);
                        int second = Integer.valueOf(timeStr[2]);
                        clockTimeUs = ((hour * 3600) + (minute * 60) + second) * 1_000_000L;
                    } catch (NumberFormatException e) {}
                }
            } else {
                String[] parts = TextUtils.split(field, ":");
                if (parts.length == 2) {
                    String name = parts[0].trim();
                    // The value text must split on spaces into exactly two parts, a number and a
                    // unit; a reading without a unit is ignored.
                    String[] valueParts = TextUtils.split(parts[1].trim(), " ");
                    if (valueParts.length == 2) {
                        try {
                            double value = Double.valueOf(valueParts[0]);
                            if ("CO2".equals(name)) {
                                co2 = value;
                            } else if ("Power".equals(name)) {
                                // Integer readings are truncated by the cast, so 97.8 becomes 97.
                                power = (int) value;
                            } else if ("Temp".equals(name)) {
                                temp = value;
                            } else if ("SpO2".equals(name)) {
                                spo2 = (int) value;
                            } else if ("Pulse".equals(name)) {
                                pulse = (int) value;
                            }
                        } catch (NumberFormatException e) {}
                    }
                }
            }

            index++;
        }

        VitalsSample sample = new VitalsSample(timestampUs, clockTimeUs, co2, temp, power, spo2, pulse, channelId);
        // Resetting here means a timestamp is used for one sample only; later lines get -1 until
        // onTimestamp is called again.
        timestampUs = -1;
        return sample;
    }

    public static class VitalsSample implements ChannelEvent {
        public final long timestampUs, clockTimeUs;
        public final double co2, temperature;
        public final int power, spo2, pulse;
        public final int channelId;

        public VitalsSample(long timestampUs, long clockTimeUs, double co2, double temperature, int power, int spo2, int pulse, int channelId) {
            this.timestampUs = timestampUs;
            this.clockTimeUs = clockTimeUs;
            this.co2 = co2;
            this.temperature = temperature;
            this.power = power;
            this.spo2 = spo2;
            this.pulse = pulse;
            this.channelId = channelId;
        }

        @Override
        public long getTimestamp() {
            return timestampUs;
        }

        public int getChannelId() {
            return channelId;
        }
    }
}
