/*
 * Adapts a ChannelInfo to the Sensor interface. It is backed by a SampleList that starts with one
 * SampleClock built from the config's sampling rate and any given samples. The time bounds come
 * from the list, while the config supplies label, unit, polarity, code and signal type. average
 * and integrate scan the first reader's samples, and each getChannel call appends another reader.
 */
package unnamed;

/**
 * Several getters return config fields under other names: getCount gives channelId, getMin gives
 * samplingRate, getName gives unit, getChannelCode gives channelCode.
 */
public class DataSourceAdapter implements Sensor {
    public final ChannelInfo config;
    /**
     * -1 until setPrecision stores an index.
     */
    public int selectedIndex;
    public final ItemList series;

    public DataSourceAdapter(ChannelInfo config) {
        this(config, null, System.currentTimeMillis());
    }

    @Override
    public double average(long min, long max) {
        // With no readers the result is 0.0. Otherwise every sample of the first reader, from
        // index 0 up to the index of its duration, is scanned, ignoring min and max, and the
        // largest is returned, e.g. {3, -1, 7} gives 7.
        if (this.series.getCount() == 0) {
            return 0.0;
        }
        SampleReader reader = this.series.get(0);
        int findIndex = reader.findIndex(reader.getDuration());
        // Invalid samples read as 0, so they can lift an all-negative maximum to 0.
        double[] readSamples = reader.readSamples(0, findIndex, SampleReader.InvalidDataPolicy.ZeroFillInvalidData);
        int length = readSamples.length;
        // If the reader yields no samples, this start value is returned as is.
        double result = -Double.MAX_VALUE;
        for (int i = 0; i < length; i++) {
            double value = readSamples[i];
            if (value > result) {
                result = value;
            }
        }
        return result;
    }

    @Override
    public SampleReader getChannel() {
        // Builds a reader at the configured sampling rate, hands it to series.add, and returns
        // it.
        SampleClock clock = new SampleClock(getMin());
        this.series.add(clock);
        return clock;
    }

    @Override
    public int getCount() {
        return this.config.channelId;
    }

    public ChannelInfo getConfig() {
        return this.config;
    }

    @Override
    public long getEndTime() {
        return this.series.getMaximum();
    }

    @Override
    public int getIndex() {
        return this.selectedIndex;
    }

    @Override
    public String getLabel() {
        return this.config.label;
    }

    @Override
    public double getMax() {
        // A constant -32768, the lowest signed 16-bit value; getMean returns the highest, 32767.
        return -32768.0d;
    }

    @Override
    public double getMean() {
        return 32767.0d;
    }

    @Override
    public double getMin() {
        return this.config.samplingRate;
    }

    @Override
    public String getName() {
        return this.config.unit;
    }

    @Override
    public Sensor.Polarity getPolarity() {
        return this.config.polarity;
    }

    @Override
    public ItemList getScale() {
        return this.series;
    }

    @Override
    public long getStartTime() {
        return this.series.getMinimum();
    }

    @Override
    public String getChannelCode() {
        return this.config.channelCode;
    }

    @Override
    public SignalType getRange() {
        return this.config.signalType;
    }

    @Override
    public boolean isEnabled() {
        // True when the list holds at least one reader, which every constructor adds.
        return this.series.getCount() > 0;
    }

    @Override
    public double integrate(long min, long max) {
        // Scans the same samples as average, also ignoring min and max, but returns the smallest,
        // e.g. {3, -1, 7} gives -1. If the reader yields no samples, Double.MAX_VALUE is returned.
        if (this.series.getCount() == 0) {
            return 0.0;
        }
        SampleReader reader = this.series.get(0);
        int findIndex = reader.findIndex(reader.getDuration());
        double[] readSamples = reader.readSamples(0, findIndex, SampleReader.InvalidDataPolicy.ZeroFillInvalidData);
        int length = readSamples.length;
        double result = Double.MAX_VALUE;
        for (int i = 0; i < length; i++) {
            double value = readSamples[i];
            if (value < result) {
                result = value;
            }
        }
        return result;
    }

    @Override
    public void setPrecision(int index) {
        this.selectedIndex = index;
    }

    public DataSourceAdapter(ChannelInfo config, int[] samples, long start) {
        // Passes isSilence as false, so the samples, or their absence, decide which clock is
        // built.
        this(config, samples, start, false);
    }

    public DataSourceAdapter(ChannelInfo config, int[] samples, long start, boolean isSilence) {
        this.selectedIndex = -1;
        this.config = config;
        // isSilence takes precedence over samples. Null samples give a clock built from the
        // sampling rate alone. start is in milliseconds; sessions work in microseconds.
        SampleClock clock = isSilence ? new SampleClock(SampleClock.silence, start * 1000L, config.samplingRate) : samples == null ? new SampleClock(config.samplingRate) : new SampleClock(samples, start * 1000L, config.samplingRate);
        this.series = new SampleList();
        this.series.add(clock);
    }
}
