/*
 * Reads a device configuration JSON whose devices array holds entries with a stream_type and an
 * endpoints list. findEndpoint uses findDeviceByStreamType to pick the first matching device. It
 * then returns the first endpoint whose connection_type equals the lowercase name of the requested
 * type, wrapped in an Endpoint. sha256Base64 is a separate helper that hashes a string.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamConfigParser {

    public enum ConnectionType {
        Tcp,
        Bluetooth
    }

    public static final class Endpoint {
        public final String address;
        public final int port;
        public final boolean connected;
        public final String connectionType;

        public Endpoint(String address, int port, boolean connected, String connectionType) {
            this.address = address;
            this.port = port;
            this.connected = connected;
            this.connectionType = connectionType;
        }
    }

    public static JSONObject findDeviceByStreamType(JSONObject root, String streamType) throws JSONException {
        JSONArray deviceList = root.getJSONArray("devices");
        int i = 0;
        while (i < deviceList.length()) {
            JSONObject it = deviceList.getJSONObject(i);
            // First match wins; a device without stream_type makes getString throw JSONException
            // rather than being skipped.
            if (it.getString("stream_type").equals(streamType)) {
                return it;
            }
            i++;
        }
        return null;
    }

    public static Endpoint findEndpoint(JSONObject root, String streamType, ConnectionType connectionType) throws JSONException {
        // Any value other than Bluetooth maps to tcp, and the comparison against the JSON value is
        // case-sensitive.
        String connectionTypeString = (connectionType == ConnectionType.Bluetooth ? "bluetooth" : "tcp");
        JSONObject device = findDeviceByStreamType(root, streamType);
        if (device != null) {
            JSONArray endpointList = device.getJSONArray("endpoints");
            for (int i = 0; i < endpointList.length(); i++) {
                JSONObject it = endpointList.getJSONObject(i);
                if (it.getString("connection_type").equals(connectionTypeString)) {
                    // All four keys are required on the matching endpoint; a missing one throws
                    // JSONException.
                    return new Endpoint(it.getString("address"), it.getInt("port"), it.getBoolean("is_connected"), it.getString("connection_type"));
                }
            }
            return null;
        }
        return null;
    }

    public static String sha256Base64(String secret) {
        // Null and empty input both return an empty string without hashing.
        if (TextUtils.isEmpty(secret)) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(secret.getBytes(Charsets.Utf8));
            // Flag 2 is Base64.NO_WRAP, so the 32-byte digest becomes a single line of 44
            // characters.
            return Base64.encodeToString(digest.digest(), 2);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
