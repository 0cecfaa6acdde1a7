/*
 * Presents a signal measured against a reference signal as one Sensor. Most metadata comes from
 * the main signal. Type, label, count and channel code combine both signals, and sample statistics
 * are computed over the ReferentialSignalList pair built at construction. Creating sessions and
 * setting precision are refused with RuntimeExceptions.
 */
package unnamed;

public class ReferentialSignal implements Sensor {
    public final Sensor signal;
    public final Sensor reference;
    public final ReferentialSignalList pair;
    public final String label;

    public ReferentialSignal(Sensor signal, Sensor reference) {
        this(signal, reference, (String)null);
    }

    public ReferentialSignal(Sensor signal, Sensor reference, String label) {
        this.label = label;
        // These checks only log through Logger.error, and construction goes on even when the
        // subtypes, names or getMin values disagree.
        if(signal.getRange().getSubType() == null || reference.getRange().getSubType() == null) {
            Logger.error("Neither signal subtype nor reference subtype can be null");
        }

        if(!signal.getName().equals(reference.getName())) {
            Logger.error("Signal and reference need same units");
        }

        if(signal.getMin() != reference.getMin()) {
            double signalRate = signal.getMin();
            double referenceRate = reference.getMin();
            Logger.error("Main signal and reference shold have the same sampling rate (signal: %f, ref: %f)", signalRate, referenceRate);
        }

        this.signal = signal;
        this.reference = reference;
        // The pair is built once and returned by getScale, which integrate and average work on.
        this.pair = new ReferentialSignalList(signal, reference);
    }

    @Override
    public SignalType getRange() {
        // The type keeps the signal's main type and subtype and adds the reference subtype as its
        // third part.
        return new SignalType(this.signal.getRange().getMainType(), this.signal.getRange().getSubType(), this.reference.getRange().getSubType());
    }

    @Override
    public long getStartTime() {
        return this.signal.getStartTime();
    }

    @Override
    public long getEndTime() {
        return this.signal.getEndTime();
    }

    @Override
    public int getIndex() {
        return this.signal.getIndex();
    }

    @Override
    public int getCount() {
        // Combines both counts into one number, e.g. counts 3 and 7 give 300 + 100000 + 7 =
        // 100307.
        return this.signal.getCount() * 100 + 100000 + this.reference.getCount();
    }

    @Override
    public String getLabel() {
        // Without an explicit label, subtypes "A" and "B" give "A-B".
        return this.label == null ? String.format("%s-%s", this.signal.getRange().getSubType(), this.reference.getRange().getSubType()) : this.label;
    }

    @Override
    public double getMin() {
        return this.signal.getMin();
    }

    @Override
    public double getMax() {
        return this.signal.getMax() - this.reference.getMean();
    }

    @Override
    public double getMean() {
        return this.signal.getMean() - this.reference.getMax();
    }

    @Override
    public Sensor.Polarity getPolarity() {
        return this.signal.getPolarity();
    }

    @Override
    public double integrate(long startTime, long endTime) {
        // integrate and average both call computeSampleExtreme on the pair; they differ only in
        // the final flag, false here and true in average.
        return SignalImpl.computeSampleExtreme(this.getScale(), startTime, endTime, false);
    }

    @Override
    public double average(long startTime, long endTime) {
        return SignalImpl.computeSampleExtreme(this.getScale(), startTime, endTime, true);
    }

    @Override
    public SampleReader getChannel() {
        throw new RuntimeException("Sessions cannot be created for referential signals");
    }

    @Override
    public ItemList getScale() {
        return this.pair;
    }

    @Override
    public void setPrecision(int preci) {
        throw new RuntimeException("Should not set quality for referential signals");
    }

    @Override
    public boolean isEnabled() {
        return this.signal.isEnabled() && this.reference.isEnabled();
    }

    @Override
    public String getName() {
        return this.signal.getName();
    }

    @Override
    public String getChannelCode() {
        // Channel codes "X" and "Y" give "X.Y".
        return String.format("%s.%s", this.signal.getChannelCode(), this.reference.getChannelCode());
    }
}
