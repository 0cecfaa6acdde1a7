/*
 * Builds ADC channel descriptors, each pairing a ChannelInfo with a Calibrator. loadChannels
 * always puts the fixed pressure channel in slot 0 and the light channel in slot 1, then appends
 * whatever parseChannels accepted from the JSON keys C1ADC02 through C1ADC13. toBytes joins the
 * info bytes and the calibration bytes, and the byte-array constructor splits them again, reading
 * the last 16 bytes as calibration.
 */
package unnamed;

import android.content.Context;

import com.talrorex.mobile.us.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class C1AdcChannels {
    /**
     * These ids use the same C1ADC%02d pattern as the configured channels, but with indexes 0 and
     * 1, which parseChannels never produces.
     */
    public final static String pressureChannelId = String.format(Locale.US,"C1ADC%02d",0);
	public final static String lightChannelId = String.format(Locale.US,"C1ADC%02d",1);

    public final ChannelInfo channelInfo;
    public final Calibrator scaling;


    public C1AdcChannels(ChannelInfo channelInfo, Calibrator scaling) {
        this.channelInfo = channelInfo;
        this.scaling = scaling;
    }

    public static C1AdcChannels[] parseChannels(JSONObject json) {
        List<C1AdcChannels> channels = new ArrayList<C1AdcChannels>();

		double minValue, maxValue;
        // The twelve slots map to ADC indexes 2 to 13, and keys absent from the JSON are skipped
        // without logging.
        for(int i=0;i<12;i++) {
            final int adcIndex = i+2;
            final String adcId = String.format(Locale.US,"C1ADC%02d",adcIndex);
            try {
                if(!json.has(adcId)){
                    continue;
                }
				JSONObject adcChannelJson = json.getJSONObject(adcId);
				final String label = adcChannelJson.getString("label");
				final double offset = adcChannelJson.getDouble("offset");
				final double scale = adcChannelJson.getDouble("scale");
				final SignalType signalType = SignalType.parse(adcChannelJson.getString("signaltype"));
				final String unit = adcChannelJson.getString("unit");

				final Sensor.Polarity polarity = Sensor.Polarity.Unipolar;
				// The range maps -5 and 5 through scale and offset; e.g. scale 2 and offset 1 give
				// -9 to 11.
				minValue = (-5.0 * scale) + offset;
				maxValue = (5.0 * scale) + offset;
				final ChannelInfo info = new ChannelInfo(adcIndex, 250, polarity, unit, adcId, label, signalType, minValue, maxValue);
				final Calibrator scaling = new Calibrator(scale, offset);
				channels.add(new C1AdcChannels(info, scaling));
			} catch (JSONException | SignalType.SignalFormatException e) {
                e.printStackTrace();
            }
        }
        C1AdcChannels[] res = new C1AdcChannels[channels.size()];
        channels.toArray(res);
        return res;
    }

    public static C1AdcChannels[] loadChannels(Context context, JSONObject json){
		C1AdcChannels[] configuredChannels = parseChannels(json);
		C1AdcChannels[] channels = new C1AdcChannels[configuredChannels.length+2];

		channels[0] = C1AdcChannels.pressureChannel(context);
		channels[1] = C1AdcChannels.lightChannel(context);
		System.arraycopy(configuredChannels, 0, channels, 2, configuredChannels.length);

		return channels;
    }

	public static C1AdcChannels lightChannel(Context context) {
		final SignalType signalTye = new SignalType("NoxC1Adc", "Light");
		// Unlike the configured channels, the fixed ones use Polarity.Undefined and a range not
		// derived from their scale; light uses scale 2 with range 0 to 10, and pressure uses scale
		// 20 with -100 to 100.
		final Calibrator scaling = new Calibrator(2.0, 0.0);
		final ChannelInfo info = new ChannelInfo(1, 250, Sensor.Polarity.Undefined, "", lightChannelId, context.getString(R.string.nox_c1_light), signalTye, 0.0, 10.0);
		return new C1AdcChannels(info, scaling);
	}

	public static C1AdcChannels pressureChannel(Context context) {
		final SignalType signalTye = new SignalType("NoxC1Adc", "Pressure");
		final Calibrator scaling = new Calibrator(20.0, 0.0);
		final ChannelInfo info = new ChannelInfo(0, 250, Sensor.Polarity.Undefined, "cmH2O", pressureChannelId, context.getString(R.string.nox_c1_pressure), signalTye, -100.0, 100.0);
		return new C1AdcChannels(info, scaling);
	}

    public byte[] toBytes() {
        final byte[] info = channelInfo.toBytes();
        final byte[] cal = scaling.toBytes();
        // Output is the info bytes then the calibration bytes; the byte constructor reads this
        // back correctly only when the calibration part is 16 bytes.
        final ByteBuffer buf = ByteBuffer.allocate(info.length+cal.length);
        buf.put(info);
        buf.put(cal);
        return buf.array();
    }

    public C1AdcChannels(byte[] data) {
        final ByteBuffer buf = ByteBuffer.wrap(data);
        // the trailing 16 bytes hold the calibration
        final byte[] info = new byte[data.length-16];
        buf.get(info);
        channelInfo = new ChannelInfo(info);

        final byte[] cal = new byte[16];
        buf.get(cal);
        scaling = new Calibrator(cal);
    }
}
