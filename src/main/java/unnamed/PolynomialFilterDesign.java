package unnamed;

/**
 * Computes the numerator (p) and denominator (q) polynomial coefficients of an IIR filter from
 * the locations of its zeros and poles, and uses them as the coefficients of this filter.
 * <p>
 * The critical frequencies are pre-warped with tan(pi/2 * f / (Fs/2)) before the poles are placed.
 */
public class PolynomialFilterDesign extends Filter {

    /**
     * Construct a new instance given the type of the filter, order and the critical frequency/ies.
     *
     * @param type Type of the filter; 1 low pass, 2 high pass, 3 band pass
     * @param order Order of the filter
     * @param Fs Sampling frequency of the recording
     * @param Fc1 The first critical frequency
     * @param Fc2 The second critical frequency
     */
    public PolynomialFilterDesign( int type, int order, double Fs, double Fc1, double Fc2 ) {
        super();
        // Halved to the Nyquist frequency. Example: Fs 500 and Fc2 50 give Nyquist 250 and
        // tan(pi/2 * 50/250) = tan(0.314) ≈ 0.325.
        Fs = Fs/2; //Since Fs is the Sampling Frequency of the File

        Coefficients coeff = computePolynomials(type, order, Fs, Fc1, Fc2);
        setCoefficients( coeff );
    }

    /**
     * Builds p and q of length order+1 with p[0] = q[0] = 1 by multiplying in one root pair per
     * step. The prototype arrays are read from index 1.
     */
    public static Coefficients computePolynomials(int type, int order, double normalisedFs, double Fc1, double Fc2) {
        double[] p = new double[ order+1 ];

        double[] q = new double[ order +1 ];

        //Polynomial multiplication results
        double[] pm = new double[order+1];
        double[] qm = new double[order+1];

        PolynomialTriple res = computeFilterPrototype(type, order, normalisedFs, Fc1, Fc2);

        p[0] = 1;
        q[0] = 1;

        for (int i=1; i<=order; i++) {
            p[i] = q[i] = 0.0;
        }
        int a = 0;
        // An odd order first takes the single real root at index 1 as a first-degree factor, so
        // pairs start at index 2.
        if (isOdd(order)) {
            p[1] = -res.first[1];
            q[1] = -res.second[1];
            a = 1;
        }

        //Its evident that the Polynomials p[] and q[] are the result of a series of polynomial
        // multiplications. The poles and Zeros of the filter are arranged in such a way that the
        // product of the Complex Conjugates of the Polynomial will yield a Co-efficient with real values
        int end = order/2;
        for (int i=1; i <= end; i++) {
            // Pair slots are (1,2), (3,4), ... for even order and (2,3), (4,5), ... for odd order.
            int x = (2*i-1) + a;

            // Zeros z1, z2 give 1 + aa z^-1 + bb z^-2. The pole pair re ± j im gives cc = -2 re
            // and dd = re² + im². Example: zeros -1, -1 give aa 2 and bb 1; poles 0.5 ± 0.5j give
            // cc -1 and dd 0.5.
            double aa = -(res.first[x] + res.first[x+1]);
            double bb = res.first[x] * res.first[x+1];
            double cc = res.second[x] * -2;
            double dd = square(res.second[x]) + square(res.third[x]);
            // The product goes into pm and qm before being copied back, since updating p in place
            // would feed already-updated lower terms into the higher ones.
            pm[1] = p[1] + aa*p[0];
            qm[1] = q[1] + cc*q[0];

            for (int j=2; j<=order; j++) {
                pm[j] = p[j] + aa*p[j-1] + bb*p[j-2];
                qm[j] = q[j] + cc*q[j-1] + dd*q[j-2];
            }

            for (int j=1; j<=order; j++) {
                p[j] = pm[j];
                q[j] = qm[j];
            }
        }
        // scale the numerator by the gain computed from both polynomials
        double pScale = Filter.computeGain(p,q);

        // Only the numerator is scaled, including p[0]; q keeps q[0] = 1.
        for (int i=0; i<p.length; ++i) {
            p[i] *= pScale;
        }
        Coefficients coeff = new Coefficients( p, q );
        return coeff;
    }

    /**
     * Places the zeros and poles of a low pass, high pass or band pass filter.
     * @param type Type of the filter; 1 low pass, 2 high pass, 3 band pass
     * @param order Order of the filter
     * @param Fs Critical frequency; half the frequency of sampling
     * @param Fc1 The first critical frequency
     * @param Fc2 The second critical frequency
     * @return A triple p[], q[] and r[]; where p holds the zeros and q and r the real and
     *            imaginary parts of the poles.
     */
    public static PolynomialTriple computeFilterPrototype( int type, int order, double Fs, double Fc1, double Fc2 ) {
        //Step 1 - Locate the poles on the s-plane
        double[] p = new double[order+1];
        double[] q = new double[order+1];
        double[] r = new double[order+1];

        double wCord = 0.0;
        int start = 0;
        int end = 0;
        int ord = 0;

        double Ta = 0.0;
        double Ad = 0.0;
        double reala = 0.0;
        double imaga = 0.0;

        for (int i=1; i <= order; i++) {  // Initializations
            p[i] = q[i] = r[i] = 0.0;
        }

        // A band-pass prototype uses half the order, and each of its poles is later split into
        // two.
        if (type == 3) {
            ord = order/2;
        } else {
            ord = order;
        }

        int a = 0; //indicate the fraction to be skipped on polynomial equation

        if (isOdd(ord)) {
            a = 1;
        }

        // Polynomial indices start from 1, so the poles are placed from index start up to end.
        start = ord + a;
        // Example: ord 4 gives start 4 and end 5; ord 3 gives start 4 and end 4. Each step fills
        // one pair, so there are ord/2 pairs in all.
        end = (3*ord + a)/2 - 1;

        // Any type other than 1 to 3 gives Ta = 0.
        if(type == 1) {
            Ta = Math.tan( ((Math.PI/2.0) * Fc2) / Fs );
        } else if(type == 2) {
            Ta = Math.tan( ((Math.PI/2.0) * (Fs - Fc1)) / Fs );
        } else if(type == 3) {
            Ta = Math.tan( ((Math.PI/2.0)* (Fc2 - Fc1)) / Fs );
        } else {
            Ta = Math.tan( ((Math.PI/2.0) * 0.0) / Fs );
        }

        Ad = Ta * Ta;

        int x = 1;
        for (int i = start; i <= end; i++) {
            //spacing of poles in w is (2*i) - a;
            wCord = (0.5 * Math.PI * (double)(((2 * i) - a) + 1) )/ ord;
            reala = 1.0 - (Math.cos( wCord ) * (2.0 * Ta)) + Ad;
            imaga = ( (2.0*Ta) * Math.sin( wCord ) ) / reala;
            reala = (1.0 - Ad) / reala;
            // Poles are stored as complex conjugate pairs
            x = (((end - i)*2)+ 1)+a;

            q[x] = reala;
            r[x] = Math.abs(imaga);
            x++;
            q[x] = reala;
            r[x] = -Math.abs(imaga);
        }


        // An odd order adds a single real pole at index 1
        if(isOdd(ord)) {
            // This is the pair formula above with cos w = -1.
            q[1] = (1.0 - Ad) / (1.0 + (2.0*Ta) + Ad);
            r[1] = 0.0;
        }

        // High pass negates only the real parts. The imaginary sign does not matter because
        // computePolynomials uses only its square.
        switch( type )  {
            case 2: {
                for( int i = 1; i <= ord; i++) {
                    q[i] = -q[i] ;
                    p[i] = 1.0;
                }
                break;
            }
            case 1: {
                for (int i=1; i<=ord; i++) {
                    p[i] = -1.0;
                }
                break;
            }
            case 3: {
                for( int i = 1; i <= ord; i++)	{
                    p[i] = 1;
                    p[i+ord] = -1;
                }

                double Fc1Radians = ((0.5 * Math.PI) * Fc1) / Fs;
                double Fc2Radians = ((0.5 * Math.PI) * Fc2) / Fs ;

                // Each prototype pole s is split into the roots of z² - Vo(1+s)z + s. Example:
                // Nyquist 250, Fc1 50 and Fc2 100 give Vo = cos(0.942)/cos(0.314) ≈ 0.618.
                double Vo = Math.cos( (Fc1Radians + Fc2Radians) ) / Math.cos( Fc2Radians - Fc1Radians );

                // quadratic factorization variable
                double y0, y1, y2, with;
                // Only the odd slot of each pair is read, and its two roots overwrite both slots.
                for( int i = 0; i <= ((order-1)/2) ; i++ ) {
                    x = (2*i) + 1;


                    double r2_slice = r[x];
                    double q2_slice = q[x];


                    // Pole is (nearly) on the real axis
                    if(Math.abs(r2_slice) < 0.0001) {
                        y0 = (0.5 * Vo) * (1.0 + q2_slice);
                        y1 = y0*y0 - q2_slice;
                        if ( y1 > 0.0 ) {
                            q[x] = y0 + Math.sqrt(y1);
                            q[x+1] = y0 - Math.sqrt(y1);
                            r[x] = 0;
                            r[x+1] = 0;
                        } else {
                            y1 = Math.sqrt( Math.abs(y1) );
                            q[x] = y0;
                            r[x] = y1;
                            q[x+1] = y0;
                            r[x+1] = -y1;
                        }
                        continue;
                    }

                    // Complex square root of (y0 + j*with)^2 - (q + j*r)
                    y0 = (0.5 * Vo) * (1.0 + q2_slice);

                    with = (0.5 * Vo) * r2_slice;

                    y1 = (y0 * y0) - (with * with) - q2_slice;
                    y2 = 2.0 * y0 * with - r2_slice;

                    // Po and Po2 are the real and imaginary parts of sqrt(y1 + j y2): Re =
                    // sqrt((|y| + y1)/2) and Im = y2/(2 Re).
                    double Po = Math.sqrt( Math.abs( y1 + Math.sqrt( (y1 * y1) + (y2 * y2) ) ) * 0.5 );

                    double Po2 = y2 / (Po * 2.0);

                    q[x] = y0 + Po;
                    q[x+1] = y0 - Po;
                    r[x] = with + Po2;
                    r[x+1] = with - Po2;
                }

                if(isOdd(ord)) {
                    q[2] = q[ord+1] ;
                    r[2] = r[ord+1];
                }

            // Runs from the top down so no entry is overwritten before it is read.
            for( int i = ord; i >= 1; i--) {
                q[2*i-1] = q[i];
                q[2*i]   = q[i];
                r[2*i-1] = Math.abs( r[i] );
                r[2*i] = -r[2*i-1]; //Due to symmetrical poles
            }
            } // case BPF
            default: break;
        } // switch

        return new PolynomialTriple(p, q, r);
    }

    public static double square(double a) { return a*a; }

    /**
     * Returns true if the input is odd. False otherwise
     * @param i Input number
     * @return Result
     */
    public static boolean isOdd(int i) {
        // Java's % keeps the sign (-3 % 2 is -1), so the test is != 0 rather than == 1.
        return ((i % 2) != 0);
    }

    /**
     * Parallel arrays read from index 1; index 0 stays 0.
     */
    public static class PolynomialTriple {
        public final double[] first;
        public final double[] second;
        public final double[] third;

        public PolynomialTriple( double[] first, double[] second, double[] third ) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }
}
