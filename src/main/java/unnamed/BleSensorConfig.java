package unnamed;

import android.text.TextUtils;

/**
 * A BLE sensor line of the recording configuration (BLE_Sensor key):
 * "model;type;deviceId;pin;number;service,service...".
 */
public class BleSensorConfig {
    public final String model;
    public final String type;
    public final String deviceId;
    public final String pin;
    public final int number;
    public final String[] services;

    public BleSensorConfig(String model, String type, String deviceId, String pin, int number, String[] services) {
        this.model = model;
        this.type = type;
        this.deviceId = deviceId;
        this.pin = pin;
        this.number = number;
        this.services = services;
    }

    public static BleSensorConfig parse(String line) throws BleSensorConfigException {
        String[] parts = TextUtils.split(line.trim(), ";");
        if (parts.length != 6) {
            throw new BleSensorConfigException("Invalid BLE sensor line: " + line);
        }
        try {
            return new BleSensorConfig(parts[0], parts[1], parts[2], parts[3], Integer.parseInt(parts[4].trim()),
                    TextUtils.split(parts[5], ","));
        } catch (NumberFormatException e) {
            throw new BleSensorConfigException("Invalid BLE sensor line: " + line);
        }
    }

    @Override
    public String toString() {
        return TextUtils.join(";", new Object[]{model, type, deviceId, pin, number, TextUtils.join(",", services)});
    }

    public static class BleSensorConfigException extends Exception {
        public BleSensorConfigException(String message) {
            super(message);
        }
    }
}
