package unnamed;

/**
 * IIR filter in direct form: y[n] = (sum p[k] x[n-k] - sum(k >= 1) q[k] y[n-k]) / q[0]. The input
 * and output history is kept between calls, so the packets of one channel filter as one stream.
 */
public abstract class Filter {
    public double[] p = {1.0};
    public double[] q = {1.0};
    public double[] inputs = new double[1];
    public double[] outputs = new double[1];

    public void setCoefficients(Coefficients coefficients) {
        p = coefficients.p;
        q = coefficients.q;
        inputs = new double[p.length];
        outputs = new double[q.length];
    }

    /**
     * Gain that brings the peak of |P/Q| on the unit circle to 1. A low pass peaks near DC and a
     * high pass near Nyquist, so the whole band from 0 to pi is searched.
     */
    public static double computeGain(double[] p, double[] q) {
        double peak = 0;
        final int steps = 2048;
        for (int i = 0; i <= steps; i++) {
            double w = Math.PI * i / steps;
            double m = magnitude(p, w) / magnitude(q, w);
            if (m > peak) {
                peak = m;
            }
        }
        return peak > 0 && !Double.isInfinite(peak) ? 1.0 / peak : 1.0;
    }

    public static double magnitude(double[] c, double w) {
        double re = 0, im = 0;
        for (int k = 0; k < c.length; k++) {
            re += c[k] * Math.cos(k * w);
            im -= c[k] * Math.sin(k * w);
        }
        return Math.hypot(re, im);
    }

    /**
     * Filters the values in place.
     */
    public void apply(double[] values) {
        for (int n = 0; n < values.length; n++) {
            System.arraycopy(inputs, 0, inputs, 1, inputs.length - 1);
            inputs[0] = values[n];
            double y = 0;
            for (int k = 0; k < p.length; k++) {
                y += p[k] * inputs[k];
            }
            // outputs[k] holds y[n-k]; slot 0 is not used.
            for (int k = 1; k < q.length; k++) {
                y -= q[k] * outputs[k];
            }
            y /= q[0];
            if (outputs.length > 1) {
                System.arraycopy(outputs, 1, outputs, 2, outputs.length - 2);
                outputs[1] = y;
            }
            values[n] = y;
        }
    }
}
