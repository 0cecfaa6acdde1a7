/*
 * Parses a console status JSON object into an immutable snapshot. The system fields come from the
 * "system" object, along with its nested "network" and "license" objects, which go to
 * NetworkInfo.fromJson and LicenseInfo.fromJson. "recording" sits beside "system" at the top level
 * and goes to RecorderStatus.fromJson. A missing key or a wrong type makes the JSONObject getters
 * throw JSONException, so fromJson yields either a complete object or none.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsoleStatus {
    /**
     * Parsed as a long and widened to double by the constructor.
     */
    public final double uptime;
    public final String firmwareVersion;
    public final int boardRevision;
    public final int assemblyRevision;
    public final String serialNo;
    public final String friendlyName;
    public final int buildId;
    public final RecorderStatus recordingSettings;
    public final NetworkInfo networkInfo;
    public final LicenseInfo licenseSettings;

    public ConsoleStatus(long uptime, String firmwareVersion, String serialNo, int assemblyRevision, int boardRevision, String friendlyName, int buildId, NetworkInfo networkSettings, LicenseInfo licenseInfo, RecorderStatus recordingSettings) {
        this.uptime = uptime;
        this.firmwareVersion = firmwareVersion;
        this.serialNo = serialNo;
        this.assemblyRevision = assemblyRevision;
        this.boardRevision = boardRevision;
        this.friendlyName = friendlyName;
        this.buildId = buildId;
        this.networkInfo = networkSettings;
        this.licenseSettings = licenseInfo;
        this.recordingSettings = recordingSettings;
    }

    /**
     * Expects a shape like {"system": {..., "network": {...}, "license": {...}}, "recording":
     * {...}}; nested parsing is delegated to each type's own fromJson.
     */
    public static ConsoleStatus fromJson(JSONObject jsonObj) throws JSONException {
        JSONObject systemSettingsJsonObj = jsonObj.getJSONObject("system");

        long uptime = systemSettingsJsonObj.getLong("uptime");
        String firmwareVersion = systemSettingsJsonObj.getString("firmware_version");
        String serialNo = systemSettingsJsonObj.getString("serial_no");
        int assemblyRevision = systemSettingsJsonObj.getInt("assembly_revision");
        int boardRevision = systemSettingsJsonObj.getInt("board_revision");
        String friendlyName = systemSettingsJsonObj.getString("friendly_name");
        int buildId = systemSettingsJsonObj.getInt("firmware_buildid");

        JSONObject recordingStatusJsonObj = jsonObj.getJSONObject("recording");
        RecorderStatus recordingSettings = RecorderStatus.fromJson(recordingStatusJsonObj);

        JSONObject networkJsonObj = systemSettingsJsonObj.getJSONObject("network");
        NetworkInfo networkSettings = NetworkInfo.fromJson(networkJsonObj);

        JSONObject licenseJsonObj = systemSettingsJsonObj.getJSONObject("license");
        LicenseInfo licenseInfo = LicenseInfo.fromJson(licenseJsonObj);

        return new ConsoleStatus(uptime, firmwareVersion, serialNo, assemblyRevision, boardRevision, friendlyName, buildId, networkSettings, licenseInfo, recordingSettings);
    }

    /**
     * Quotes the string fields, and nested objects print through their own toString.
     */
    @Override
    public String toString() {
        return "ConsoleStatus{" +
                "uptime=" + uptime +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", serialNo='" + serialNo + '\'' +
                ", assemblyRevision=" + assemblyRevision +
                ", boardRevision=" + boardRevision +
                ", friendlyName='" + friendlyName + '\'' +
                ", buildId=" + buildId +
                ", recordingSettings=" + recordingSettings +
                ", networkInfo=" + networkInfo +
                ", licenseSettings=" + licenseSettings +
                '}';
    }
}
