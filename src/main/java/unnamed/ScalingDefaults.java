package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Controls scaling and channel enable/disable states.<br/>
 * This includes signal scaling, channel enabled state, and the channel's range.
 */
public class ScalingDefaults {
	public final static Range eegRange =			new Range(-9.999999999999999e-05, 9.999999999999999e-05);
	public final static Range eogRange =			new Range(-9.999999999999999e-05, 9.999999999999999e-05);
	public final static Range respMovementRange = 	new Range(-0.0003, 0.0003);
	public final static Range ecgRange =			new Range(-1.0/1000,1.0/1000);
	public final static Range emgSubmentalRange =	new Range(-0.00019999999999999998, 0.00019999999999999998);
	public final static Range emgTibialisRange =	new Range(-1.0/1000,1.0/1000);
	public final static Range emgMasseterRange =	new Range(-1.0/1000,1.0/1000);
	public final static Range bipolarRange =       new Range(-1, 1);
	public final static Range temperatureRange =   new Range(0, 25.0);
	public final static Range spo2Range =          new Range(80, 100);
	public final static Range heartRateRange =     new Range(40, 150);
	public final static Range snoreRange =         new Range(-0.1, 0.2);
	public final static Range luminanceRange =     new Range(0.0, 1000);
	public final static Range bodyTempRange =      new Range(10, 40);
	public final static Range ambientTempRange =   new Range(10, 50);
	public final static Range pressureRange =      new Range(-40, 40);
	public final static Range flowRange =          new Range(0, 120);
	public final static Range leakRange =          new Range(0, 25);

	/**
	 * The Alt ranges are the same instances as their base ranges, not copies.
	 */
	public final static Range pressureRangeAlt = pressureRange;
	public final static Range flowRangeAlt = 	flowRange;
	public final static Range leakRangeAlt = 	leakRange;
	public final static Range zeroToTenRange =	new Range(0, 10);

	/**
	 * Keyed by SignalType.toString() or its main type; the sparse arrays below are keyed by
	 * channel index.
	 */
	public final Map<String, Range> scalingDefaults = new HashMap<>();
	/**
	 * Presence of an entry here is what hasChannelInfo tests.
	 */
	public final SparseArray<Range> channelInfo = new SparseArray<>();
	public final SparseBooleanArray channelEnabled = new SparseBooleanArray();
	public final SparseArray<Double> channelScaling = new SparseArray<>();
	public final SparseBooleanArray scalingEnabled = new SparseBooleanArray();

	/**
	 * Overwrites any range already set for a channel, using the signal's getCount() value as the
	 * channel index.
	 */
	public void applyCurrentDefaults(Sensor[] signals) {
		Logger.log("Appling scaling from current defaults");
		for(Sensor signal : signals) {
			Range range = findDefault(signal.getRange());
			if(range != null) {
				Logger.log("Setting default for signal: %s", signal.getRange().toString());
				// setChannelRange also re-enables the channel, undoing an earlier disableChannel,
				// and throws if the default has min above max.
				setChannelRange(signal.getCount(), range.min, range.max);
			}
		}
	}

	/**
	 * Only fills channels that have no range yet; ranges set earlier are kept.
	 */
	public void applyMissingDefaults(Sensor[] signals) {
		for(Sensor signal : signals) {
			if(!hasChannelInfo(signal.getCount())) {
				Range range = findDefault(signal.getRange());
				if(range != null) {
					Logger.log("Setting default for signal: %s", signal.getRange().toString());
					setChannelRange(signal.getCount(), range.min, range.max);
				}
			}
		}
	}

	/**
	 * Disable a channel
	 * @param index
	 * @see #isChannelEnabled(int)
	 */
	public void disableChannel(int index) {
		channelEnabled.put(index, false);
	}

	/**
	 * Disable scaling for a channel
	 * @param index
	 * @see #isScalingEnabled(int)
	 */
	public void disableScaling(int index) {
		scalingEnabled.put(index, false);
	}

	/**
	 * Reset to initial scaling / enable / disable values.<br/>
	 * This only includes channels and scaling, not scaling defaults.
	 * @see #clearChannels()
	 */
	public void reset() {
		// scalingDefaults is left untouched, so findDefault still works after a reset.
		clearChannels();
		channelScaling.clear();
		scalingEnabled.clear();
	}

	/**
	 * Clear all channels for which range information was set, together with their enabled states.
	 */
	public void clearChannels() {
		channelInfo.clear();
		channelEnabled.clear();
	}

	/**
	 * Retrieve the scaling range based on previously set scaling defaults through either {@link #loadAppDefaults()} or {@link #putDefaults(java.util.Map)}
	 * @param signalType
	 * @return
	 */
	public final Range findDefault(SignalType signalType) {
		double minScale = Double.NaN, maxScale = Double.NaN;

		// An exact signalType.toString() key wins; the main type key is only the fallback.
		Range scalingDefault = scalingDefaults.get(signalType.toString());
		if(scalingDefault != null) {
			minScale = scalingDefault.min;
			maxScale = scalingDefault.max;
		} else {
			scalingDefault = scalingDefaults.get(signalType.getMainType());
			if(scalingDefault != null) {
				minScale = scalingDefault.min;
				maxScale = scalingDefault.max;
			} else {
				Logger.log("Found no scaling default for %s", signalType.toString());
			}
		}

		// A stored range with a NaN bound counts as no default, so null is returned.
		if(Double.isNaN(minScale) || Double.isNaN(maxScale)) {
			return null;
		}

		return new Range(minScale, maxScale);
	}

	public Range getChannelInfo(int index) {
		Range channel = channelInfo.get(index);
		if(channel == null) {
			// Unchecked; getMinValue and getMaxValue throw the same way, so callers must check
			// hasChannelInfo first.
			throw new RuntimeException("Channel info not available, make sure hasChannelInfo returns true");
		}
		return channel;
	}

	/**
	 * Check if the specified channel is enabled or disabled.<br/>
	 * This will only be disabled if {@link #disableChannel(int)} was explicitly called to disable the channel.
	 * If the channel is enabled or has no set state, this will return true.
	 * @param index
	 * @return
	 */
	public boolean isChannelEnabled(int index) {
		return channelEnabled.get(index, true);
	}

	/**
	 * Check if the scaling for the specified channel is enabled or disabled.<br/>
	 * This will only be disabled if {@link #disableScaling(int)} was explicitly called to disable the channel's scaling.
	 * If the channel's scaling is enabled or has no set state, this will return true.
	 * @param index
	 * @return
	 */
	public boolean isScalingEnabled(int index) {
		return scalingEnabled.get(index, true);
	}

	/**
	 * Retrieve the maximum value of the range set for the specified channel.
	 * @param index
	 * @return
	 */
	public double getMaxValue(int index) {
		return getChannelInfo(index).maxValue();
	}

	/**
	 * Retrieve the minimum value of the range set for the specified channel.
	 * @param index
	 * @return
	 */
	public double getMinValue(int index) {
		return getChannelInfo(index).minValue();
	}

	/**
	 * Retrieve the scaling value for the specified channel.<br/>
	 * If the channel's scaling was not set through {@link #setScaling(int, double)}, this returns 1.0.
	 * @param index
	 * @return Re-scaling factor
	 */
	public double getScaling(int index) {
		final double defaultScaling = 1.0;
		return channelScaling.get(index, defaultScaling);
	}

	/**
	 * Check if scaling information was explicitly set for the specified channel through {@link #setChannelRange(int, double, double)}.
	 * @param index
	 * @return
	 */
	public boolean hasChannelInfo(int index) {
		return channelInfo.get(index) != null;
	}

	/**
	 * Load scaling defaults based on hardcoded values in this file.<br/>
	 * @see #putDefaults(java.util.Map)
	 */
	public void loadAppDefaults() {
		Logger.log("Loading scaling from app defaults");
		Map<String, Range> scalingDefaults = new HashMap<>();
		scalingDefaults.put("EEG", eegRange);
		scalingDefaults.put("EOG", eogRange);
		scalingDefaults.put("ECG", ecgRange);
		scalingDefaults.put("EMG.Submental", emgSubmentalRange);
		scalingDefaults.put("EMG.Tibialis", emgTibialisRange);
		scalingDefaults.put("EMG.Masseter", emgMasseterRange);
		scalingDefaults.put(DeviceSettings.respPressureMask.toString(), temperatureRange);
		scalingDefaults.put(DeviceSettings.respPressureNasalCannula.toString(), bipolarRange);
		scalingDefaults.put("Resp.Movement", respMovementRange);
		scalingDefaults.put(DeviceSettings.wristOxPulse.toString(), heartRateRange);
		scalingDefaults.put(DeviceSettings.wristOxSpo2.toString(), spo2Range);
		scalingDefaults.put(DeviceSettings.snoreEnvelopeAudio.toString(), snoreRange);
		scalingDefaults.put("Luminance", luminanceRange);
		scalingDefaults.put(DeviceSettings.noninRespSenseRespiratory.toString(), bodyTempRange);
		scalingDefaults.put(DeviceSettings.noninRespSenseCo2.toString(), ambientTempRange);

        scalingDefaults.put(DeviceSettings.resmedCpapFlow.toString(), pressureRangeAlt);
        scalingDefaults.put(DeviceSettings.resmedCpapLeak.toString(), flowRangeAlt);
        scalingDefaults.put(DeviceSettings.resmedCpapPressure.toString(), leakRangeAlt);
        scalingDefaults.put(DeviceSettings.resmedCpapSnore.toString(), zeroToTenRange);

        scalingDefaults.put(DeviceSettings.resmedAirsenseFlow.toString(), pressureRange);
        scalingDefaults.put(DeviceSettings.resmedAirsenseLeak.toString(), flowRange);
        scalingDefaults.put(DeviceSettings.resmedAirsensePressure.toString(), leakRange);

		putDefaults(scalingDefaults);
	}

	/**
	 * Load scaling defaults from the "settings" shared preferences, properties named: scaling.signal.type.subtype
	 * @see #loadAppDefaults()
	 */
	public void loadSettingsDefaults(Context context) {
		Logger.log("Loading scaling from settings defaults");
		// App defaults go in first; settings entries are then added under their preference key
		// without the "scaling." prefix, the signal type findDefault looks up.
		loadAppDefaults();

		Map<String, Range> scalingDefaults = new HashMap<>();
		//load defaults from settings
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		Map<String, ?> settingsMap = settings.getAll();
		for(Map.Entry<String, ?> entry : settingsMap.entrySet()) {
			Object val = entry.getValue();
			String key = entry.getKey();
			// Entries with other keys or non-String values are ignored.
			if(key.startsWith("scaling.") && val instanceof String) {
				double minScale = Double.NaN;
				double maxScale = Double.NaN;
				// Value format is "min;max", e.g. "-40;40" gives -40 to 40. Any other part count
				// or an unparsable number leaves NaN and the entry is skipped.
				String[] scales = TextUtils.split((String)val, ";");
				if(scales.length == 2) {
					try {
						minScale = Double.parseDouble(scales[0]);
						maxScale = Double.parseDouble(scales[1]);
					} catch(NumberFormatException ignore) { }
				}

				// Min above max is skipped here, since setChannelRange throws when such a default
				// is applied.
				if(!Double.isNaN(minScale) && !Double.isNaN(maxScale) && minScale <= maxScale) {
					scalingDefaults.put(key.substring("scaling.".length()), new Range(minScale, maxScale));
				}
			}
		}

		putDefaults(scalingDefaults);
	}

    public final void enableChannel(int index) {
		channelEnabled.put(index, true);
	}

    public final void enableScaling(int index) {
		scalingEnabled.put(index, true);
	}

	/**
	 * Put into the hashtable of default scaling information for a signal type, add default scaling values for a list of signals.
	 * @param map A map containing SignalType.toString values to their default scaling double range.
	 * @see #findDefault(unnamed.SignalType)
	 */
	public void putDefaults(Map<String, Range> map) {
		// Existing keys are overwritten and keys absent from the map are kept; defaults are never
		// removed.
		for(String s : map.keySet()) {
			scalingDefaults.put(s, map.get(s));
		}
	}

	/**
	 * Set the minimum and maximum value for a channel and enable the channel.
	 * @param index
	 * @param minValue
	 * @param maxValue
	 */
	public void setChannelRange(int index, double minValue, double maxValue) {
		// Equal min and max are allowed.
		if (minValue > maxValue) {
			throw new RuntimeException("Min should not exceed max");
		}
		channelInfo.put(index, new Range(minValue, maxValue));
		enableChannel(index);
	}

	/**
	 * Set the scaling factor for a channel's signal, clamped to the range 0.1 to 9.0, and enable the channel's scaling.
	 * @param index
	 * @param scaling
	 */
	public void setScaling(int index, double scaling) {
		Logger.log("[BUG1] Setting signal %d scaling to %.2f", index, scaling);
		// Example: 12 is stored as 9.0 and 0 as 0.1; NaN passes through both bounds unchanged.
		channelScaling.put(index, Math.min(9.0, Math.max(0.1, scaling)));
		enableScaling(index);
	}

	/**
	 * No check that min is at most max; setChannelRange enforces that for channel ranges.
	 */
	public static class Range {
		public final double max;
		public final double min;

		public Range(double min, double max) {
			this.min = min;
			this.max = max;
		}

		public double maxValue() {
			return max;
		}

		public double minValue() {
			return min;
		}
	}
}
