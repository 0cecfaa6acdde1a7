/*
 * Holds one recording device's configuration in ordered maps: single-value parameters, channel
 * specs, serial (SPP) channel configs and BLE sensor configs, plus start schedules and EXG/EMG
 * reference lists. An instance can come from the constructor defaults, from key=value line text
 * through parseConfig, or from XML templates through parseTemplates and buildTemplate. serialize
 * writes the same line format that parseConfig reads, and roundTrip chains the two. bleMode is
 * read once at construction from shared preferences. It decides which channel keys the setters
 * create and which sensor map is consulted and written. Most channel setters remove a whole group
 * of keys before adding it again.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.talrorex.mobile.us.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceSettings {

	/**
	 * buildTemplate turns the XML TimeStamping text into this type with valueOf, so the text must
	 * be exactly "Normal" or "Aggressive", with matching case.
	 */
	public static enum TimeStampingType { Normal, Aggressive };

	/**
	 * Selects which label array getOptionLabels returns.
	 */
	public enum ConfigOption { PressureSensor, BatteryType, BatteryTypeA1, OximeterType, UserInterface, EegReferences };

	/**
	 * Keys in singleValueParams. serialize writes each one as key=value, and parseConfig puts any
	 * single-valued line back under its key, so these strings are part of the text format.
	 */
	public static final String recordingIdKey = "RecordingID";
	public static final String versionKey = "Version";
	public static final String languageKey = "Language";
	public static final String timestampPeriodKey = "TimestampPeriod";
	public static final String uiLevelKey = "UserInterface";
	public static final String batteryTypeKey = "BatteryType";
	public static final String templateIdKey = "TemplateID";
	public static final String templateStudyTypeKey = "StudyType";
	public static final String templateCommonReferenceKey = "CommonReference";

	/**
	 * Resource ids that getOptionLabels resolves to strings. The position of each label is the
	 * code that getPressureSensorType returns and setPressureChannels takes.
	 */
	public static final int[] pressureSensorLabels =  { R.string.none, R.string.configoverview_pressure_nasal, R.string.configoverview_pressure_mask, R.string.configoverview_pressure_mask_and_cannula  };
	/**
	 * Label ids in the same order as batteryTypes, so a label position picks the stored battery
	 * name.
	 */
	public static final int[] batteryTypeLabels = { R.string.configbattery_alkaline, R.string.configbattery_lithium, R.string.configbattery_nimh  };
	/**
	 * Label ids in the same order as batteryTypesA1.
	 */
	public static final int[] batteryTypeA1Labels = { R.string.configbattery_lithium, R.string.configbattery_nimh  };
	/**
	 * Channel display names, not channel keys. getExgReferenceKeys looks them up with
	 * findChannelKeyByName when no EXG references have been set.
	 */
	public static final String[] defaultExgReferences = new String[]{ "M1", "M2" };
	/**
	 * getEegReferenceLabels joins each pair with ", ", which gives "M1, M2" at position 0, and
	 * getEegReferencePair returns the pair at that same position.
	 */
	public static final String[][] eegReferencePairs = new String[][] {
		new String[] { "M1", "M2" }, new String[] { "O1", "O2" }, new String[] { "C3", "C4" }, new String[] { "F3", "F4" }
	};
	/**
	 * Oximeter choice labels, with "none" at position 0.
	 */
	public static final int[] oximeterLabels = new int[] { R.string.none, R.string.devicename_nonin4100, R.string.devicename_nonin3150 };
	/**
	 * Shared formatter for start times. The pattern has no separators or time zone: year, month,
	 * day, a literal T, then 24-hour hours, minutes and seconds.
	 */
	public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);

	/**
	 * setUserInterface accepts exactly these values (case-sensitive), and getOptionLabels returns
	 * this array itself for UserInterface.
	 */
	public static final String[] uiLevels = new String[] { "Minimal", "Standard", "Extended"  };
	/**
	 * setBatteryType accepts only these exact strings and throws for any other non-null value.
	 */
	public static final String[] batteryTypes = new String[] { "Alkaline", "Lithium", "NiMH"  };
	public static final String[] batteryTypesA1 = new String[] { "Lithium", "NiMH"  };

	/**
	 * Internal device names. findSppKeyByDevice matches them against SppConfig names, and
	 * getDeviceDisplayName maps them to localized labels.
	 */
	private static final String deviceNonin3150Name = "TalroRex.Nonin3150Oximeter";
	private static final String deviceNonin4100Name = "TalroRex.Nonin410Oximeter";
	private static final String deviceResMedSerialAdapterName = "TalroRex.ResMedSerialAdapter";
	private static final String deviceResMedAirsenseAdapterName = "TalroRex.ResMedS10";
	private static final String deviceNoninRespSenseName = "TalroRex.NoninRespSense";
	private static final String deviceSdmName = "TalroRex.SenTecSDM";
	private static final String deviceRadiometerCombimName = "TalroRex.RadiometerTCM4";
	private static final String deviceRadiometerToscaName = "TalroRex.RadiometerTCM40";

	/**
	 * Channel keys used as EXG references. parseConfig appends to it and setExgReferences replaces
	 * it. Order matters because isSameAs compares position by position.
	 */
	public final ArrayList<String> exgReferences = new ArrayList<String>();
	public final ArrayList<String> emgReferences = new ArrayList<String>();
	/**
	 * Scheduled recordings. serialize writes them in list order as one StartTime line.
	 */
	public final ArrayList<AutoRecordingSetup> startTimes = new ArrayList<AutoRecordingSetup>();

	/**
	 * Channel specs by key. LinkedHashMap keeps insertion order, so serialize writes channels in
	 * the order they were added. Putting an existing key again keeps its old position, while the
	 * remove-then-put setters move their keys to the end.
	 */
	public final LinkedHashMap<String, ChannelSpec> channelConfigs = new LinkedHashMap<String, ChannelSpec>();
	/**
	 * Serial channel configs. Keys must pass setSppChannel's check (SPP1 to SPP9); parseConfig,
	 * buildTemplate and setOximeterDevice all insert through that method.
	 */
	public final LinkedHashMap<String, SppConfig> sppChannelConfigs = new LinkedHashMap<String, SppConfig>();
	/**
	 * BLE sensor configs. parseConfig fills it only in BLE mode, and serialize writes it only in
	 * BLE mode.
	 */
	public final LinkedHashMap<String, BleSensorConfig> bleSensors = new LinkedHashMap<String, BleSensorConfig>();

	/**
	 * Every single-valued config line lands here, including keys this class never reads, so
	 * serialize writes unknown keys back out unchanged.
	 */
	public final LinkedHashMap<String, String> singleValueParams = new LinkedHashMap<String, String>();
	/**
	 * Fixed at construction. A settings object does not follow later changes to the preference.
	 */
	public final boolean bleMode;

	public String deviceType = null;
	public String name = null;
	public String description = null;

	/**
	 * Shared signal types used to build channels. getPressureSensorType and findChannelMatch
	 * compare them with equals against ChannelSpec.channelType.
	 */
	public static final SignalType voltageBluetooth = new SignalType("Voltage", "Bluetooth");
	public static final SignalType voltageCore = new SignalType("Voltage", "Core");
	public static final SignalType voltageBattery = new SignalType("Voltage", "Battery");

	public static final SignalType respRipAbdomenRaw = new SignalType("Resp.RIPRaw", "Abdomen");
	public static final SignalType respRipThoraxRaw = new SignalType("Resp.RIPRaw", "Thorax");
	public static final SignalType respMovementAbdomen = new SignalType("Resp.Movement", "Inductive.Abdomen");
	public static final SignalType respMovementThorax = new SignalType("Resp.Movement", "Inductive.Thorax");
	public static final SignalType respInductanceAbdomen = new SignalType("Resp.Inductance", "Abdomen");
	public static final SignalType respInductanceThorax = new SignalType("Resp.Inductance", "Thorax");
	public static final SignalType respPressureNasalCannula = new SignalType("Resp.Pressure", "Cannula.Nasal");
	public static final SignalType respPressureRaw = new SignalType("Resp.Pressure", "Raw");
	public static final SignalType respPressureRawNasal = new SignalType("Resp.Pressure", "Raw.Nasal");
	public static final SignalType respPressureRawMask = new SignalType("Resp.Pressure", "Raw.Mask");
	public static final SignalType respPressureMask = new SignalType("Resp.Pressure", "Mask");
	public static final SignalType pleth = new SignalType("Pleth");
	public static final SignalType spo2Averaged = new SignalType("SpO2.Averaged", "SpO2.BeatBeat");
	public static final SignalType snoreEnvelopeAudio = new SignalType("Snore.Envelope", "Audio");
	public static final SignalType audioRespiratory = new SignalType("Audio", "Respiratory");
	public static final SignalType ecg = new SignalType("ECG");
	public static final SignalType ekg = new SignalType("EKG");
	public static final SignalType emgTibialisLeftLeg = new SignalType("EMG.Tibialis", "Leg.Left");
	public static final SignalType emgTibialisRightLeg = new SignalType("EMG.Tibialis", "Leg.Right");

	public static final SignalType wristOxPulse = new SignalType("WristOx", "Pulse");
	public static final SignalType wristOxSpo2 = new SignalType("WristOx", "SpO2");

	public static final SignalType noninRespSenseRespiratory = new SignalType("NoninRespSense", "Respiratory");
	public static final SignalType noninRespSenseCo2 = new SignalType("NoninRespSense", "CO2");

	public static final SignalType respFlowTempNasalOral = new SignalType("Resp.FlowTemp", "Thermocouple.NasalOral");
	public static final SignalType respFlowTempNasal = new SignalType("Resp.FlowTemp", "Thermocouple.Nasal");
	public static final SignalType respFlowTempNasalAlt = new SignalType("Resp.FlowTemp", "Thermocouple.Nasal");

	public static final SignalType resmedCpapFlow = new SignalType("ResmedCpap", "Flow");
	public static final SignalType resmedCpapLeak = new SignalType("ResmedCpap", "Leak");
	public static final SignalType resmedCpapPressure = new SignalType("ResmedCpap", "Pressure");

	public static final SignalType resmedCpapSnore = new SignalType("ResmedCpap", "Snore");

	public static final SignalType resmedAirsenseFlow = new SignalType("ResmedAirsense", "Flow");
	public static final SignalType resmedAirsenseLeak = new SignalType("ResmedAirsense", "Leak");
	public static final SignalType resmedAirsensePressure = new SignalType("ResmedAirsense", "Pressure");

	/**
	 * Impedance types. buildTemplate builds the same kind of type by putting "Imp." before a
	 * channel's Type text.
	 */
	public static final SignalType impEkg = new SignalType("Imp.EKG");
	public static final SignalType impEcg = new SignalType("Imp.ECG");
	public static final SignalType impEmgTibialisLeftLeg = new SignalType("Imp.EMG.Tibialis", "Leg.Left");
	public static final SignalType impEmgTibialisRightLeg = new SignalType("Imp.EMG.Tibialis", "Leg.Right");

	public static final SignalType eegF3 = new SignalType("EEG", "F3");
	public static final SignalType eegF4 = new SignalType("EEG", "F4");
	public static final SignalType eegF7 = new SignalType("EEG", "F7");
	public static final SignalType eegF8 = new SignalType("EEG", "F8");
	public static final SignalType eegFz = new SignalType("EEG", "Fz");
	public static final SignalType eegC3 = new SignalType("EEG", "C3");
	public static final SignalType eegC4 = new SignalType("EEG", "C4");
	public static final SignalType eegCz = new SignalType("EEG", "Cz");
	public static final SignalType eegT3 = new SignalType("EEG", "T3");
	public static final SignalType eegT4 = new SignalType("EEG", "T4");
	public static final SignalType eegT5 = new SignalType("EEG", "T5");
	public static final SignalType eegT6 = new SignalType("EEG", "T6");
	public static final SignalType eegO1 = new SignalType("EEG", "O1");
	public static final SignalType eegO2 = new SignalType("EEG", "O2");
	public static final SignalType eogE1 = new SignalType("EOG", "E1");
	public static final SignalType eogE2 = new SignalType("EOG", "E2");
	public static final SignalType eegM1 = new SignalType("EEG", "M1");
	public static final SignalType eegM2 = new SignalType("EEG", "M2");
	public static final SignalType eegFp1 = new SignalType("EEG", "Fp1");
	public static final SignalType eegFp2 = new SignalType("EEG", "Fp2");
	public static final SignalType eegP3 = new SignalType("EEG", "P3");
	public static final SignalType eegP4 = new SignalType("EEG", "P4");
	public static final SignalType eegPz = new SignalType("EEG", "Pz");
	public static final SignalType emgSubmentalF = new SignalType("EMG.Submental", "F");
	public static final SignalType emgSubmental1 = new SignalType("EMG.Submental", "1");
	public static final SignalType emgSubmental2 = new SignalType("EMG.Submental", "2");

	public static final SignalType impEegFz = new SignalType("Imp.EEG", "Fz");
	public static final SignalType impEegFp1 = new SignalType("Imp.EEG", "Fp1");
	public static final SignalType impEegFp2 = new SignalType("Imp.EEG", "Fp2");
	public static final SignalType impEegF3 = new SignalType("Imp.EEG", "F3");
	public static final SignalType impEegF4 = new SignalType("Imp.EEG", "F4");
	public static final SignalType impEegF7 = new SignalType("Imp.EEG", "F7");
	public static final SignalType impEegF8 = new SignalType("Imp.EEG", "F8");
	public static final SignalType impEegT3 = new SignalType("Imp.EEG", "T3");
	public static final SignalType impEegT4 = new SignalType("Imp.EEG", "T4");
	public static final SignalType impEegT5 = new SignalType("Imp.EEG", "T5");
	public static final SignalType impEegT6 = new SignalType("Imp.EEG", "T6");
	public static final SignalType impEegC3 = new SignalType("Imp.EEG", "C3");
	public static final SignalType impEegC4 = new SignalType("Imp.EEG", "C4");
	public static final SignalType impEegCz = new SignalType("Imp.EEG", "Cz");
	public static final SignalType impEegP3 = new SignalType("Imp.EEG", "P3");
	public static final SignalType impEegP4 = new SignalType("Imp.EEG", "P4");
	public static final SignalType impEegPz = new SignalType("Imp.EEG", "Pz");
	public static final SignalType impEegO1 = new SignalType("Imp.EEG", "O1");
	public static final SignalType impEegO2 = new SignalType("Imp.EEG", "O2");
	public static final SignalType impEogE1 = new SignalType("Imp.EOG", "E1");
	public static final SignalType impEogE2 = new SignalType("Imp.EOG", "E2");
	public static final SignalType impEegM1 = new SignalType("Imp.EEG", "M1");
	public static final SignalType impEegM2 = new SignalType("Imp.EEG", "M2");
	public static final SignalType impEmgSubmentalF = new SignalType("Imp.EMG.Submental", "F");
	public static final SignalType impEmgSubmental1 = new SignalType("Imp.EMG.Submental", "1");
	public static final SignalType impEmgSubmental2 = new SignalType("Imp.EMG.Submental", "2");

	/**
	 * The setters below run before bleMode is assigned. Each one either gets false, which makes it
	 * return before reading bleMode, or does not read bleMode at all, so none sees the
	 * still-unassigned flag. New calls added here must keep that property. The defaults give an
	 * object with no channels, and singleValueParams starts in the order Version, RecordingID,
	 * Language, UserInterface, CommonReference. serialize writes those keys first in that order.
	 */
	public DeviceSettings(Context context) {
		setVersion(3);
		resetRecordingId();
		setLanguage("en");
		setAccelerometer(false);
		setRespChannels(false);
		setAudioLevel(false);
		setAudioChannel(context, false);
		setSimpleUi(true);
		setCommonReference(false);

		// Reads the "conn.meta.isble" flag from the private "conn.meta" preferences and defaults
		// to false when it is not set.
		bleMode = (context.getSharedPreferences("conn.meta", Context.MODE_PRIVATE).getBoolean("conn.meta.isble", false));
	}

	/**
	 * Stored as text, so version 3 becomes "Version=3" when serialized.
	 */
	public void setVersion(int version) {
		singleValueParams.put(versionKey, String.valueOf(version));
	}

	/**
	 * && binds tighter than ||, so this is true when all four AC/DC keys are present or when both
	 * raw keys are present. A partial set gives false.
	 */
	public boolean hasRipChannels() {
		return channelConfigs.containsKey("AbdomenAC") && channelConfigs.containsKey("ThoraxAC")
				&& channelConfigs.containsKey("AbdomenDC") && channelConfigs.containsKey("ThoraxDC")
				|| channelConfigs.containsKey("RipAbdomenRaw") && channelConfigs.containsKey("RipThoraxRaw");
	}

	/**
	 * True when any channel key starting with "BP" carries the ECG or EKG type.
	 */
	public boolean hasBpChannel() {
		return findChannelMatch(ecg, "BP") != null || findChannelMatch(ekg, "BP") != null;
	}

	public boolean hasLeftLegBp() {
		return findChannelMatch(emgTibialisLeftLeg, "BP") != null;
	}

	public boolean hasRightLegBp() {
		return findChannelMatch(emgTibialisRightLeg, "BP") != null;
	}

	/**
	 * Starts from a constructor-default object, so default parameters such as Version, Language
	 * and a fresh random RecordingID stay unless the text overrides them. Each line is split at
	 * '#', '=' and ';'. Only the text between the first and second '=' is used as the value.
	 * Special keys are handled first, and any other key becomes a parameter or a channel spec.
	 * serialize joins lines with "\r\n", and splitting on "\n" leaves a trailing "\r" that the
	 * trim on the comment-free part removes.
	 */
	public static DeviceSettings parseConfig(Context context, String config) {
		DeviceSettings ret = new DeviceSettings(context);

		String[] lines = TextUtils.split(config.trim(), "\n");

		for (String line : lines) {
			String[] noComment = TextUtils.split(line, "#");
			// TextUtils.split returns an empty array for an empty string, so blank lines are
			// skipped here.
			if (noComment.length == 0) { continue; }
			String scLine = noComment[0].trim();
			String[] lineParts = TextUtils.split(scLine, "=");
			//Ignore lines that do not contain at least two elements separated by a =
			if (lineParts.length <= 1) { continue; }
			String key = lineParts[0];
			// A value without ';' gives one element. The number of elements decides below between
			// a single parameter and a channel spec.
			String[] values = TextUtils.split(lineParts[1], ";");
			// Each value has the form "timestamp:duration". ":3600" gives no start time and 3600
			// seconds, and a timestamp alone gives duration 0. This is the reverse of
			// AutoRecordingSetup.toConfigString.
			if ("StartTime".equals(key)) {
				for (String v : values) {
					Logger.debug("Time Value item: %s", v);
					String[] datetimeDuration = TextUtils.split(v, ":");
					Calendar cal = null;
					if (!TextUtils.isEmpty(datetimeDuration[0])) {
						ParsePosition pp = new ParsePosition(0);
						cal = Calendar.getInstance();
						cal.setTimeInMillis(timestampFormat.parse(datetimeDuration[0], pp).getTime());
					}

					int duration = 0;
					if (datetimeDuration.length>1 && datetimeDuration[1]!=null) {
						duration = Integer.valueOf(datetimeDuration[1]);
					}
					ret.startTimes.add(new AutoRecordingSetup(cal, duration));
				}
			}
			else if (recordingIdKey.equals(key)) {
				// A RecordingID line with several values is ignored, which keeps the random id
				// from the constructor.
				if (values.length == 1) { ret.setRecordingId(values[0]); }
			}
			else if (key.equals("EXGReference")) {
				// Appends rather than replaces. On a new object the list starts empty, so the
				// result is just the parsed keys.
				ret.exgReferences.addAll(Arrays.asList(values));
			}
			else if (key.equals("EMGReference")) {
				ret.emgReferences.addAll(Arrays.asList(values));
			}
			else if (key.startsWith("SPP") && !ret.bleMode) {
				// SppConfig.parse gets the whole raw value, not the ';'-split parts. On a parse
				// error the line is logged and skipped.
				try { ret.setSppChannel(key, SppConfig.parse(lineParts[1])); }
				catch (SppConfig.ConfigException e) {
					Logger.error("Error parsing SSP channel: %s", key);
					e.printStackTrace();
				}
			}
			else if (key.startsWith("BLE_Sensor") && ret.bleMode) {
				Logger.debug("BLE_Sensor %b ", ret.bleMode);
				// A sensor line with a blank value adds nothing.
				if (lineParts[1] != null && lineParts[1].trim().length()>0) {
					try {
						ret.bleSensors.put(key, BleSensorConfig.parse(lineParts[1]));
					} catch (BleSensorConfig.BleSensorConfigException e) {
						Logger.exception(e);
					}
				}
			}
			else {
				// For example "BatteryType=Lithium" becomes a parameter. A value with two or more
				// ';' parts is parsed as a ChannelSpec from the raw text, and a format error logs
				// the line and drops it.
				if (values.length == 1) { ret.singleValueParams.put(key, values[0]); }
				else {
					try {
						ChannelSpec spec = new ChannelSpec(lineParts[1]);
						ret.channelConfigs.put(key, spec);
					}
					catch (SignalType.SignalFormatException e) { Logger.error("Config line contained invalid signal type, line: %s", lineParts[1]); }
					catch (ChannelSpec.SpecFormatException e) { Logger.error("Invalid config line, line: %s", lineParts[1]); }
				}
			}
		}

		return ret;
	}

	/**
	 * One scheduled recording. startTime may be null, meaning no fixed start, and durationSec 0
	 * means no duration is written.
	 */
	public static class AutoRecordingSetup {
		public final Calendar startTime;
		public final int durationSec;

		public AutoRecordingSetup(Calendar startTime, int durationSec) {
			this.startTime = startTime;
			this.durationSec = durationSec;
		}
		/**
		 * A start time with duration 3600 gives "<timestamp>:3600". A start time with duration 0
		 * gives just the timestamp. A null start with 3600 gives ":3600", and a null start with 0
		 * gives an empty string.
		 */
		public String toConfigString(){
			String timeStr = (startTime!=null) ? timestampFormat.format(startTime.getTime()) : "";
			String durStr = (durationSec>0) ? String.valueOf(durationSec) : null;
			return durStr != null ? String.format("%s:%s", timeStr, durStr) : timeStr;
		}

		/**
		 * Start times are compared through their formatted text, so two calendars in the same
		 * second match even if their milliseconds differ. Two null start times also match.
		 */
		public boolean isSameAs(AutoRecordingSetup other) {
			if (other == null) {return false;}
			if (this.startTime == null) {
				if (other.startTime != null) {return false;}
			}
			else {
				if (other.startTime == null) {return false;}
				String time = timestampFormat.format(this.startTime.getTime());
				String otherTime = timestampFormat.format(other.startTime.getTime());
				if (!time.equals(otherTime)) {return false;}
			}
			if (this.durationSec != other.durationSec) {return false;}
			return true;
		}

		@Override
		public String toString() {
			return "AutomaticRecordingSetup{startCal="+startTime+", durationSec="+durationSec+"}";
		}
	}

	/**
	 * Returns the shared static formatter itself, not a new instance.
	 */
	public static SimpleDateFormat getTimestampFormat() {
		return timestampFormat;
	}

	/**
	 * Thrown for templates that are missing required fields, have unparsable numbers or timestamp
	 * types, or leave tags open.
	 */
	public static final class TemplateException extends Exception {
		private static final long serialVersionUID = -6084604884393579579L;
		public TemplateException(String message) { super(message); }
	}

	/**
	 * Walks the XML with a pull parser and keeps a stack of open tag names. The stack size is the
	 * current depth, and get(i) is the ancestor at depth i+1: RecordingTemplates at 0,
	 * RecordingTemplate at 1, a section such as Channels, References, SPPChannels or Properties at
	 * 2, an entry at 3, and so on. Start tags create per-entry maps, text events fill them, and
	 * end tags move finished entries into per-template lists. When a RecordingTemplate closes,
	 * buildTemplate turns those lists into one settings object.
	 */
	public static DeviceSettings[] parseTemplates(Context context, String templateXml) throws XmlPullParserException, TemplateException {
		ArrayList<DeviceSettings> templateList = new ArrayList<DeviceSettings>();

		XmlPullParser parser = Xml.newPullParser();

		try {
			// The text is encoded to UTF-8 bytes and the same encoding is declared to the parser,
			// so both sides agree.
			byte[] tmp = templateXml.getBytes(Charsets.Utf8);
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new ByteArrayInputStream(tmp), "UTF-8");

			// Skips the prolog and whitespace to the root start tag. The loop therefore begins on
			// that START_TAG and pushes the root as stack index 0.
			parser.nextTag();

			int eventType = parser.getEventType();
			Stack<String> tagStack = new Stack<String>();

			String currentPropertyName = null;
			String currentPropertyType = null;
			String currentPropertyValue = null;

			List<Map<String, String>> channelParms = null;
			Map<String, String> channelParm = null;

			List<List<Map<String, String>>> sppStartCommands = null;
			List<Map<String, String>> sppStartCommandList = null;
			Map<String, String> sppStartCommand = null;

			List<List<Map<String, String>>> sppPullCommands = null;
			List<Map<String, String>> sppPullCommandList = null;
			Map<String, String> sppPullCommand = null;

			String[] exgChannels = null;
			String[] emgChannels = null;
			List<String> referenceChannelNames = null;
			String referenceType = null;

			Map<String, String> currentTemplate = null;
			Map<String, String> properties = null;

			List<Map<String, String>> sppChannelParms = null;
			Map<String, String> sppChannelParm = null;

			// Throws XmlPullParserException if the root element is not RecordingTemplates.
			try { parser.require(XmlPullParser.START_TAG, null, "RecordingTemplates"); }
			catch (IOException e) { e.printStackTrace(); }

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {} 
				else if (eventType == XmlPullParser.START_TAG) {
					String landedOnTag = parser.getName();
					// Every start tag is pushed, and every end tag below pops, which keeps the
					// stack size equal to the parser depth.
					tagStack.push(landedOnTag);
					// Starts new per-template collections. Reference arrays are cleared when the
					// previous template closes, not here.
					if ("RecordingTemplate".equals(landedOnTag)) {
						properties = new HashMap<String, String>();
						currentTemplate = new HashMap<String, String>();
						channelParms = new ArrayList<Map<String, String>>();
						sppChannelParms = new ArrayList<Map<String, String>>();
						sppStartCommands = new ArrayList<List<Map<String, String>>>();
						sppPullCommands = new ArrayList<List<Map<String, String>>>();
					}
					else if (tagStack.size() == 4 && "Channel".equals(landedOnTag) && "Channels".equals(tagStack.get(2))) {
						channelParm = new HashMap<String, String>();
					}
					else if (tagStack.size() == 4 && "Reference".equals(landedOnTag) && "References".equals(tagStack.get(2))) {
						referenceChannelNames = new ArrayList<String>();
					}
					else if (tagStack.size() == 4 && "SPPTemplate".equals(landedOnTag) && "SPPChannels".equals(tagStack.get(2))) {
						sppChannelParm = new HashMap<String, String>();
						sppStartCommandList = new ArrayList<Map<String, String>>();
						sppPullCommandList = new ArrayList<Map<String, String>>();

					} 
					else if (tagStack.size() == 5 && "Channel".equals(tagStack.get(3)) && "Channels".equals(tagStack.get(2))) {
						// Each child field of a Channel is registered with "" at its start tag. An
						// empty element then still counts as present in buildTemplate's null
						// check.
						channelParm.put(landedOnTag, "");
					}
					else if (tagStack.size() == 6 && "PullCommand".equals(tagStack.get(5)) && "PullCommands".equals(tagStack.get(4)) 
							&& "SPPTemplate".equals(tagStack.get(3)) && "SPPChannels".equals(tagStack.get(2))) {
						sppPullCommand = new HashMap<String, String>();
					}
					else if (tagStack.size() == 6 && "StartCommand".equals(tagStack.get(5)) && "StartCommands".equals(tagStack.get(4)) 
							&& "SPPTemplate".equals(tagStack.get(3)) && "SPPChannels".equals(tagStack.get(2))) {
						sppStartCommand = new HashMap<String, String>();
					}
					else if (tagStack.size() == 5 && "SPPTemplate".equals(tagStack.get(3)) && "SPPChannels".equals(tagStack.get(2))) {
						sppChannelParm.put(landedOnTag, "");
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					// Pops first and then checks that the closing name matches. A mismatch throws
					// an unchecked RuntimeException, not a TemplateException.
					String justPoppedTag = tagStack.pop(); 
					String currentTag = parser.getName();
					if (!justPoppedTag.equals(currentTag)) {
						throw new RuntimeException("end tag mismatch");
					}

					// After the pop the stack is RecordingTemplates, RecordingTemplate,
					// Properties, Properties, and an Item has just closed. The property is kept
					// only if Key, Type and Value were all seen. Type is required but not stored.
					// All three are reset so the next Item starts empty.
					if (tagStack.size() == 4 && "Item".equals(justPoppedTag) 
							&& "Properties".equals(tagStack.get(3)) && "Properties".equals(tagStack.get(2)) 
							&& "RecordingTemplate".equals(tagStack.get(1)) && "RecordingTemplates".equals(tagStack.get(0))) {
						if (currentPropertyName != null && currentPropertyType != null && currentPropertyValue != null) {
							properties.put(currentPropertyName, currentPropertyValue);
						}
						currentPropertyName = null;
						currentPropertyType = null;
						currentPropertyValue = null;
					}					
					// Building happens as the template closes. A TemplateException from
					// buildTemplate leaves this method and aborts the whole parse, so no partial
					// list is returned.
					if (tagStack.size() == 1 && "RecordingTemplate".equals(currentTag)) {
						DeviceSettings template = buildTemplate(context, currentTemplate, properties, channelParms, sppChannelParms, sppStartCommands, sppPullCommands, exgChannels, emgChannels);
						templateList.add(template);
						currentTemplate = null;
						properties = null;
						channelParms = null;
						sppChannelParms = null;
						sppStartCommands = null;
						sppPullCommands = null;
						exgChannels = null;
						emgChannels = null;
					}
					else if (tagStack.size() == 3 && "Channel".equals(currentTag) && "Channels".equals(tagStack.get(2))) {
						channelParms.add(channelParm);
						channelParm = null;
					}
					else if (tagStack.size() == 3 && "Reference".equals(currentTag) && "References".equals(tagStack.get(2))) {
						if (referenceChannelNames != null) {
							if (TextUtils.equals(referenceType,	"EXGReference")) {
								exgChannels = referenceChannelNames.toArray(new String[referenceChannelNames.size()]);
							}
							else if (TextUtils.equals(referenceType, "EMGReference")) {
								emgChannels = referenceChannelNames.toArray(new String[referenceChannelNames.size()]);
							}
							else { Logger.error("Unknown/null reference type: %s", ByteUtils.nullToEmpty(referenceType)); }
						}
						referenceChannelNames = null;
						referenceType = null;
					}
					else if (tagStack.size() == 5 && "PullCommand".equals(currentTag) 
							&& "PullCommands".equals(tagStack.get(4)) && "SPPTemplate".equals(tagStack.get(3)) 
							&& "SPPChannels".equals(tagStack.get(2))) {
						sppPullCommandList.add(sppPullCommand);
						sppPullCommand = null;
					}
					else if (tagStack.size() == 5 && "StartCommand".equals(currentTag) 
							&& "StartCommands".equals(tagStack.get(4)) && "SPPTemplate".equals(tagStack.get(3)) 
							&& "SPPChannels".equals(tagStack.get(2))) {
						sppStartCommandList.add(sppStartCommand);
						sppStartCommand = null;
					}
					else if (tagStack.size() == 3 && "SPPTemplate".equals(currentTag) && "SPPChannels".equals(tagStack.get(2))) {
						sppChannelParms.add(sppChannelParm);
						sppStartCommands.add(sppStartCommandList);
						sppPullCommands.add(sppPullCommandList);
						sppPullCommandList = null;
						sppStartCommandList = null;
						sppChannelParm = null;
					}
				}
				else if (eventType == XmlPullParser.TEXT) {
					// The top of the stack is the element that owns this text, and surrounding
					// whitespace is trimmed.
					String endTag = tagStack.peek();
					String text = parser.getText().trim();
					if (tagStack.size() > 1 && "RecordingTemplate".equals(tagStack.get(1))) {

						// Direct children of RecordingTemplate, such as Name, DeviceType and
						// TemplateID. Empty text is skipped, so such a field stays null and counts
						// as missing.
						if (tagStack.size() == 3 && !TextUtils.isEmpty(text)) {
							currentTemplate.put(endTag, text);
						}
						else if (tagStack.size() == 6 && "Item".equals(tagStack.get(4))
								&& "Properties".equals(tagStack.get(3)) && "Properties".equals(tagStack.get(2))) {
							if ("Key".equals(tagStack.get(5))) {
								currentPropertyName = text;
							}
							else if ("Type".equals(tagStack.get(5))) {
								currentPropertyType = text;
							}
							else if ("Value".equals(tagStack.get(5))) {
								currentPropertyValue = text;
							}
						}
						else if (tagStack.size() == 5 && "Channel".equals(tagStack.get(3))	&& "Channels".equals(tagStack.get(2))) {
							channelParm.put(endTag, text);
						}					
						else if (tagStack.size() == 5 && "Reference".equals(tagStack.get(3)) && "References".equals(tagStack.get(2)) && "Name".equals(endTag)) {
							referenceType = text;
						}
						else if (tagStack.size() == 6 && "Channels".equals(tagStack.get(4)) && "Reference".equals(tagStack.get(3))	
								&& "References".equals(tagStack.get(2)) && "Channel".equals(endTag)) {
							referenceChannelNames.add(text);
						}				
						else if (tagStack.size() == 7 && "StartCommand".equals(tagStack.get(5)) && "StartCommands".equals(tagStack.get(4)) 
								&& "SPPTemplate".equals(tagStack.get(3)) && "SPPChannels".equals(tagStack.get(2))) {
							sppStartCommand.put(endTag, text);
						}				
						else if (tagStack.size() == 7 && "PullCommand".equals(tagStack.get(5)) && "PullCommands".equals(tagStack.get(4)) 
								&& "SPPTemplate".equals(tagStack.get(3)) && "SPPChannels".equals(tagStack.get(2))) {
							sppPullCommand.put(endTag, text);
						}				
						else if (tagStack.size() == 5 && "SPPTemplate".equals(tagStack.get(3)) && "SPPChannels".equals(tagStack.get(2))) {
							sppChannelParm.put(endTag, text);
						}
					}
				}

				try { eventType = parser.next(); } 
				catch (IOException e) { e.printStackTrace(); }
			}

			// After END_DOCUMENT every tag should be closed. A nonzero depth is reported as a
			// TemplateException.
			if (parser.getDepth()!=0) {
				throw new TemplateException(String.format(Locale.US, "Invalid xml: Not all tags are closed (depth: %d)", parser.getDepth()));
			}

		}
		catch (IOException e) { e.printStackTrace(); }
		// Templates come back in document order. An IOException caught above is printed and the
		// templates built so far are returned.
		return templateList.toArray(new DeviceSettings[]{});
	} 

	/**
	 * Checks all required fields first and collects every missing name into one message, for
	 * example "Invalid template, missing parameters: TemplateID,ChannelParm: Scale". Only then
	 * does it build the object. The SPP lists are read by shared index, as parseTemplates lines
	 * them up.
	 */
	public static DeviceSettings buildTemplate(Context context, Map<String, String> currentTemplate, Map<String, String> properties,
			List<Map<String, String>> channelParms, List<Map<String, String>> sppChannelParms, List<List<Map<String, String>>> sppStartCommands,
			List<List<Map<String, String>>> sppPullCommands, String[] exgChannels, String[] emgChannels) throws TemplateException {

		ArrayList<String> missingParms = new ArrayList<String>();

		String[] requiredTemplateParms = new String[] { "Name", "DeviceType", "TemplateID" };
		for (String required : requiredTemplateParms) {
			if (currentTemplate.get(required) == null) { missingParms.add(required); }
		}

		for (Map<String, String> ftl : channelParms) {
			requiredTemplateParms = new String[] { "Name", "Label", "Unit", "Type", "ChannelNumber", "SamplingRate", "Scale", "ImpedanceCheck" };
			for (String required : requiredTemplateParms) {
				if (ftl.get(required) == null) { missingParms.add(String.format("ChannelParm: %s", required)); }
			}
		}

		for (Map<String, String> sppChannelParm : sppChannelParms) {
			requiredTemplateParms = new String[] { "TimeStamping", "StopCommand" };
			for (String required : requiredTemplateParms) {
				if (sppChannelParm.get(required) == null) { missingParms.add(String.format("SppChannelParm: %s", required)); }
			}
		}

		if (missingParms.size() > 0) {
			String majs = TextUtils.join(",", missingParms.toArray(new String[missingParms.size()]));
			throw new DeviceSettings.TemplateException(String.format("Invalid template, missing parameters: %s", majs));
		}

		// Starts from constructor defaults, including a new random RecordingID, so two builds of
		// the same XML differ in RecordingID. isSameAs checks RecordingID first.
		DeviceSettings rs = new DeviceSettings(context);
		rs.setTemplateId(currentTemplate.get("TemplateID"));
		// TimestampPeriod is set only when present, and StudyType is removed when absent.
		rs.setTimestampPeriod(currentTemplate.get("TimestampPeriod"));
		rs.setName(currentTemplate.get("Name"));
		rs.setDescription(ByteUtils.nullToEmpty(currentTemplate.get("Description")));
		rs.setStudyType(currentTemplate.get("StudyType"));
		rs.setDeviceType(currentTemplate.get("DeviceType"));

		if (properties.get("Language") != null) {
			rs.setLanguage(properties.get("Language"));
		}
		// An unknown battery name throws a RuntimeException from setBatteryType, not a
		// TemplateException.
		if (properties.get("BatteryType") != null) {
			rs.setBatteryType(properties.get("BatteryType"));
		}
		// An unknown interface level is stored as "Standard".
		if (properties.get("UserInterface") != null) {
			rs.setUserInterface(properties.get("UserInterface"));
		}

		for (Map<String, String> parms : channelParms) {
			int samplingRate;
			int useImpedance;
			try {
				// An empty element, whose value is the "" placeholder, fails here too and becomes
				// a TemplateException.
				samplingRate = Integer.parseInt(parms.get("SamplingRate"));
				useImpedance = Integer.parseInt(parms.get("ImpedanceCheck"));
			}
			catch (NumberFormatException e) { throw new DeviceSettings.TemplateException("Could not parse channelParm number"); }

			String channelKey = parms.get("Name");
			// A channel with an empty Name is skipped entirely, impedance channel included.
			if (channelKey != null && channelKey.length() > 0) {
				String label = parms.get("Label");
				
				String[] extra = null;
				
				// BP channels get extra values. The first is "Off" when IsDC is "1" and "On"
				// otherwise. Then, when ExternalPowerType is "AC" or "DC" and the value parses as
				// a number, the type and value follow. For example IsDC 0, DC, 2.5 gives
				// ["On","DC","2.5"]. A value of "abc" gives just ["On"] and logs an error.
				if (channelKey.startsWith("BP")) {
					ArrayList<String> cursedExtras = new ArrayList<>();
					
					String isDc = parms.get("IsDC");
					boolean isDcChannel = "1".equals(isDc);
					cursedExtras.add(isDcChannel ? "Off" : "On");
					
					// external power source type and value
					String externalPowerType = parms.get("ExternalPowerType");
					String externalPowerValue = parms.get("ExternalPowerValue");
					if (externalPowerType != null && externalPowerValue != null
							&& ("AC".equals(externalPowerType) || "DC".equals(externalPowerType))) {
						try {
							// Only checks that the value is a number. The original text is what
							// gets stored.
							Double.valueOf(externalPowerValue);
							cursedExtras.add(externalPowerType);
							cursedExtras.add(externalPowerValue);
						}
						catch (NumberFormatException e) {
							Logger.error("Could not parse external power source value (%s) for channel %s", externalPowerValue, channelKey);
						}
					}

					extra = new String[cursedExtras.size()];
					cursedExtras.toArray(extra);
				}
				
				ChannelSpec spec = new ChannelSpec(label, SignalType.parse(parms.get("Type")), samplingRate, parms.get("Unit"), extra);

				rs.addChannel(channelKey, spec);

				// ImpedanceCheck 1 adds a second channel under impedanceKey(channelKey), for
				// example "IMP_C3". Its type is "Imp." plus the channel's Type, at 1 sample per
				// second, in Ohm, with a label built from the impedance_label resource.
				if (useImpedance == 1) {
					String impLabel = context.getResources().getString(R.string.impedance_label, label);
					ChannelSpec impSpec = new ChannelSpec(impLabel, SignalType.parse(String.format(Locale.US, "Imp.%s", parms.get("Type"))), 1, "Ohm");
					rs.addChannel(impedanceKey(channelKey), impSpec);
				}
			}
		}

		for (int i = 0; i < sppChannelParms.size(); i++) {
			Map<String, String> parms = sppChannelParms.get(i);
			List<Map<String, String>> startCommandParms = sppStartCommands.get(i);
			List<Map<String, String>> pullCommandParms = sppPullCommands.get(i);

			TimeStampingType stampingType;
			try {
				// valueOf is case-sensitive, and a missing value also fails, becoming a
				// TemplateException.
				stampingType = TimeStampingType.valueOf(parms.get("TimeStamping"));
			}
			catch (IllegalArgumentException e) { throw new DeviceSettings.TemplateException("Could not parse timestamp type"); }

			SppConfig.ConfigItem[] startCommands = new SppConfig.ConfigItem[startCommandParms.size()];
			for (int j = 0; j < startCommands.length; j++) {
				Map<String, String> startCommand = startCommandParms.get(j);
				long delay = 0;
				// A missing or non-numeric Delay becomes 0 rather than failing the template.
				try { delay = startCommand.get("Delay")!=null ? Long.valueOf(startCommand.get("Delay")) : 0; } catch (NumberFormatException nfe) {}
				String command = startCommand.get("Command");
				startCommands[j] = new SppConfig.ConfigItem(command, delay);
			}

			SppConfig.ConfigItem[] pullCommands = new SppConfig.ConfigItem[pullCommandParms.size()];
			for (int j = 0; j < pullCommandParms.size(); j++) {
				Map<String, String> pullCommand = pullCommandParms.get(j);
				long delay = 0;
				try { delay = pullCommand.get("Delay")!=null ? Long.valueOf(pullCommand.get("Delay")) : 0; } catch (NumberFormatException nfe) {}
				String command = pullCommand.get("Command");
				pullCommands[j] = new SppConfig.ConfigItem(command, delay);
			}

			// Default of 10000 ms. Long.valueOf throws NumberFormatException for both null and bad
			// text, so both keep the default.
			long timeoutMs = 10000;
			try {
				timeoutMs = Long.valueOf(parms.get("DataTimeout"));
			} catch (NumberFormatException nfe) {}

			// DeviceID becomes the SppConfig name, which is what findSppKeyByDevice matches. Both
			// address arguments start empty.
			SppConfig sppConfig = new SppConfig(parms.get("DeviceID"), "", "", stampingType, startCommands, pullCommands, parms.get("StopCommand"), timeoutMs);
			// Keys are numbered by the count so far, giving SPP1, SPP2 and so on in document
			// order. setSppChannel accepts only SPP1 to SPP9, so a tenth SPPTemplate throws.
			String sppKey = String.format(Locale.US, "SPP%d", rs.getSppKeys().length + 1);
			rs.setSppChannel(sppKey, sppConfig);
		}

		// The fallback looks up channels labelled M1 and M2, so it must run after the channels
		// above have been added.
		if (exgChannels != null) { rs.setExgReferences(exgChannels); }
		else { rs.setExgReferences(rs.getExgReferenceKeys()); }

		// With no EMG reference in the template, the EMG list stays empty.
		if (emgChannels != null) { rs.setEmgReferences(emgChannels); }

		return rs;
	}

	/**
	 * Decompresses the whole input into a string before parsing. The stream is closed even when
	 * reading fails, and null input is reported as an IOException.
	 */
	public static DeviceSettings[] parseGzipTemplates(Context context, byte[] gzipTemplates) throws IOException, XmlPullParserException, TemplateException {
		if (gzipTemplates == null) { throw new IOException("Input bytes were null"); }
		InputStream is = new GZIPInputStream(new ByteArrayInputStream(gzipTemplates));
		String plainTemplates;
		try { plainTemplates = ByteUtils.readString(is, Charsets.Utf8); }
		finally { is.close(); }
		return parseTemplates(context, plainTemplates);
	}

	/**
	 * "C3" becomes "IMP_C3".
	 */
	public static String impedanceKey(String channelKey) {
		return String.format(Locale.US, "IMP_%s", channelKey);
	}

	/**
	 * Maps an internal device name to its localized label. Null or unknown names get the "unknown"
	 * string, with -1 marking no match.
	 */
	public static String getDeviceDisplayName(Context context, String deviceName) {
		int labelId;
		if (deviceRadiometerToscaName.equals(deviceName)) { labelId = R.string.devicename_radiometer_tosca; }
		else if (deviceRadiometerCombimName.equals(deviceName)) { labelId = R.string.devicename_radiometer_combim; }
		else if (deviceNonin3150Name.equals(deviceName)) { labelId = R.string.devicename_nonin3150; }
		else if (deviceNonin4100Name.equals(deviceName)) { labelId = R.string.devicename_nonin4100; }
		else if (deviceResMedSerialAdapterName.equals(deviceName)) { labelId = R.string.devicename_resmed_serialadapter; }
		else if (deviceNoninRespSenseName.equals(deviceName)) { labelId = R.string.devicename_nonin_respsense; }
		else if (deviceSdmName.equals(deviceName)) { labelId = R.string.devicename_sentec_sdm; }
		else if (deviceResMedAirsenseAdapterName.equals(deviceName)) { labelId = R.string.devicename_resmed_airsenseadapter; }
		else { labelId = -1; }

		if (labelId > -1) { return context.getResources().getString(labelId); }
		return context.getResources().getString(R.string.unknown);
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * Checks in a fixed order: RecordingID, parameters, channels, SPP configs, start times, then
	 * reference lists. It logs the first difference and returns false there. Maps are compared by
	 * key and lists by position, so the same references in a different order count as different.
	 * BLE sensors, name, description and device type are not compared.
	 */
	public boolean isSameAs(DeviceSettings other) {

		if (!getRecordingId().equals(other.getRecordingId())) { Logger.info("GUIDs not identical, my: %s, other: %s", getRecordingId(), other.getRecordingId()); return false; }
		if (singleValueParams.size() != other.singleValueParams.size()) { Logger.info("singleValueChannelParms not same size, my: %d, other: %d", singleValueParams.size(), other.singleValueParams.size()); return false; }

		for (String key : singleValueParams.keySet()) {
			// Language values are excluded from this comparison, but Language still counts toward
			// the size check above.
			if (!key.equals(languageKey) && !TextUtils.equals(singleValueParams.get(key), other.singleValueParams.get(key))) {
				Logger.info("singleValueChannelParm not same, key: %s, my: %s, other: %s", key, singleValueParams.get(key), other.singleValueParams.get(key)); return false;
			}
		}

		if (channelConfigs.size() != other.channelConfigs.size()) { Logger.info("channelConfigs.size() not same, my: %d, other: %d", channelConfigs.size(), other.channelConfigs.size()); return false; }
		for (String key : channelConfigs.keySet()) {
			ChannelSpec cs = channelConfigs.get(key);
			if (!other.channelConfigs.containsKey(key)) { Logger.info("channelConfigs: other did not have key: %s", key); return false; }
			if (!other.channelConfigs.get(key).matches(cs)) {
				Logger.info("channelConfigs not same: key: %s, my: %s, other: %s", key, channelConfigs.get(key).toString(), cs.toString());
				return false; }
		}

		if (sppChannelConfigs.size() != other.sppChannelConfigs.size()) { Logger.info("sppChannelConfigs.size() not same: my: %d, other: %d", sppChannelConfigs.size(), other.sppChannelConfigs.size()); return false; }
		for (String key : sppChannelConfigs.keySet()) {
			SppConfig config = sppChannelConfigs.get(key);
			if (!other.sppChannelConfigs.containsKey(key)) { Logger.info("sppChannelConfigs: other does not have key: %s", key); return false; }
			if (!other.sppChannelConfigs.get(key).isSameAs(config)) {
				Logger.info("sppChannelConfigs not same: key: %s, my: %s, other: %s", key, sppChannelConfigs.get(key).toString(), other.sppChannelConfigs.get(key).toString());
				return false;
			}
		}

		if (startTimes.size() != other.startTimes.size()) { Logger.info("startTimes.size() not identical: my: %d, other: %d", startTimes.size(), other.startTimes.size()); return false; }
		for (int i = 0; i < startTimes.size(); i++) {
			if (!startTimes.get(i).isSameAs(other.startTimes.get(i))) { Logger.info("startTimes(%d) not identical: my: %s, other: %s", i, startTimes.get(i).toString(), other.startTimes.get(i).toString()); return false; }
		}

		if (exgReferences.size() != other.exgReferences.size()) { Logger.info("exgReferences.size() not identical: my: %d, other: %d", exgReferences.size(), other.exgReferences.size()); return false; }
		for (int i = 0; i < exgReferences.size(); i++) {
			if (!exgReferences.get(i).equals(other.exgReferences.get(i))) {	Logger.info("exgReferences(%d) not identical: my: %s, other: %s", i, exgReferences.get(i), other.exgReferences.get(i));	return false; }
		}

		if (emgReferences.size() != other.emgReferences.size()) { Logger.info("emgReferences.size() not identical: my: %d, other: %d", emgReferences.size(), other.emgReferences.size()); return false; }
		for (int i = 0; i < emgReferences.size(); i++) {
			if (!emgReferences.get(i).equals(other.emgReferences.get(i))) {	Logger.info("emgReferences(%d) not identical: my: %s, other: %s", i, emgReferences.get(i), other.emgReferences.get(i)); return false; }
		}

		return true;
	}

	/**
	 * Returns null for a key that is not configured.
	 */
	public ChannelSpec getChannel(String channelKey) {
		return channelConfigs.get(channelKey);
	}

	/**
	 * A null spec removes the key. Otherwise an existing key is replaced in its original position.
	 */
	public void setChannel(String channelKey, ChannelSpec spec) {
		if (spec == null) { channelConfigs.remove(channelKey); }
		else {
			channelConfigs.put(channelKey, spec);
		}
	}

	/**
	 * Unlike setChannel, a null spec is stored as a value.
	 */
	public void addChannel(String channelKey, ChannelSpec spec) {
		channelConfigs.put(channelKey, spec);
	}

	public SppConfig getSppChannel(String channelKey) {
		return sppChannelConfigs.get(channelKey);
	}

	/**
	 * A snapshot in insertion order. Later changes to the map do not affect the returned array.
	 */
	public String[] getSppKeys() {
		return sppChannelConfigs.keySet().toArray(new String[0]);
	}

	/**
	 * In BLE mode this is the deviceId of the first oximeter sensor. Otherwise it is the primary
	 * address of the SPP entry whose name matches either oximeter device name. hasOximeter depends
	 * on this, so an SPP oximeter whose primary address was cleared (by clearSchedules, for
	 * example) counts as no oximeter.
	 */
	public String getOximeterDeviceId() {

		if (bleMode) {
			BleSensorConfig nonin = findBleOximeter();

			return nonin != null ? nonin.deviceId : null;
		}

		String noninKey = findOximeterKey();
		if (noninKey != null) {
			SppConfig sppConf = getSppChannel(noninKey);
			return sppConf.getPrimaryAddress();
		}
		return null;
	}

	/**
	 * The check is case-sensitive, so "extended" or null is stored as "Standard".
	 */
	public void setUserInterface(String value) {
		String actualValue = value;
		if (!"Minimal".equals(value) && !"Standard".equals(value) && !"Extended".equals(value)) { actualValue = "Standard"; }
		singleValueParams.put(uiLevelKey, actualValue);
	}

	/**
	 * Unlike the constructor, this enables audio, loudness, respiration and accelerometer channels
	 * and sets Lithium battery. bleMode is already set here, so the respiration keys follow the
	 * mode. RecordingID, pressure, SPP channels and references are not touched.
	 */
	public void resetToDefaults(Context context) {
		setAudioChannel(context, true);
		setAudioLevel(true);
		setRespChannels(true);
		setSimpleUi(true);
		setAccelerometer(true);
		setBatteryType("Lithium"); 
		setLanguage("en");
		setCommonReference(false);
	}

	public String getBatteryType() {
		return singleValueParams.get(batteryTypeKey);
	}

	/**
	 * Null removes the parameter. Any string not in batteryTypes throws.
	 */
	public void setBatteryType(String type) {
		if (type == null) { singleValueParams.remove(batteryTypeKey); }
		else {
			boolean ok = false;
			for (String okType : batteryTypes) {
				if (okType.equals(type)) { ok = true; break; }
			}
			if (!ok) { throw new RuntimeException(String.format("Illegal battery type: %s", type)); }
			singleValueParams.put(batteryTypeKey, type);
		}
	}

	// 0: none, 1: nasal, 2: mask, 3: mask and cannula (indices of pressureSensorLabels)
	public int getPressureSensorType() {
		// In BLE mode there is only one PressureDC channel, and its signal type carries the sensor
		// kind.
		if (bleMode) {
			if (channelConfigs.containsKey("PressureDC")) {
				ChannelSpec spec = channelConfigs.get("PressureDC");
				if (spec != null) {
					if (spec.channelType.equals(respPressureRaw)) {
						return 3;
					} else if (spec.channelType.equals(respPressureRawNasal)) {
						return 1;
					} else if (spec.channelType.equals(respPressureRawMask)) {
						return 2;
					}
				}
			}
		}
		else {
			// Outside BLE mode the keys themselves carry the kind: AC is nasal, DC is mask, and
			// both means mask and cannula.
			if (channelConfigs.containsKey("PressureDC") && channelConfigs.containsKey("PressureAC")) { return 3; }
			else if (channelConfigs.containsKey("PressureDC")) { return 2; }
			else if (channelConfigs.containsKey("PressureAC")) { return 1; }
		}

		return 0;
	}
	/**
	 * Both pressure keys are removed first, so code 0 just clears them. In BLE mode any code other
	 * than 1 or 2 uses the generic raw type, so code 3 gives respPressureRaw, which
	 * getPressureSensorType reads back as 3.
	 */
	public void setPressureChannels(Context context, int pressureSensorType) {
		channelConfigs.remove("PressureDC");
		channelConfigs.remove("PressureAC");

		if (pressureSensorType == 0) { return; }

		if (bleMode) {
			SignalType signalType = respPressureRaw;
			if (pressureSensorType == 1) {
				signalType = respPressureRawNasal;
			} else if (pressureSensorType == 2) {
				signalType = respPressureRawMask;
			}
			channelConfigs.put("PressureDC", new ChannelSpec("Raw Pressure", signalType, 200, "cmH2O"));
		} else {
			if (pressureSensorType == 1 || pressureSensorType == 3) {
				String name = context.getString(R.string.signalname_nasalpressure);
				channelConfigs.put("PressureAC", new ChannelSpec(name, respPressureNasalCannula, 200, "cmH2O"));
			}
			if (pressureSensorType == 2 || pressureSensorType == 3) {
				String name = context.getString(R.string.signalname_maskpressure);
				channelConfigs.put("PressureDC", new ChannelSpec(name, respPressureMask, 200, "cmH2O"));
			}
		}
	}

	/**
	 * True only when an Audio channel is present and not null.
	 */
	public boolean hasAudio() { return channelConfigs.get("Audio") != null; }
	/**
	 * Audio at 8000 samples per second, with a localized label.
	 */
	public void setAudioChannel(Context context, boolean use) {
		channelConfigs.remove("Audio");
		if (!use) { return; }
		SignalType type = new SignalType("Audio", "Respiratory");
		channelConfigs.put("Audio", new ChannelSpec(context.getString(R.string.audio), type, 8000, "V"));
	}

	/**
	 * A loudness channel at 20 samples per second.
	 */
	public void setAudioLevel(boolean use) {
		channelConfigs.remove("AudioLevel");
		if (!use) { return; }

		SignalType type = new SignalType("Audio", "Level");
		channelConfigs.put("AudioLevel", new ChannelSpec("Loudness", type, 20, "V"));
	}

	/**
	 * Returns a new array, so changing it does not change the schedule.
	 */
	public AutoRecordingSetup[] getStartTimes() {
		return startTimes.toArray(new AutoRecordingSetup[]{});
	}

	/**
	 * Replaces the whole schedule, and an empty array clears it.
	 */
	public void setStartTimes(AutoRecordingSetup[] startTimes) {
		this.startTimes.clear();
		if (startTimes.length > 0) { this.startTimes.addAll(Arrays.asList(startTimes)); }
	}

	/**
	 * Three accelerometer axes, each at 10 samples per second in g.
	 */
	public void setAccelerometer(boolean use) {
		channelConfigs.remove("Acceleration_X");
		channelConfigs.remove("Acceleration_Y");
		channelConfigs.remove("Acceleration_Z");

		if (!use) { return; }

		channelConfigs.put("Acceleration_X", new ChannelSpec("X Axis", new SignalType("Gravity.X", "Thorax"), 10, "g"));
		channelConfigs.put("Acceleration_Y", new ChannelSpec("Y Axis", new SignalType("Gravity.Y", "Thorax"), 10, "g"));
		channelConfigs.put("Acceleration_Z", new ChannelSpec("Z Axis", new SignalType("Gravity.Z", "Thorax"), 10, "g"));
	}
	/**
	 * Removes the RIP keys of both modes, so switching modes leaves no stale keys. BLE mode adds
	 * two raw channels at 200 samples per second in counts. Otherwise four channels at 25 per
	 * second in V are added.
	 */
	public void setRespChannels(boolean use) {

		channelConfigs.remove("AbdomenAC");
		channelConfigs.remove("ThoraxAC");
		channelConfigs.remove("AbdomenDC");
		channelConfigs.remove("ThoraxDC");
		channelConfigs.remove("RipAbdomenRaw");
		channelConfigs.remove("RipThoraxRaw");

		if (!use) { return; }
		if (bleMode) {
			channelConfigs.put("RipAbdomenRaw", new ChannelSpec("Abdomen Raw", respRipAbdomenRaw, 200, "counts"));
			channelConfigs.put("RipThoraxRaw", new ChannelSpec("Thorax Raw", respRipThoraxRaw, 200, "counts"));

		} else {
			channelConfigs.put("AbdomenAC", new ChannelSpec("Abdomen", respMovementAbdomen, 25, "V"));
			channelConfigs.put("ThoraxAC", new ChannelSpec("Thorax", respMovementThorax, 25, "V"));
			channelConfigs.put("AbdomenDC", new ChannelSpec("Inductance Abdomen", respInductanceAbdomen, 25, "V"));
			channelConfigs.put("ThoraxDC", new ChannelSpec("Inductance Thorax", respInductanceThorax, 25, "V"));
		}
	}

	/**
	 * Names that match no channel are dropped. The result can therefore be shorter than the input,
	 * and its positions need not match the input's.
	 */
	public String[] findChannelKeys(String[] displayNames) {
		ArrayList<String> matchedUk = new ArrayList<String>();
		for (int i = 0; i < displayNames.length; i++) {
			String key = findChannelKeyByName(displayNames[i]);
			if (key != null) { matchedUk.add(key); }
		}
		return matchedUk.toArray(new String[] {});
	}

	/**
	 * Returns the first key, in insertion order, whose channel label equals the name exactly.
	 * Returns null when there is none.
	 */
	public String findChannelKeyByName(String channelName) {
		for (String key : channelConfigs.keySet()) {
			if (channelConfigs.get(key).name.equals(channelName)) { return key; }
		}
		return null;
	}

	/**
	 * Returns the first sensor whose model, lowercased, starts with a fixed vendor prefix and
	 * whose type equals "oximeter", ignoring case.
	 */
	public final BleSensorConfig findBleOximeter(){
		for (String key : this.bleSensors.keySet()){

			BleSensorConfig bleSensorConfig = bleSensors.get(key);
			if (bleSensorConfig != null){
				if (bleSensorConfig.model.toLowerCase().startsWith("nonin") && bleSensorConfig.type.toLowerCase().equals("oximeter")){
					return bleSensorConfig;
				}
			}
		}
		return null;
	}

	/**
	 * The first oximeter device name is tried first, so its entry wins when both are present.
	 */
	public final String findOximeterKey() {
		String key;
		key = findSppKeyByDevice(deviceNonin3150Name);
		if (key == null) { key = findSppKeyByDevice(deviceNonin4100Name); }
		return key;
	}

	/**
	 * Null or empty addresses are ignored. In BLE mode the sensor is stored under the fixed key
	 * "BLE_Sensor", which replaces only a sensor with that same key. Otherwise an existing SPP
	 * oximeter is reused, or a new one is created with Aggressive stamping, no commands and a
	 * 10000 ms timeout under the lowest free SPP key.
	 */
	public void setOximeterDevice(String deviceAddress) {
		if (deviceAddress == null || deviceAddress.length() == 0) return;

		if (bleMode) {

			bleSensors.put("BLE_Sensor", SignalMonitor.createOximeter(deviceAddress));

		} else {
			String noninKey = findOximeterKey();
			SppConfig opts;
			if (noninKey == null) {
				opts = new SppConfig(deviceNonin3150Name, null, null, TimeStampingType.Aggressive, new SppConfig.ConfigItem[] {}, new SppConfig.ConfigItem[] {}, null, 10000);
				noninKey = nextSppKey();
			} else { opts = getSppChannel(noninKey); }

			// For an existing entry this changes the stored object in place. setSppChannel then
			// puts it back under the same key, which keeps its position.
			opts.setPrimaryAddress(deviceAddress);
			setSppChannel(noninKey, opts);
		}
	}

	/**
	 * Returns the first matching key in insertion order. deviceName must not be null.
	 */
	public String findSppKeyByDevice(String deviceName) {
		for (Map.Entry<String, SppConfig> entry : sppChannelConfigs.entrySet()) { if (deviceName.equals(entry.getValue().getName())) { return entry.getKey(); } }
		return null;
	}

	/**
	 * In BLE mode this removes the entry holding the oximeter that findBleOximeter returns.
	 */
	public void removeOximeter() {
		String key;
		if (bleMode) {
			BleSensorConfig bleSensorConfig = findBleOximeter();

			// Collection.remove on values() removes one entry whose value equals this sensor.
			if (bleSensorConfig != null){
				bleSensors.values().remove(bleSensorConfig);
			}

			Logger.debug("Null check: %b", findBleOximeter() == null);

		} else {
			// Only one SPP entry is removed per call, the one findOximeterKey returns first.
			if ((key = findOximeterKey()) != null) { sppChannelConfigs.remove(key); }
		}
	}

	public boolean hasOximeter() { return getOximeterDeviceId() != null; }

	/**
	 * Collects channels whose main type is exactly "EEG" or "EOG".
	 */
	public ChannelSpec[] getEegChannels() { return findChannelsByType(new String[] { "EEG", "EOG" }); }

	public ChannelSpec[] getEmgSubmentalChannels() { return findChannelsByType(new String[] { "EMG.Submental" }); }

	/**
	 * Results follow channel insertion order, and channels without a type are skipped. A repeated
	 * main type in typeMains adds the same channel once per repeat.
	 */
	public final ChannelSpec[] findChannelsByType(String[] typeMains) {
		ArrayList<ChannelSpec> ret = new ArrayList<ChannelSpec>();

		for (ChannelSpec current : channelConfigs.values()) {
			if (current.channelType == null) { continue; }
			for (String typeMain : typeMains) {
				if (typeMain.equals(current.channelType.getMainType())) { ret.add(current); }
			}
		}
		return ret.toArray(new ChannelSpec[ret.size()]);
	}

	/**
	 * Gives "M1, M2", "O1, O2", "C3, C4", "F3, F4", whose positions match getEegReferencePair.
	 */
	public static String[] getEegReferenceLabels(Context context) {
		String[] ret = new String[eegReferencePairs.length];

		for (int i = 0; i < eegReferencePairs.length; i++) { ret[i] = TextUtils.join(", ", eegReferencePairs[i]); }

		return ret; 
	}

	public static String[] getEegReferencePair(int position) {
		// Returns the stored array itself. Positions outside 0 to 3 throw
		// ArrayIndexOutOfBoundsException.
		return eegReferencePairs[position];
	}

	/**
	 * An explicit list wins. Otherwise the defaults are the keys of the channels labelled M1 and
	 * M2, and a label with no channel is left out, so the result may have zero, one or two keys.
	 */
	public String[] getExgReferenceKeys() {
		if (exgReferences.size() == 0) {
			String[] defaultKeys;
			ArrayList<String> keys = new ArrayList<String>();
			for (String defaultName : defaultExgReferences) { 
				String channelKey = findChannelKeyByName(defaultName);
				if (channelKey != null) { keys.add(channelKey); } 
			}

			defaultKeys = keys.toArray(new String[keys.size()]);
			return defaultKeys;
		} else { return exgReferences.toArray(new String[exgReferences.size()]); }
	}

	/**
	 * Replaces the list with the given keys in the given order.
	 */
	public void setExgReferences(String[] keys) { exgReferences.clear(); exgReferences.addAll(Arrays.asList(keys)); }

	public void setEmgReferences(String[] keys) { emgReferences.clear(); emgReferences.addAll(Arrays.asList(keys)); }

	/**
	 * Returns the smallest free key, starting at SPP1. With SPP1 and SPP3 taken, it returns SPP2.
	 * String.format never returns null, so the loop ends only by returning.
	 */
	public final String nextSppKey() {
		String key;
		for (int i = 0; (key = String.format(Locale.US, "SPP%d", i + 1)) != null; i++) {
			if (sppChannelConfigs.get(key) == null) { return key; }
		}
		// won't get to this line
		return null;
	}

	/**
	 * Accepts only "SPP" followed by a single digit from 1 to 9. Anything else throws, and a null
	 * config removes the key.
	 */
	public void setSppChannel(String sppKey, SppConfig sppConfig) {
		if (!(sppKey.length() == 4 && sppKey.startsWith("SPP") && sppKey.charAt(3) >= '1' && sppKey.charAt(3) <= '9')) {
			throw new RuntimeException(String.format("Illegal spp key, %s", sppKey));
		}
		if (sppConfig == null) { sppChannelConfigs.remove(sppKey); } 
		else { sppChannelConfigs.put(sppKey, sppConfig); }
	}

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public String getDescription() { return description; }

	public void setDescription(String description) { this.description = description; }

	public String getTemplateId() { return singleValueParams.get(DeviceSettings.templateIdKey); }

	public void setTemplateId(String uuidString) { singleValueParams.put(DeviceSettings.templateIdKey, uuidString); }

	public void setStudyType(String studyType) { 
		if (studyType != null) { singleValueParams.put(DeviceSettings.templateStudyTypeKey, studyType); }
		else { singleValueParams.remove(DeviceSettings.templateStudyTypeKey); }
	}

	/**
	 * Null leaves any earlier value in place, unlike setStudyType, which removes it.
	 */
	public void setTimestampPeriod(String timestampPeriod) {
		if (timestampPeriod != null) { singleValueParams.put(DeviceSettings.timestampPeriodKey, timestampPeriod); }
	}

	/**
	 * UserInterface and EegReferences return string arrays directly. The other options resolve
	 * resource ids into a new array. In every case the position of a label is the option's code.
	 */
	public static String[] getOptionLabels(Context context, ConfigOption config) {
		int[] ret = null;
		switch (config) {
		case OximeterType: ret = oximeterLabels; break;
		case UserInterface: return uiLevels;
		case PressureSensor: ret = pressureSensorLabels; break;
		case EegReferences: return getEegReferenceLabels(context);
		case BatteryType: ret = batteryTypeLabels; break;
		case BatteryTypeA1: ret = batteryTypeA1Labels; break;
		}
		String[] ret2 = new String[ret.length];
		for (int i = 0; i < ret.length; i++) {
			ret2[i] = context.getString(ret[i]);
		}
		return ret2;
	}

	/**
	 * A random UUID string, so each new or reset object gets a different id.
	 */
	public void resetRecordingId() { setRecordingId(UUID.randomUUID().toString()); }

	public String getRecordingId() { return singleValueParams.get(recordingIdKey); }

	public void setRecordingId(String id) {
		singleValueParams.put(recordingIdKey, id); }

	/**
	 * Clears the schedule and both addresses of every SPP entry. The entries themselves remain,
	 * and BLE sensors are not touched.
	 */
	public void clearSchedules() {
		setStartTimes(new AutoRecordingSetup[] {});
		for (String key : sppChannelConfigs.keySet()) {
			SppConfig config = sppChannelConfigs.get(key);
			config.setSecondaryAddress(null);
			config.setPrimaryAddress(null);
		}
	}

	/**
	 * Stored as "Enable" or "Disable".
	 */
	public void setCommonReference(boolean useCommonReference) { singleValueParams.put(templateCommonReferenceKey, useCommonReference ? "Enable" : "Disable"); }

	/**
	 * String.valueOf turns null into the text "null", which is then stored.
	 */
	public void setLanguage(String language) { singleValueParams.put(languageKey, String.valueOf(language)); }

	/**
	 * true gives "Standard" and false gives "Minimal". "Extended" can only be set through
	 * setUserInterface.
	 */
	public void setSimpleUi(boolean isSimple) { setUserInterface(isSimple ? "Standard" : "Minimal"); }

	/**
	 * Lines are written in a fixed order: parameters, StartTime, EXGReference, EMGReference,
	 * channels, then BLE sensors or SPP channels depending on the mode. They are joined with
	 * "\r\n", which parseConfig splits on "\n" and trims. Name, description and device type are
	 * not written.
	 */
	public String serialize() {
		// Rebuilds the RIP channels for the current mode. A complete set of either kind is
		// replaced by this mode's set, and a partial set (only AbdomenAC, say) is removed. This
		// also moves the RIP keys to the end of the channel order.
		setRespChannels(hasRipChannels()); // ensure consistence
		ArrayList<String> ret = new ArrayList<String>();

		for (String key : singleValueParams.keySet()) { ret.add(String.format("%s=%s", key, singleValueParams.get(key))); }

		if (startTimes.size() > 0) {
			ArrayList<String> starts = new ArrayList<>();
			for (int i = 0; i < startTimes.size(); i++) starts.add(startTimes.get(i).toConfigString());
			ret.add(String.format("StartTime=%s", TextUtils.join( ";", starts)));
		}

		if (exgReferences.size() > 0) { ret.add(String.format("EXGReference=%s", TextUtils.join(";", exgReferences))); }
		if (emgReferences.size() > 0) { ret.add(String.format("EMGReference=%s", TextUtils.join(";", emgReferences))); }

		for (Map.Entry<String, ChannelSpec> e : channelConfigs.entrySet()) { ret.add(String.format("%s=%s", e.getKey(), e.getValue().toString())); }

		// Only the map for the current mode is written, so the other map is not in the text.
		if (bleMode) {
			for (String key : bleSensors.keySet()){
				ret.add(String.format("%s=%s", key, bleSensors.get(key).toString()));
			}
		}
		else {
			for (String key : sppChannelConfigs.keySet()){
				ret.add(String.format("%s=%s", key, sppChannelConfigs.get(key).toString()));
			}
		}

		return TextUtils.join("\r\n", (ArrayList<String>) ret);
	}

	/**
	 * The copy gets a fresh bleMode from preferences. Anything serialize does not write, such as
	 * name, description, device type and the map for the other mode, is missing from the result.
	 */
	public DeviceSettings roundTrip(Context context) {
		String string = serialize();
		return parseConfig(context, string);
	}

	/**
	 * A channel key paired with its spec, as found by findChannelMatch.
	 */
	public static final class ChannelMatch {
		public final String name;
		public final ChannelSpec channel;
		public ChannelMatch(String name, ChannelSpec channel) {
			this.name = name;
			this.channel = channel;
		}
	}

	/**
	 * Returns the first key, in insertion order, that starts with the prefix and whose channel
	 * type equals the given type. For example "BP1" with type ECG satisfies hasBpChannel. Returns
	 * null when nothing matches.
	 */
	public final ChannelMatch findChannelMatch (SignalType type, String mustStartWith){
		for (String name: channelConfigs.keySet()){
			if (name.startsWith(mustStartWith)){
				ChannelSpec channel = channelConfigs.get(name);

				if (channel.channelType.equals(type)){
					return new ChannelMatch(name, channel);
				}
			}
		}

		return null;
	}

	/**
	 * clone on a LinkedHashMap gives a shallow LinkedHashMap, which the cast accepts as a HashMap.
	 * The ChannelSpec objects are shared with this settings object, not copied.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String,ChannelSpec> copyChannels() {
		return (HashMap<String, ChannelSpec>) channelConfigs.clone();
	}
}
