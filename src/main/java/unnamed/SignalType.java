/*
 * Represents a signal channel type as mainType plus an optional subType and reference, written
 * "main-sub-ref" with '-' as the separator. The constructor enforces that format, parse rebuilds a
 * type from the string, and toString, equals and hashCode agree on the three parts. Two static
 * tables keyed by mainType supply a display string resource and a sort rank, which getDisplayName,
 * compareSignals and the two comparators use. The predicates classify a type by its mainType name
 * or by comparison with fixed DeviceSettings types.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.talrorex.mobile.us.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class SignalType {

	public final String mainType;
	public final String subType;
	public final String reference;

	/**
	 * getDisplayName shows a mainType that is missing from this map as its raw text.
	 */
	public static final Map<String, Integer> labelResIds = new HashMap<String, Integer>();

	static {
		labelResIds.put("EEG", R.string.signaltype_eeg);
		labelResIds.put("EOG", R.string.signaltype_eog);
		labelResIds.put("EMG.Submental", R.string.signaltype_emg_submental);
		labelResIds.put("ECG", R.string.signaltype_ekg);
		labelResIds.put("EMG.Tibialis", R.string.signaltype_emg_tibialis);
		labelResIds.put("EMG.Masseter", R.string.signaltype_emg_masseter);
		labelResIds.put("EMG.Intercostal", R.string.signaltype_emg_intercostal);
		labelResIds.put("EMG.Nuckal", R.string.signaltype_emg_nuckal);
		labelResIds.put("EMG.Peripheral", R.string.signaltype_emg_peripheral);
		labelResIds.put("EMG.PeripheralEnvelope", R.string.signaltype_resp_movement);
		labelResIds.put("Resp.Movement", R.string.signaltype_resp_movement);
		labelResIds.put("Resp.Pressure", R.string.signaltype_resp_pressure);
		labelResIds.put("WristOx", R.string.signaltype_nonin_wristox);
		labelResIds.put("ResmedCpap", R.string.signaltype_resmed_cpap);
		labelResIds.put("SentecSDM", R.string.signaltype_sentec_sdm);
		labelResIds.put("NoninRespSense", R.string.signaltype_nonin_respsense);
		labelResIds.put("Radiometer", R.string.signaltype_radiometer);
		labelResIds.put("Snore.Envelope", R.string.signaltype_audio);
		labelResIds.put("NoxC1Adc", R.string.nox_c1);
		labelResIds.put("Resp.FlowTemp", R.string.thermistor);
	}

	/**
	 * A lower value sorts first. compareSignals ranks a mainType missing from this map as
	 * Integer.MAX_VALUE, after all listed ones.
	 */
	public static final Map<String, Integer> channelOrder = new HashMap<String, Integer>();

	static {
		channelOrder.put("EEG", 0);
		channelOrder.put("EOG", 10);
		channelOrder.put("EMG.Submental", 20);
		channelOrder.put("ECG", 30);
		channelOrder.put("EMG.Tibialis", 35);
		channelOrder.put("EMG.Masseter", 40);
		channelOrder.put("EMG.Intercostal", 50);
		channelOrder.put("EMG.Nuckal", 60);
		channelOrder.put("EMG.Peripheral", 70);
		channelOrder.put("EMG.PeripheralEnvelope", 80);
		channelOrder.put("Resp.Movement", 90);
		channelOrder.put("Resp.Pressure", 100);
		channelOrder.put("WristOx", 110);
		channelOrder.put("ResmedCpap", 120);
		channelOrder.put("SentecSDM", 130);
		channelOrder.put("NoninRespSense", 140);
		channelOrder.put("Radiometer", 150);
		channelOrder.put("Snore.Envelope", 160);
		channelOrder.put("NoxC1Adc", 170);
	}

	public static String getDisplayName(Context c, String mainType) {
		Integer labelResId = labelResIds.get(mainType);
		String type = null;
		if (labelResId != null) {
			type = c.getResources().getString(labelResId);
		} else {
			type = mainType;
		}
		// A null or empty mainType always shows the generic "other" string. Otherwise "EEG" shows
		// its resource string and an unlisted "Foo" shows "Foo".
		return TextUtils.isEmpty(mainType) ? c.getResources().getString(R.string.signaltype_other) : type;
	}

	public SignalType(String mainType) {
		this(mainType, null);
	}

	public SignalType(String mainType, String subType) {
		this(mainType, subType, null);
	}

	/**
	 * No part may contain '-', because toString and parse use it as the separator, and a reference
	 * needs a subType. For example ("EEG", null, "X") throws SignalFormatException.
	 */
	public SignalType(String mainType, String subType, String reference) {
		if (mainType == null || TextUtils.isEmpty(mainType)) {
			throw new SignalFormatException("mainType cannot be empty/null");
		}
		if (mainType.indexOf('-') > -1) {
			throw new SignalFormatException("mainType cannot contain the symbol '-'");
		}
		if (subType != null && subType.indexOf('-') > -1) {
			throw new SignalFormatException("subType cannot contain the symbol '-'");
		}
		if (reference != null && reference.indexOf('-') > -1) {
			throw new SignalFormatException("reference cannot contain the symbol '-'");
		}
		if (!TextUtils.isEmpty(reference) && TextUtils.isEmpty(subType)) {
			throw new SignalFormatException("subType cannot be null if reference is non-null");
		}
		this.mainType = mainType;
		// Empty strings become null, so ("EEG", "") equals ("EEG", null) and both print as "EEG"
		// instead of "EEG-".
		this.subType = TextUtils.isEmpty(subType) ? null : subType;
		this.reference = TextUtils.isEmpty(reference) ? null : reference;
	}

	public boolean isExportable() {
		// A type is exportable only if it is not impedance or gravity, not one of the listed
		// mainTypes, and not either of the two audio types from DeviceSettings.
		return !isImpedance() 
				&& !isGravityAxis()
				&& !getMainType().equals("Luminance")
				&& !getMainType().equals("EEG")
				&& !getMainType().equals("EMG.Submental")
				&& !getMainType().equals("EOG")
				&& !getMainType().equals("Resp.Inductance")
				&& !getMainType().equals("Voltage")
				&& !getMainType().equals("WristOx")
				&& !this.equals(DeviceSettings.audioRespiratory)
				&& !this.equals(DeviceSettings.snoreEnvelopeAudio)
				&& !getMainType().equals("NoxC1Adc");
	}

	public boolean isSpecialSensor() {
		return getMainType().equals("WristOx")
				|| getMainType().equals("Resp.Movement");
	}

	public boolean isRenderable() {
		// Besides the listed exclusions, an EEG, EOG or EMG.Submental channel renders only when it
		// has a reference.
		return !isImpedance()
			&& !isGravityAxis()
			&& !isUnreferenced()
			&& !this.equals(DeviceSettings.voltageBluetooth)
			&& !this.equals(DeviceSettings.voltageCore)
			&& !this.equals(DeviceSettings.voltageBattery)
			&& !getMainType().equals("Resp.Inductance")
			&& !this.equals(DeviceSettings.audioRespiratory);
	}

	public final boolean isGravityAxis() {
		return "Gravity.X".equals(mainType) || "Gravity.Y".equals(mainType) || "Gravity.Z".equals(mainType);
	}

	public boolean isImpedance() {
		return mainType.startsWith("Imp.");
	}

	public boolean isExternalDevice() {
		return getMainType().equals("ResmedCpap")
				|| getMainType().equals("Radiometer")
				|| getMainType().equals("SentecSDM")
				|| getMainType().equals("NoninRespSense");
	}

	public boolean isUnreferenced() {
		// For example "EEG-F3" is unreferenced and "EEG-F3-A2" is not. Other mainTypes never count
		// as unreferenced.
		return (mainType.equals("EEG") || mainType.equals("EOG") || mainType.equals("EMG.Submental")) && reference == null;
	}

	public String getMainType() {
		return mainType;
	}

	public String getSubType() {
		return subType;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SignalType)) {
			return false;
		}
		SignalType other = (SignalType)o;
		return TextUtils.equals(this.mainType, other.mainType) &&
			TextUtils.equals(this.subType, other.subType) &&
			TextUtils.equals(this.reference, other.reference);
	}
	
	@Override
	public int hashCode() {
		// Consistent with equals: equal parts give equal strings, and since no part contains '-',
		// different parts cannot join into the same string.
		return this.toString().hashCode();
	}
	
	/**
	 * Built on the first toString call. The parts are final, so the cached text never goes stale,
	 * and concurrent first calls only compute the same string twice.
	 */
	public String cachedString = null;

	@Override
	public String toString() {
		if (cachedString == null) {
			ArrayList<String> parts = new ArrayList<String>();
			parts.add(mainType);
			if (subType != null) parts.add(subType);
			if (reference != null) parts.add(reference);
			cachedString = TextUtils.join("-", parts);
		}
		return cachedString;
	}

	/**
	 * Splits on '-' and ignores any fields after the third: "EEG-F3-A2" gives main EEG, sub F3 and
	 * ref A2. "EEG--A2" has an empty subType with a reference, so the constructor throws, and
	 * empty text leaves mainType null. In both cases the error is printed and null is returned, so
	 * callers must handle null.
	 */
	public static SignalType parse(String value) {
		String[] parts = TextUtils.split(value, "-");
		String mainType = null, subType = null, reference = null;
		if (parts.length > 0) {
			mainType = parts[0];
			if (parts.length > 1) {
				subType = parts[1];
				if (parts.length > 2) {
					reference = parts[2];
				}
			}
		}
		SignalType result = null;
		try {
			result = new SignalType(mainType, subType, reference);
		} catch (SignalFormatException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Nulls sort last and equal types compare as 0. Otherwise types are ordered by channelOrder
	 * rank, with ties broken by their string forms: EEG (0) against ECG (30) gives -30, and
	 * "EEG-A" against "EEG-B" compares the strings.
	 */
	public static int compareSignals(SignalType a, SignalType b) {
		if (a == null && b == null) return 0;
		if (a == null) return 1;
		if (b == null) return -1;
		if (a.equals(b)) return 0;
		Integer orderA = channelOrder.get(a.mainType);
		Integer orderB = channelOrder.get(b.mainType);
		if (orderA == null) orderA = Integer.MAX_VALUE;
		if (orderB == null) orderB = Integer.MAX_VALUE;
		if (orderA.equals(orderB)) {
			return a.toString().compareTo(b.toString());
		} else {
			return orderA - orderB;
		}
		
	}
	/**
	 * Orders Sensors by the SignalType returned from getRange(), using compareSignals.
	 */
	public static class ChannelComparator implements Comparator<Sensor> {
		@Override
		public int compare(Sensor lhs, Sensor rhs) {
			return compareSignals(lhs.getRange(), rhs.getRange());
		}
	}

	public static class SignalTypeComparator implements Comparator<SignalType> {
		@Override
		public int compare(SignalType a, SignalType b) {
			return compareSignals(a, b);
		}
	}

	/**
	 * Results follow the order of channelRanges. A sensor whose mainType matches several prefixes
	 * is added once per match, so with prefixes "EMG" and "EMG.Sub" an EMG.Submental sensor
	 * appears twice.
	 */
	public static Sensor[] filterByPrefix(String[] array, Sensor[] channelRanges) {
		ArrayList<Sensor> matching = new ArrayList<Sensor>();
		for (Sensor sensor : channelRanges) {
			for (String prefix : array) {
				if (sensor.getRange().getMainType().startsWith(prefix)) {
					matching.add(sensor);
				}
			}
		}
		return matching.toArray(new Sensor[0]);
	}

	public static final class SignalFormatException extends RuntimeException {
		private static final long serialVersionUID = -6825132628120160606L;
		public SignalFormatException(String message) {
			super(message);
		}
	}
}
