/*
 * Declares the read, seek and metadata operations of a multichannel sample source and leaves all
 * behavior to implementations. ReadResult pairs an int index with a long timestamp.
 * InvalidDataPolicy is the argument readSamples takes to choose between its two named ways of
 * treating invalid data.
 */
package unnamed;

public interface SampleReader {

    boolean isFinished();

    long getSampleCount();

    long getDuration();

    int getIndexAt(long pos);

    double[] readSamples(int channelIndex, int sampleCount, InvalidDataPolicy policy);

    void readInto(double []to);

    long getSampleOffset(int index);

    int findIndex(long index);

    int getPosition();

    void seekTo(long pos);

    void setOffset(int value);

    int getFrameSize();

    boolean hasMore();

    double getCurrentSample();

    int getChannelCount();

    void close();

    double getMaxValue();


    final class ReadResult {
        public final int index;
        public final long timestamp;
        public ReadResult(int index, long timestamp) {
            this.index = index;
            this.timestamp = timestamp;
        }
    }

    /**
     * Defines how to handle invalid data when collecting samples.
     */
    public enum InvalidDataPolicy {
        ZeroFillInvalidData,
        ExtendLastSampleIntoInvalidData
    }
}
