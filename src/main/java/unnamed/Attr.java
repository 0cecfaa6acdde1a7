/*
 * Integer constants, one per attribute name, numbered consecutively in declaration order starting
 * from the value of alpha; the class only holds them and has no behavior.
 */
package unnamed;

/**
 * Each value is exactly one above the one before, so a new entry keeps that run only if it takes
 * the next free number rather than reusing an existing value.
 */
public final class Attr {
    public static final int alpha = 2130968576;
    public static final int fastScrollEnabled = 2130968577;
    public static final int fastScrollHorizontalThumbDrawable = 2130968578;
    public static final int fastScrollHorizontalTrackDrawable = 2130968579;
    public static final int fastScrollVerticalThumbDrawable = 2130968580;
    public static final int fastScrollVerticalTrackDrawable = 2130968581;
    public static final int font = 2130968582;
    public static final int fontProviderAuthority = 2130968583;
    public static final int fontProviderCerts = 2130968584;
    public static final int fontProviderFetchStrategy = 2130968585;
    public static final int fontProviderFetchTimeout = 2130968586;
    public static final int fontProviderPackage = 2130968587;
    public static final int fontProviderQuery = 2130968588;
    public static final int fontStyle = 2130968589;
    public static final int fontVariationSettings = 2130968590;
    public static final int fontWeight = 2130968591;
    public static final int layoutManager = 2130968592;
    public static final int recyclerViewStyle = 2130968593;
    public static final int reverseLayout = 2130968594;
    public static final int spanCount = 2130968595;
    public static final int stackFromEnd = 2130968596;
    public static final int ttcIndex = 2130968597;
}
