package unnamed;

/**
 * Demo sample tables (100 samples per second) for the respiratory effort belts: one breath every
 * four seconds.
 */
public class BreathingSamples {
    public static final int[] ABDOMEN = SignalSamples.waves(400, 0.25, 4000, 0.5, 300);
    public static final int[] THORAX = SignalSamples.waves(400, 0.25, 3500, 0.75, 250);
}
