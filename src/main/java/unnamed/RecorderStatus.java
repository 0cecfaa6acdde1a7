/*
 * Holds one recorder status snapshot parsed from a JSON object, with its standby flag, ready flag
 * and optional serial number.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class RecorderStatus {

	public boolean standby = false;
	public boolean recorderReady = false;
	public String serialNumber = null;

	public RecorderStatus(boolean standby, boolean recorderReady, String serialNumber) {
		this.standby = standby;
		this.recorderReady = recorderReady;
		this.serialNumber = serialNumber;
	}

	public static RecorderStatus fromJson(JSONObject json) throws JSONException {
		boolean standby = json.getBoolean("is_standby");
		boolean recorderReady = json.getBoolean("is_recorder_ready");
		// A missing or JSON-null "recorder_serialno" gives a null serialNumber; the two boolean
		// keys are required and throw JSONException if absent.
		String serNo = !json.isNull("recorder_serialno") ? json.getString("recorder_serialno") : null;

		return new RecorderStatus(standby, recorderReady, serNo);
	}
}
