package unnamed;

/**
 * Demo sample tables (100 samples per second) for the frontal and occipital EEG and the leg EMG
 * channels.
 */
public class MoreSignalSamples {
    public static final int[] F3 = SignalSamples.waves(200, 9.0, 300, 2.0, 200);
    public static final int[] F4 = SignalSamples.waves(200, 9.5, 280, 2.5, 220);
    public static final int[] O1 = SignalSamples.waves(200, 11.0, 450, 6.0, 100);
    public static final int[] O2 = SignalSamples.waves(200, 10.5, 430, 6.5, 110);
    public static final int[] LEG_LEFT = SignalSamples.waves(100, 23.0, 150, 41.0, 70);
    public static final int[] LEG_RIGHT = SignalSamples.waves(100, 27.0, 140, 37.0, 80);
}
