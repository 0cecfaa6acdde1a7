package unnamed;

/**
 * Second-order notch at f0 with quality factor Q (bandwidth f0/Q) for a signal sampled at fs.
 */
public class NotchFilter extends Filter {
    public NotchFilter(double fs, double f0, double quality) {
        super();
        double w0 = 2 * Math.PI * f0 / fs;
        double alpha = Math.sin(w0) / (2 * quality);
        double a0 = 1 + alpha;
        double[] p = {1 / a0, -2 * Math.cos(w0) / a0, 1 / a0};
        double[] q = {1, -2 * Math.cos(w0) / a0, (1 - alpha) / a0};
        setCoefficients(new Coefficients(p, q));
    }
}
