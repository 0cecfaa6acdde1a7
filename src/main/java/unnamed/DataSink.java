/*
 * Receives timestamps and byte ranges, each given as an array, a start offset and a count.
 */
package unnamed;

public interface DataSink {
    void onTimestamp(long time);

    void write(byte[] data, int start, int count);
}
