package unnamed;

/**
 * Demo session that produces samples as time passes: a table of values repeated from the start
 * time at the given rate, up to now. Times are in microseconds.
 */
public class SampleClock implements SampleReader {
    public static int[] silence = {0};

    public final int[] samples;
    public final long startTime;
    public final double rate;

    /**
     * A silent clock starting now.
     */
    public SampleClock(double rate) {
        this(silence, System.currentTimeMillis() * 1000L, rate);
    }

    public SampleClock(int[] samples, long startTime, double rate) {
        this.samples = samples;
        this.startTime = startTime;
        this.rate = rate;
    }

    @Override
    public boolean isFinished() {
        return getPosition() > 0;
    }

    @Override
    public long getSampleCount() {
        return startTime;
    }

    @Override
    public long getDuration() {
        return System.currentTimeMillis() * 1000L;
    }

    @Override
    public int getIndexAt(long pos) {
        if (pos > getDuration()) {
            return 1;
        }
        if (pos < startTime) {
            return -1;
        }
        return 0;
    }

    /**
     * Positions before the start read as 0.
     */
    @Override
    public double[] readSamples(int channelIndex, int sampleCount, InvalidDataPolicy policy) {
        double[] result = new double[Math.max(sampleCount, 0)];
        for (int i = 0; i < result.length; i++) {
            int idx = channelIndex + i;
            result[i] = idx < 0 ? 0 : samples[idx % samples.length];
        }
        return result;
    }

    @Override
    public void readInto(double[] to) {
        throw new RuntimeException("A sample clock makes its own samples");
    }

    @Override
    public long getSampleOffset(int index) {
        return startTime + (long) (index * 1e6 / rate);
    }

    @Override
    public int findIndex(long time) {
        return (int) ((time - startTime) * rate / 1e6);
    }

    @Override
    public int getPosition() {
        return Math.max(findIndex(getDuration()), 0);
    }

    @Override
    public void seekTo(long pos) {
        throw new RuntimeException("A sample clock makes its own timestamps");
    }

    @Override
    public void setOffset(int value) {
    }

    @Override
    public int getFrameSize() {
        return 0;
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    @Override
    public double getCurrentSample() {
        return rate;
    }

    @Override
    public int getChannelCount() {
        return 1;
    }

    @Override
    public void close() {
    }

    @Override
    public double getMaxValue() {
        return 1;
    }
}
