/*
 * Describes a discovered device as a Serializable value with final fields, usually assembled
 * through NoxDeviceBuilder. Static helpers read discovery text split on underscores, such as
 * "A1_Demo device_123456789", into a type, a nick and a build number. parseStatus turns an int of
 * discovery flags into a DeviceStatus. demoDevice shows the chain: it parses the text and feeds
 * the results to the builder.
 */
package unnamed;

import android.text.TextUtils;

import java.io.Serializable;

public class NoxDevice implements Serializable {

	public final DeviceType deviceType;
	public final int statusMask;
	public final int deviceSerial;
	public final int recorderSerial;
	public final String nick;
	public final String bda;
	public final int firmwareBuildNo;

	/**
	 * Compares only bda, statusMask and deviceSerial; type, nick, recorderSerial and firmware are
	 * ignored. A null argument or a null bda in first throws NullPointerException.
	 */
	public static boolean isSameDevice(NoxDevice first, NoxDevice second) {
		return first.bda.equals(second.bda) &&
			first.statusMask == second.statusMask &&
			first.deviceSerial == second.deviceSerial;
	}

	public enum DeviceStatus {
		Invalid, NotPrepared, Standby, Streaming, Recording
	}

	public enum DeviceType {
		NOT_NOX(-1), A1(0), C1(1), T3(2), A1s(3);
		public final int code;
		DeviceType(int code) {
			this.code = code;
		}
		public int getCode() {
			return code;
		}
	}

	public NoxDevice(String bda, DeviceType deviceType, int statusMask, int deviceSerial, int recorderSerial, String nick, int firmwareBuildNo) {
		this.bda = bda;
		this.deviceType = deviceType;
		this.statusMask = statusMask;
		this.deviceSerial = deviceSerial;
		this.recorderSerial = recorderSerial;
		this.nick = nick;
		this.firmwareBuildNo = firmwareBuildNo;
	}

	/**
	 * Only A1 and T3 text yields a number, taken from the third field. For example "A1_Demo
	 * device_123456789" gives 123456789, while "T3_x_abc" prints the parse error and gives 0. Null
	 * or unknown text becomes NOT_NOX and gives 0.
	 */
	public static int parseFirmwareBuildNo(String discoveryData) {
		DeviceType deviceType = parseDeviceType(discoveryData);
		switch (deviceType) {
			case A1:
			case T3: {
				String[] parts = TextUtils.split(discoveryData, "_");
				if (parts.length < 3) return 0;
				int result = 0;
				try {
					result = Integer.parseInt(parts[2]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				return result;
			}
			default: return 0;
		}
	}

	public static DeviceType parseDeviceType(String discoveryData) {
		DeviceType deviceType = DeviceType.NOT_NOX;
		if (discoveryData == null) return deviceType;
		String[] parts = TextUtils.split(discoveryData, "_");
		// Text with fewer than two fields is NOT_NOX even when the prefix is known, for example
		// "A1". Prefixes match case-sensitively, so only "A1S" yields A1s, and any other prefix
		// stays NOT_NOX.
		if (parts.length < 2) return deviceType;
		if ("A1".equals(parts[0])) {
			deviceType = DeviceType.A1;
		} else if ("T3".equals(parts[0])) {
			deviceType = DeviceType.T3;
		} else if ("C1".equals(parts[0])) {
			deviceType = DeviceType.C1;
		} else if ("A1S".equals(parts[0])) {
			deviceType = DeviceType.A1s;
		}
		return deviceType;
	}

	/**
	 * Tested in this order: 0x02, 0x04 and 0x08 all set gives Recording; 0x02 and 0x04 gives
	 * Streaming; then 0x10 gives Standby. For example 0x0E gives Recording and 0x16 gives
	 * Streaming, since the Streaming test runs before the 0x10 test. Invalid is never returned.
	 */
	public static DeviceStatus parseStatus(int discoveryFlags) {
		if ((discoveryFlags & 0x02) > 0 &&
			(discoveryFlags & 0x04) > 0 &&
			(discoveryFlags & 0x08) > 0) {
			return DeviceStatus.Recording;
		} else if ((discoveryFlags & 0x02) > 0 &&
				(discoveryFlags & 0x04) > 0) {
			return DeviceStatus.Streaming;
		} else if ((discoveryFlags & 0x10) > 0) {
			return DeviceStatus.Standby;
		}
		return DeviceStatus.NotPrepared;
	}

	/**
	 * Returns the second field, or "" for null text or text with fewer than two fields.
	 */
	public static String parseNick(String discoveryData) {
		if (discoveryData == null) return "";
		String[] parts = TextUtils.split(discoveryData, "_");
		if (parts.length < 2) return "";
		return parts[1];
	}

	public static NoxDevice demoDevice() {
		String demoDeviceData = "A1_Demo device_123456789";
		return new NoxDeviceBuilder("9E:8B:10:11:00:11", parseDeviceType(demoDeviceData))
				.setNick(parseNick(demoDeviceData))
				.setDeviceSerial(parseFirmwareBuildNo(demoDeviceData)).build();
	}

	public static class NoxDeviceBuilder {

		public final DeviceType deviceType;
		public final String bda;
		public int statusMask;
		public int deviceSerial;
		public int recorderSerial;
		public String nick;
		public int firmwareBuildNo;

		/**
		 * Fields the caller does not set stay 0 or "". Each setter returns this so calls can be
		 * chained before build().
		 */
		public NoxDeviceBuilder(String bda, DeviceType deviceType) {
			this.bda = bda;
			this.deviceType = deviceType;
			statusMask = 0;
			deviceSerial = 0;
			recorderSerial = 0;
			nick = "";
			firmwareBuildNo = 0;
		}

		public NoxDevice build() {
			return new NoxDevice(bda, deviceType, statusMask, deviceSerial, recorderSerial, nick, firmwareBuildNo);
		}

		public NoxDeviceBuilder setDeviceSerial(int deviceSerial) {
			this.deviceSerial = deviceSerial;
			return this;
		}

		public NoxDeviceBuilder setFirmwareBuildNo(int firmwareBuildNo) {
			this.firmwareBuildNo = firmwareBuildNo;
			return this;
		}

		public NoxDeviceBuilder setNick(String nick) {
			this.nick = nick;
			return this;
		}

		public NoxDeviceBuilder setRecorderSerial(int recorderSerial) {
			this.recorderSerial = recorderSerial;
			return this;
		}

		public NoxDeviceBuilder setStatusMask(int statusMask) {
			this.statusMask = statusMask;
			return this;
		}
	}

	@Override
	public String toString() {
		return "NoxDevice{" +
				"deviceType=" + deviceType +
				", statusMask=" + statusMask +
				", deviceSerial=" + deviceSerial +
				", recorderSerial=" + recorderSerial +
				", nick='" + nick + '\'' +
				", bda='" + bda + '\'' +
				", firmwareBuildNo=" + firmwareBuildNo +
				'}';
	}
}
