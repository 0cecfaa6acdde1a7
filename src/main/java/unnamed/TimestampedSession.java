/*
 * Collects one recording's samples in a chunked buffer, along with (sample index, time) pairs, and
 * derives a time base from those pairs. readInto appends samples under the write lock. seekTo
 * records the last sample index together with a time in microseconds, and re-estimates
 * frequencyScale at most once per 30 seconds of recorded time. The time methods extrapolate from
 * the first pair at a rate of nominalRate times frequencyScale. close sets locked, after which
 * readInto and seekTo throw.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TimestampedSession implements SampleReader{

    public final ChunkedDoubleBuffer buffer = new ChunkedDoubleBuffer();

    // Once locked, no more samples or timestamps can be added
    public boolean locked = false;

    public final double nominalRate;
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Synchronized list of (index, time) pairs, appended only by seekTo.
     */
    public final List<ReadResult> timestamps;
    /**
     * Ratio of measured to nominal rate; it stays 1 until an adjustment finds two usable pairs.
     */
    public double frequencyScale = 1;
    public long lastAdjustTime = 0;

    // 30 seconds, in microseconds.
    private static final long ADJUST_INTERVAL = 30 * (long)1e6;

    public TimestampedSession(double nominalRate) {
        this.nominalRate = nominalRate;
        timestamps = Collections.synchronizedList(new ArrayList<ReadResult>());
    }

    /**
     * Time of sample index 0 in microseconds, extrapolated back from the first pair. Example: a
     * first pair with index 200 at 5,000,000 and a rate of 100 gives 5,000,000 - 2,000,000 =
     * 3,000,000.
     */
    @Override
    public long getSampleCount() {
        if(!hasTimestamps())
            return 0;
        double f = getCurrentSample();
        ReadResult a = timestamps.get(0);
        long t0 = a.timestamp - (long)(a.index * 1e6 / f);
        return t0;
    }

    @Override
    public long getDuration() {
        if(!hasTimestamps())
            return 0;
        double f = getCurrentSample();
        // The start time plus getPosition() samples at the current rate, minus one microsecond.
        long ts = getSampleCount()  + (long)((getPosition()*1e6)/f)-1;
        return ts;
    }

    @Override
    public boolean isFinished() {
        if(!hasTimestamps())
            return false;
        return (getPosition() > 0);
    }

    @Override
    public long getSampleOffset(int idx) {
        if(!hasTimestamps())
            return 0;
        // Example at rate 100: idx 50 adds 500,000 microseconds to the start time.
        long offset = (long)(idx * 1e6 / getCurrentSample());
        return getSampleCount() + offset;
    }

    @Override
    public int findIndex(long rtcTime) {
        if(!hasTimestamps())
            return 0;
        // Inverse of getSampleOffset, truncated toward zero, so times before the start give
        // indices of 0 or below.
        int index = (int)(((rtcTime - getSampleCount()) * getCurrentSample())/ 1e6);
        return index;
    }

    @Override
    public void setOffset(int absIdx) {
        lock.writeLock().lock();
        try {
            buffer.purgeBefore(absIdx);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void seekTo(long rtcTime) {
        if(locked)
            throw new RuntimeException("This session is locked and thus no timestamps can be added to it");
        // getTimestampCountLocked returns the buffered sample count, so the pair stores the index
        // of the last appended sample, or -1 when the buffer is empty.
        int position = getTimestampCountLocked() - 1;
        timestamps.add(new ReadResult(position, rtcTime));
        // lastAdjustTime starts at 0, so the first adjustment happens once rtcTime exceeds
        // 30,000,000. Later adjustments need more than 30 s past the previous one.
        if(rtcTime > (lastAdjustTime + ADJUST_INTERVAL)) {
            frequencyScale = computeFrequencyScale();
            lastAdjustTime = rtcTime;
        }
    }

    @Override
    public boolean hasMore() {
        return locked;
    }

    @Override
    public void close() {
        locked = true;
    }

    @Override
    public int getChannelCount() {
        return timestamps.size();
    }

    @Override
    public int getIndexAt(long timestamp) {
        // Returns 1 after the end time, -1 before the start time, and 0 within the range, both
        // bounds inclusive.
        if(timestamp > getDuration()) {
            return 1;
        }
        if(timestamp < getSampleCount()) {
            return -1;
        }
        return 0;
    }

    @Override
    public void readInto(double[] data) {
        if(locked)
            throw new RuntimeException("This session is locked and thus no more data can be added to it");
        lock.writeLock().lock();
        try {
            buffer.append(data);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public double getCurrentSample() {
        return frequencyScale * nominalRate;
    }

    @Override
    public int getPosition() {
        if(!hasTimestamps())
            return 0;
        return getTimestampCountLocked();
    }

    @Override
    public double[] readSamples(int idx, int length, InvalidDataPolicy invalidDataPolicy) {
        if(length < 0)
            throw new RuntimeException("length cannot be <0");
        lock.readLock().lock();
        try {
            double[] result = new double[length];

            int beforeSamples = 0;
            // Only these two policies pad; for any other policy, reading starts at idx itself.
            switch( invalidDataPolicy ) {
                case ZeroFillInvalidData:
                case ExtendLastSampleIntoInvalidData:
                    // Padding first covers negative indices, then indices below the buffer's first
                    // kept sample. Example: idx -3, length 10 and start position 5 give three
                    // zeros plus five more for indices 0 to 4, so beforeSamples is 8 and reading
                    // starts at 5.
                    for(int i = idx; i < 0 && beforeSamples < length; i++, beforeSamples++) {
                        result[beforeSamples] = 0;
                    }
                    int firstValidIdx = buffer.getStartPosition();
                    for(int i = idx + beforeSamples; i < firstValidIdx && beforeSamples < length; i++, beforeSamples++) {
                        result[beforeSamples] = 0;
                    }
                    break;
            }

            int start = Math.min(idx + beforeSamples, buffer.getLength());
            int readSamples;
            // Several readers can hold the read lock together, so this monitor keeps one reader's
            // setPosition and readSamples from interleaving with another's.
            synchronized (buffer) {
                buffer.setPosition(start);
                try {
                    readSamples = buffer.readSamples(result, beforeSamples, length - beforeSamples);
                } catch (IOException e) {
                    // A read error counts as zero samples read, leaving the rest to the residual
                    // fill below.
                    e.printStackTrace();
                    readSamples = 0;
                }
            }

            int remainingResidual = length - (beforeSamples + readSamples);

            double lastValidValue;
            switch( invalidDataPolicy ) {
                case ZeroFillInvalidData:
                    for(int i = 0; i < remainingResidual; i++) {
                        result[beforeSamples + readSamples + i] = 0.0d;
                    }
                    break;
                // The tail repeats the last filled element, which may be a padded zero, or 0 when
                // nothing precedes it.
                case ExtendLastSampleIntoInvalidData:
                    if(length > 0) {
                        lastValidValue = 0.0d;
                        if (beforeSamples + readSamples > 0)
                            lastValidValue = result[Math.max(beforeSamples + readSamples - 1, 0)];
                        for (int i = 0; i < remainingResidual; i++) {
                            result[beforeSamples + readSamples + i] = lastValidValue;
                        }
                    }
                    break;
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public double getMaxValue() {
        return frequencyScale;
    }

    @Override
    public int getFrameSize() {
        lock.readLock().lock();
        try {
            return buffer.getStartPosition();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the buffered sample count under the read lock; seekTo and getPosition both rely on
     * it.
     */
    public int getTimestampCountLocked() {
        lock.readLock().lock();
        try {
            return buffer.getLength();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Calculates the frequency scale for the session. This will not alter the state of the recording,
     * the result is simply returned.
     *
     * If there are nominalRate sample points over the course of 1 second the scale would be 1.0d.
     * If there are nominalRate * 2 sample points over the course of one second, the scale would be 2d.
     * A value of 0.5 means there are 0.5 * nominalRate samples over the course of one second.
     *
     * The rate is measured between the middle timestamp (the first one when there are only two)
     * and the last timestamp.
     *
     * @return the frequency scale
     */
    public final double computeFrequencyScale() {
        ReadResult[] timestamps = copyTimestamps();
        // With no pairs or a single pair there is no rate to measure, so the scale stays 1.
        if(timestamps.length <= 1)
            return 1;

        // Example with five pairs: startOffset is 2. If pair 2 is index 1000 at 10,000,000 and
        // pair 4 is index 4000 at 40,000,000, the rate is 3000 / 30 = 100 per second, which gives
        // a scale of 1.0 for nominalRate 100.
        int startOffset = timestamps.length == 2 ? 0 : timestamps.length / 2;
        ReadResult start = this.timestamps.get(startOffset);
        ReadResult stop = this.timestamps.get(timestamps.length - 1);

        int totalSamples = stop.index - start.index;
        // No samples between the two pairs leaves the scale at 1.
        if(totalSamples == 0)
            return 1;

        double duration = (stop.timestamp - start.timestamp) / (double)1e6;

        double actualRate = totalSamples / duration;
        return actualRate / nominalRate;
    }

    public ReadResult[] copyTimestamps() {
        return timestamps.toArray(new ReadResult[0]);
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "startTime: %d, stopTime: %d, samples: %d, freq: %.2f, actualSamples: %d",
                getSampleCount(), getDuration(), getPosition(), getCurrentSample(), getTimestampCountLocked()
        );
    }

    public boolean hasTimestamps() {
        return timestamps.size() > 0;
    }
}
