package unnamed;

/**
 * Holds the one ScalingDefaults shared by the trace views, the trace dialog and the services.
 */
public class ScalingProviders {
    public static final ScalingDefaults instance = new ScalingDefaults();

    public static ScalingDefaults getInstance() {
        return instance;
    }
}
