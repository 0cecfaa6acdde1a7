package unnamed;

/**
 * Numerator (p) and denominator (q) polynomial coefficients of an IIR filter, in powers of z^-1.
 */
public class Coefficients {
    public final double[] p;
    public final double[] q;

    public Coefficients(double[] p, double[] q) {
        this.p = p;
        this.q = q;
    }
}
