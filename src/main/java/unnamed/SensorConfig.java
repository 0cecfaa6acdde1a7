package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.talrorex.mobile.us.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a sensor configuration, ie. the information about how
 * the sensor on the embedded device is configured. A sensor has certain meaning
 * for sampling (main and sub type, labels, sampling rate, etc,) which is represented by
 * this class.
 *
 * @see SignalType
 * @see ChannelSpec
 */
public class SensorConfig {

    /**
     * Returns one config per Sensor element directly under the Sensors root. A Sensor without a
     * valid signal type or a Label is dropped. IOExceptions are printed and the configs gathered
     * so far are returned.
     */
    public static SensorConfig[] parseXml( String text ) throws XmlPullParserException {
        List<SensorConfig> configs = new ArrayList<SensorConfig>();

        XmlPullParser pullParser = Xml.newPullParser();
        try {
            pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // Encodes with UTF-8 and passes the matching encoding name to the parser.
            pullParser.setInput(new ByteArrayInputStream(text.getBytes(Charsets.Utf8)), "UTF-8");
            pullParser.nextTag();

            int eventType = pullParser.getEventType();

            Stack<String> tags = new Stack<>();

            Map<String, String> cfgMap = null;

            //require the Sensors root tag
            try {
                // A root other than Sensors throws XmlPullParserException out of this method.
                pullParser.require(XmlPullParser.START_TAG, null, "Sensors");
            } catch (IOException e) {
                Logger.warn( "XML parsing failed %s", e.getMessage());
            }

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_DOCUMENT) {
                    // nop
                } else if (eventType == XmlPullParser.START_TAG) {
                    String name = pullParser.getName();
                    tags.push(name);

                    if ("Sensor".equals(name)) {
                        cfgMap = new HashMap<>();
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    String ptag = tags.pop();

                    if (ptag.equals(pullParser.getName())) {
                        //valid
                    } else {
                        throw new RuntimeException("end tag mismatch");
                    }

                    // ends the sensor, atm hard coded to the <Sensor></Sensor> tags
                    if (tags.size() == 1 && "Sensor".equals(ptag)) {

                        SignalType signalType = null;
                        try {
                            signalType = new SignalType(cfgMap.get("MainType"), cfgMap.get("SubType"));
                        } catch (SignalType.SignalFormatException ex) {
                            Logger.warn( "Invalid signal type %s", ex.getMessage() );
                        }

                        if (signalType != null) {
                            // -1 marks a rate that was missing or not an integer. Integer.parseInt
                            // also throws NumberFormatException on null, so one catch covers
                            // absent tags.
                            int defaultRate = -1, minRate = -1, samplingRate = -1;
                            double externalPowerValue = 0;

                            try {
                                defaultRate = Integer.parseInt(cfgMap.get("DefaultSamplingRate"));
                            } catch (NumberFormatException e) {
                            }

                            try {
                                minRate = Integer.parseInt(cfgMap.get("MinimumSamplingRate"));
                            } catch (NumberFormatException e) {
                            }

                            // Read from the same DefaultSamplingRate tag, so it always equals
                            // defaultRate.
                            try {
                                samplingRate = Integer.parseInt(cfgMap.get("DefaultSamplingRate"));
                            } catch (NumberFormatException e) {
                            }

                            // Double.parseDouble throws NullPointerException on a missing tag,
                            // hence the second catch type. 0 then stands.
                            try {
                                externalPowerValue =  Double.parseDouble(cfgMap.get("ExternalPowerValue"));
                            } catch (NumberFormatException | NullPointerException e) {
                            }

                            // Each flag is true only for the exact text 1; any other value or a
                            // missing tag gives false.
                            if (cfgMap.get("Label") != null) {
                                SensorConfig config = new SensorConfig(signalType,
                                        cfgMap.get("Label"),
                                        ByteUtils.nullToEmpty(cfgMap.get("Unit")),
                                        defaultRate, //int defaultSamplingRate,
                                        minRate, //int minimumSamplingRate,
                                        samplingRate,  //int samplingRate,
                                        TextUtils.equals(cfgMap.get("IsBipolar"), "1"),
                                        TextUtils.equals(cfgMap.get("ImpedanceCheck"), "1"),
                                        externalPowerValue,
                                        cfgMap.get("ExternalPowerType"),
                                        TextUtils.equals(cfgMap.get("IsDC"), "1"),
                                        TextUtils.equals(cfgMap.get("IsAuxilary"), "1"));

                                configs.add( config );
                            }
                        }

                        cfgMap = null;
                    }

                } else if (eventType == XmlPullParser.TEXT) {
                    // Text is stored under the innermost open tag, only inside a Sensor directly
                    // under the root. tags.get(1) is the element under the root. Text is trimmed,
                    // and a repeated tag keeps its last text.
                    String ptag = tags.peek();
                    String txt = pullParser.getText().trim();

                    if (tags.size() > 1 && "Sensor".equals(tags.get(1)) &&
                            cfgMap != null) {

                        cfgMap.put(ptag, txt);
                    }

                }

                try {
                    eventType = pullParser.next();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }//while
            if (pullParser.getDepth() != 0) {
                throw new RuntimeException( String.format( Locale.US, "Invalid xml: Not all tags are closed (depth: %d)",
                    pullParser.getDepth() ) );
            }

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }//catch
        return configs.toArray(new SensorConfig[configs.size()]);
    }

    /**
     * Null input raises IOException, and so do bytes that are not valid gzip data.
     */
    public static SensorConfig[] parseGzipXml( byte[] xmlText ) throws IOException, XmlPullParserException {

        if (xmlText == null) {
            throw new IOException( "Input bytes were null" );
        }

        String xmlStr = ByteUtils.readString( new GZIPInputStream(
            new ByteArrayInputStream( xmlText ) ), Charsets.Utf8 );

        return parseXml( xmlStr );
    }

    public final boolean bipolar;
    public final double externalPowerValue;

    public final String externalPowerType;
    /** The signal type represented by this config */
    public final SignalType signalType;
    /** A human-readable label associated with this sensor config */
    public final String label;
    /** A human-readable label representing the unit of measurement */
    public final String unit;
    /** The sampling rate of this signal when in default operation mode */
    public final int samplingRate;
    /** The default sampling rate of this signal */
    public final int defaultSamplingRate;
    /** The minimum supported sampling rate */
    public final int minimumSamplingRate;
    /** Flag denoting whether this channel supports impedance checks */
    public final boolean impedanceCheck;
    /** Flag denoting whether this channel is considered as a DC signal as far as impedance checks are concerned */
    public final boolean dc;
    /** Flag denoting whether this channel is an auxiliary signal */
    public final boolean auxiliary;

    /**
     * Constructs a new instance representing the given sensor configuration
     * @param signalType The type of signal this instance describes
     * @param label A human-readable label describing the sensor
     * @param unit Physical unit associated with the measured value of this sensor
     * @param defaultSamplingRate The default sampling rate of this sensor in Hz (samples/sec)
     * @param bipolar Flag denoting whether this sensor is configured in bipolar method
     * @param impedanceCheck Flag denoting whether this sensor supports impedance checks
     * @param dc Flag denoting whether this sensor is a DC signal (as far as impedance checks are concerned)
     * @param auxiliary Flag denoting whether this sensor is an auxiliary signal
     */
    public SensorConfig(SignalType signalType, String label, String unit, int defaultSamplingRate,
                         int minimumSamplingRate, int samplingRate,
                         boolean bipolar, boolean impedanceCheck,
                         double externalPowerValue, String externalPowerType,
                         boolean dc, boolean auxiliary)
    {
        this.signalType = signalType;
        this.label = label;
        this.unit = unit;
        this.defaultSamplingRate = defaultSamplingRate;
        this.minimumSamplingRate = minimumSamplingRate;
        this.samplingRate = samplingRate;
        this.bipolar = bipolar;
        this.impedanceCheck = impedanceCheck;
        this.externalPowerValue = externalPowerValue;
        this.externalPowerType = externalPowerType;
        this.dc = dc;
        this.auxiliary = auxiliary;
    }

    /**
     * Creates a {@link ChannelSpec} information structure from this sensor configuration.
     * @return The sensor information for this configuration
     */
    public ChannelSpec createSensorInfo() {
        // The flags are passed only when the type is exactly DC or AC and the value is above 0;
        // otherwise null. Example: type AC with value 3.3 gives On, AC, 3.3.
        final String[] EXTERNAL_POWER_FLAGS = new String[] {
                "On", externalPowerType, String.valueOf( externalPowerValue )
        };
        return new ChannelSpec(
                label,
                signalType,
                defaultSamplingRate,
                unit,
                ( ("DC".equals( externalPowerType ) || "AC".equals( externalPowerType ) ) && (externalPowerValue > 0 ) )
                        ? EXTERNAL_POWER_FLAGS : null );
    }

    /**
     * Generates a sensor information structure for impedance values of channels in this config
     * @param ctx A context to access resources
     * @return The sensor information for this config's impedance channel info
     */
    public ChannelSpec createImpedanceInfo(Context ctx) {
        // The type text is Imp. followed by the signal type's toString, parsed back through
        // SignalType.parse. Locale.US keeps the formatting independent of the device locale.
        return new ChannelSpec(
                ctx.getResources().getString( R.string.impedance_label, label ),
                SignalType.parse(String.format(Locale.US,"Imp.%s", signalType.toString() )),
                1,
                "Ohm");
    }

    /** @return Returns true if this sensor configuration supports impedance checks */
    public boolean hasImpedanceCheck() {
        return impedanceCheck;
    }
}
