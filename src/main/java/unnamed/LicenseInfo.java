package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The features a console's licence enables, as the status reply carries them under
 * "system"/"license": one flag per feature, the DC inputs as dc_in_1 to dc_in_12.
 */
public class LicenseInfo {
    public boolean usb;
    public boolean bluetooth;
    public boolean serial;
    public boolean pressure;
    public boolean light;
    public boolean dcIn1;
    public boolean dcIn2;
    public boolean dcIn3;
    public boolean dcIn4;
    public boolean dcIn5;
    public boolean dcIn6;
    public boolean dcIn7;
    public boolean dcIn8;
    public boolean dcIn9;
    public boolean dcIn10;
    public boolean dcIn11;
    public boolean dcIn12;

    /**
     * A feature the reply leaves out is not licensed.
     */
    public static LicenseInfo fromJson(JSONObject json) throws JSONException {
        LicenseInfo info = new LicenseInfo();
        info.usb = json.optBoolean("usb");
        info.bluetooth = json.optBoolean("bluetooth");
        info.serial = json.optBoolean("serial");
        info.pressure = json.optBoolean("pressure");
        info.light = json.optBoolean("light");
        info.dcIn1 = json.optBoolean("dc_in_1");
        info.dcIn2 = json.optBoolean("dc_in_2");
        info.dcIn3 = json.optBoolean("dc_in_3");
        info.dcIn4 = json.optBoolean("dc_in_4");
        info.dcIn5 = json.optBoolean("dc_in_5");
        info.dcIn6 = json.optBoolean("dc_in_6");
        info.dcIn7 = json.optBoolean("dc_in_7");
        info.dcIn8 = json.optBoolean("dc_in_8");
        info.dcIn9 = json.optBoolean("dc_in_9");
        info.dcIn10 = json.optBoolean("dc_in_10");
        info.dcIn11 = json.optBoolean("dc_in_11");
        info.dcIn12 = json.optBoolean("dc_in_12");
        return info;
    }
}
