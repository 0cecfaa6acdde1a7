/*
 * Contract for one sensor channel: its naming and scale, value bounds, polarity, recorded time
 * span, and summary statistics over a time window.
 */
package unnamed;

public interface Sensor {
    enum Polarity {
        Bipolar,
        Unipolar,
        Undefined
    }

    SampleReader getChannel();

    String getName();

    String getLabel();
    String getChannelCode();
    ItemList getScale();

    Polarity getPolarity();
    SignalType getRange();

    double getMin();
    double getMax();

    /**
     * average and integrate both take a start and end time in the same units as getStartTime and
     * getEndTime.
     */
    double average(long startTime, long endTime);

    double integrate(long startTime, long endTime);

    int getIndex();

    void setPrecision(int precision);

    double getMean();

    int getCount();

    long getStartTime();
    long getEndTime();

    boolean isEnabled();
}
