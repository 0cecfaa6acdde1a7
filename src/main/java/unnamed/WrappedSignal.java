package unnamed;

/**
 * One session of a referential signal: the primary session's samples minus the reference signal's
 * samples at the same times. Timing comes from the primary session; it cannot be written to.
 */
public class WrappedSignal implements SampleReader {
    public final SampleReader primary;
    public final Sensor reference;

    public WrappedSignal(SampleReader primary, Sensor reference) {
        this.primary = primary;
        this.reference = reference;
    }

    @Override
    public double[] readSamples(int index, int count, InvalidDataPolicy policy) {
        double[] values = primary.readSamples(index, count, policy);
        int i = 0;
        while (i < count) {
            long t = primary.getSampleOffset(index + i);
            SampleReader[] sessions = reference.getScale().getRange(t, t);
            if (sessions.length == 0) {
                // No reference data: the primary value is kept.
                i++;
                continue;
            }
            SampleReader ref = sessions[sessions.length - 1];
            for (SampleReader s : sessions) {
                if (s.getIndexAt(t) == 0) {
                    ref = s;
                }
            }
            // The run of primary samples this reference session covers; at least sample i.
            int end = i + 1;
            while (end < count && primary.getSampleOffset(index + end) <= ref.getDuration()) {
                end++;
            }
            int first = ref.findIndex(t);
            int last = ref.findIndex(primary.getSampleOffset(index + end - 1));
            double[] refValues = ref.readSamples(first, last - first + 1, InvalidDataPolicy.ExtendLastSampleIntoInvalidData);
            for (int k = i; k < end; k++) {
                values[k] -= refValues[ref.findIndex(primary.getSampleOffset(index + k)) - first];
            }
            i = end;
        }
        return values;
    }

    @Override
    public boolean isFinished() {
        return primary.isFinished();
    }

    @Override
    public long getSampleCount() {
        return primary.getSampleCount();
    }

    @Override
    public long getDuration() {
        return primary.getDuration();
    }

    @Override
    public int getIndexAt(long pos) {
        return primary.getIndexAt(pos);
    }

    @Override
    public void readInto(double[] to) {
        throw new RuntimeException("Referential sessions cannot be written to");
    }

    @Override
    public long getSampleOffset(int index) {
        return primary.getSampleOffset(index);
    }

    @Override
    public int findIndex(long index) {
        return primary.findIndex(index);
    }

    @Override
    public int getPosition() {
        return primary.getPosition();
    }

    @Override
    public void seekTo(long pos) {
        throw new RuntimeException("Referential sessions cannot be written to");
    }

    @Override
    public void setOffset(int value) {
        throw new RuntimeException("Referential sessions cannot be written to");
    }

    @Override
    public int getFrameSize() {
        return primary.getFrameSize();
    }

    @Override
    public boolean hasMore() {
        return primary.hasMore();
    }

    @Override
    public double getCurrentSample() {
        return primary.getCurrentSample();
    }

    @Override
    public int getChannelCount() {
        return primary.getChannelCount();
    }

    @Override
    public void close() {
        throw new RuntimeException("Referential sessions cannot be written to");
    }

    @Override
    public double getMaxValue() {
        return primary.getMaxValue();
    }
}
