package unnamed;

/**
 * Demo sample tables (100 samples per second, looped by the demo device) for the EEG, EOG, chin
 * EMG and ECG channels.
 */
public class SignalSamples {
    public static final int[] C3 = waves(200, 10.0, 400, 4.0, 150);
    public static final int[] C4 = waves(200, 10.0, 350, 5.0, 180);
    public static final int[] E1 = waves(400, 0.5, 800, 3.0, 60);
    public static final int[] E2 = negate(E1);
    public static final int[] SUBMENTAL = waves(100, 31.0, 120, 17.0, 90);
    public static final int[] ECG = heartbeat(100, 1500);

    /**
     * Sum of two sine waves (frequencies in Hz at 100 samples per second) over n samples.
     */
    static int[] waves(int n, double f1, int a1, double f2, int a2) {
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            double t = i / 100.0;
            out[i] = (int) Math.round(a1 * Math.sin(2 * Math.PI * f1 * t) + a2 * Math.sin(2 * Math.PI * f2 * t));
        }
        return out;
    }

    static int[] negate(int[] in) {
        int[] out = new int[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = -in[i];
        }
        return out;
    }

    /**
     * One beat every n samples: a sharp peak of the given height with a small T wave after it.
     */
    static int[] heartbeat(int n, int peak) {
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            double r = (i - 20) / 1.5;
            double tw = (i - 45) / 6.0;
            out[i] = (int) Math.round(peak * Math.exp(-r * r) + peak * 0.2 * Math.exp(-tw * tw));
        }
        return out;
    }
}
