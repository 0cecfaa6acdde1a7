/*
 * Decimates a sample array, passes each remaining sample through a one-step recursive filter and
 * scales the output. step() blends the input with the previous filter output and returns the
 * difference. The error size then switches between two gain pairs, each derived as 2^-steps and 1
 * - 2^-steps, which is the settled flag state.
 */
package unnamed;

public class SignalFilter
{
    public SignalFilter( int fastSteps, int slowSteps, double settleThreshold, double resetThreshold,
                         int decimation, double scale )
    {
        this.decimation = decimation;
        this.scale = scale;

        // With the default of 7 steps, fastPole is 1/128 = 0.0078125 and fastZero is 0.9921875; 3
        // slow steps give 0.125 and 0.875.
        this.fastPole = Math.pow( 2.0d, - (double) fastSteps );
        this.fastZero = 1.0d - Math.pow( 2.0d, - (double) fastSteps );

        this.slowPole = Math.pow( 2.0d, - (double) slowSteps );
        this.slowZero = 1 - Math.pow( 2.0d, - (double) slowSteps );

        this.settleThreshold = settleThreshold;
        this.resetThreshold = resetThreshold;

        reset();
    }

    public final int decimation;

    public final double scale;

    public boolean settled;

    public final double fastPole;
    public final double slowPole;
    public final double fastZero;
    public final double slowZero;
    public final double settleThreshold;
    public final double resetThreshold;
    public double previousOutput;
    public double fastGain;
    public double slowGain;

    public static SignalFilter createDefault()
    {
        return new SignalFilter(7, 3, 2E-7d, 2E-3d, 8, 1868.0d);
    }

    public final double step( double x )
    {
        // With the settled gains (0.125, 0.875), x = 1 and a previous output of 0 give b = 0.125
        // and a returned error of 0.875.
        double b = this.fastGain * x + this.slowGain * this.previousOutput;
        double error = x - b;
        this.previousOutput = b;

        // Both thresholds are compared with the error just computed, and the new gains apply from
        // the next sample.
        if ( ( this.settled ) && ( Math.abs( error ) < this.settleThreshold ) )
        {
            setSettled( false );
        }
        else if ( ( ! this.settled ) && ( Math.abs( error ) > this.resetThreshold ) )
        {
            setSettled( true );

            this.settled = true;
        }

        return error;
    }

    /**
     * Decimating with the default factor of 8 turns 800 input samples into about 100 outputs, each
     * multiplied by 1868. Filter state carries over between calls until reset().
     */
    public double[] filter( double[] values )
    {
        double[] reduced = DataUtils.decimate( values, this.decimation );

        double[] out = new double[ reduced.length ];

        for ( int q = 0; q < reduced.length; q++ )
        {
            out[ q ] = (this.scale * step( reduced[ q ] ));
        }
        return out;
    }

    /**
     * Returns to the settled gain pair and clears the feedback term, so the next step starts from
     * zero history.
     */
    public void reset()
    {
        this.settled = true;

        this.fastGain = this.slowPole;
        this.slowGain = this.slowZero;

        this.previousOutput = 0.0d;
    }

    public void setSettled( boolean currentSettled )
    {
        this.settled = currentSettled;

        if ( this.settled )
        {
            this.fastGain = this.slowPole;
            this.slowGain = this.slowZero;
        }
        else
        {
            this.fastGain = this.fastPole;
            this.slowGain = this.fastZero;
        }
    }
}
