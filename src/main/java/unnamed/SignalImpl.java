/*
 * Presents one channel as a Sensor. The descriptive getters forward fields of the ChannelInfo
 * given at construction, while sample data lives in a lazily created list of readers. getChannel
 * appends a new timed buffer to that list, and average and integrate scan the list's finished
 * readers for an extreme value over a time window. The time getters and isEnabled all go through
 * getScale, so the list is created on first use and is never returned as null.
 */
package unnamed;

import java.util.Locale;

public class SignalImpl implements Sensor {
    public ItemList source = null;
    public final ChannelInfo info;
    /**
     * Stays -1 until setPrecision stores a value; getIndex returns it.
     */
    public int channel = -1;

    public SignalImpl(ChannelInfo info) {
        this.info = info;
    }

    // Scans every finished reader overlapping (min, max); yields the largest sample when the flag is set,
    // otherwise the smallest, and 0 when no sample was seen.
    public static double computeSampleExtreme(ItemList items, long min, long max, boolean computeAverage) {
        int count = items.getCount();
        // Starts at the lowest finite double when looking for the largest sample and at
        // Double.MAX_VALUE when looking for the smallest, so the first sample read replaces it.
        double result = computeAverage ? -1.7976931348623157E308d : Double.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            SampleReader session = items.get(i);
            // Readers that are not finished are skipped.
            if (session.isFinished()) {
                long start = session.getSampleCount();
                long end = session.getDuration();
                // A reader counts when its start lies strictly inside the window, its end lies
                // strictly inside, or it spans the whole window; for example start 5 and end 20
                // with window (8, 12) match by the third test.
                if ((start > min && start < max) || ((end > min && end < max) || (start <= min && end >= max))) {
                    // Reading begins at the later of the reader's frame size and the index for
                    // min, and stops at the earlier of the indexes for the reader's end and for
                    // max; an empty or negative span is skipped.
                    int first = Math.max(session.getFrameSize(), session.findIndex(min));
                    int count2 = Math.min(session.findIndex(session.getDuration()), session.findIndex(max)) - first;
                    if (count2 > 0) {
                        double[] samples = session.readSamples(first, count2, SampleReader.InvalidDataPolicy.ExtendLastSampleIntoInvalidData);
                        for (double d : samples) {
                            if (computeAverage) {
                                if (result < d) {
                                    result = d;
                                }
                            } else if (result > d) {
                                result = d;
                            }
                        }
                    }
                }
            }
        }
        double d2 = result;
        if (computeAverage) {
            // If the sentinel is still in place, no sample was read and 0 is returned.
            return result == -1.7976931348623157E308d ? 0.0d : d2;
        }
        return result == Double.MAX_VALUE ? 0.0d : d2;
    }

    @Override // unnamed.Sensor
    public long getStartTime() {
        if (!isEnabled()) {
            // Both time getters throw when the list reports no data, so callers must check
            // isEnabled first.
            throw new RuntimeException("startTime cannot be called when there is no data available.");
        }
        ItemList source = getScale();
        return source.getMinimum();
    }

    @Override // unnamed.Sensor
    public long getEndTime() {
        if (!isEnabled()) {
            throw new RuntimeException("startTime cannot be called when there is no data available.");
        }
        ItemList source = getScale();
        return source.getMaximum();
    }

    @Override // unnamed.Sensor
    public boolean isEnabled() {
        return getScale().hasData();
    }

    @Override // unnamed.Sensor
    public String getName() {
        return this.info.unit;
    }

    @Override // unnamed.Sensor
    public double getMin() {
        return this.info.samplingRate;
    }

    @Override // unnamed.Sensor
    public Sensor.Polarity getPolarity() {
        return this.info.polarity;
    }

    @Override // unnamed.Sensor
    public double integrate(long min, long max) {
        return computeSampleExtreme(getScale(), min, max, false);
    }

    @Override // unnamed.Sensor
    public String getChannelCode() {
        return this.info.channelCode;
    }

    @Override // unnamed.Sensor
    public SignalType getRange() {
        return this.info.signalType;
    }

    @Override // unnamed.Sensor
    public ItemList getScale() {
        // The list is created on the first call and reused afterwards, so every caller shares one
        // list.
        if (this.source == null) {
            this.source = new SampleList();
        }
        return this.source;
    }

    @Override // unnamed.Sensor
    public double getMean() {
        return this.info.physicalMaximum;
    }

    @Override // unnamed.Sensor
    public void setPrecision(int value) {
        this.channel = value;
    }

    @Override // unnamed.Sensor
    public double getMax() {
        return this.info.physicalMinimum;
    }

    @Override // unnamed.Sensor
    public String getLabel() {
        return this.info.label;
    }

    @Override // unnamed.Sensor
    public int getCount() {
        return this.info.channelId;
    }

    @Override // unnamed.Sensor
    public int getIndex() {
        return this.channel;
    }

    @Override // unnamed.Sensor
    public double average(long min, long max) {
        return computeSampleExtreme(getScale(), min, max, true);
    }

    @Override // unnamed.Sensor
    public SampleReader getChannel() {
        // Builds a fresh buffer at the getMin() rate, adds it to the list, then
        // returns that same buffer.
        TimestampedSession slice = new TimestampedSession(getMin());
        ItemList source = getScale();
        source.add(slice);
        return slice;
    }

    public String toString() {
        // Locale.US keeps the dot as decimal separator; for example channelId 3 at rate 256 prints
        // "Signal 3, rate: 256.00Hz type: " followed by the signal type.
        return String.format(Locale.US, "Signal %d, rate: %.2fHz type: %s", Integer.valueOf(getCount()), Double.valueOf(getMin()), getRange().toString());
    }
}
