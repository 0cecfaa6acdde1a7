/*
 * Static helpers for two unit systems, "metric" (meters, kilograms) and "imperial" (inches,
 * pounds): numeric conversions plus unit labels and formatted strings read from string resources.
 */
package unnamed;

import android.content.Context;

import com.talrorex.mobile.us.R;

public class UnitConverter {

    public static double convertLength(double lengthToConvert, String oldUnitType, String newUnitType) {
        // Only oldUnitType picks the direction; any different newUnitType is treated as the other
        // system, and a null oldUnitType throws.
        if(oldUnitType.equals(newUnitType)) return lengthToConvert;
        if("metric".equals(oldUnitType)) {
            // Convert meters to inches
            return lengthToConvert * 39.3701;
        } else if("imperial".equals(oldUnitType)) {
            // Convert inches to meters
            return lengthToConvert / 39.3701;
        }
        // An unknown old unit type gives 0.
        return 0;
    }

    public static double convertWeight(double weightToConvert, String oldUnitType, String newUnitType) {
        if(oldUnitType.equals(newUnitType)) return weightToConvert;
        if("metric".equals(oldUnitType)) {
            // 1 kg is 2.20462 lb.
            return weightToConvert * 2.20462;
        } else if("imperial".equals(oldUnitType)) {
            return weightToConvert / 2.20462;
        }
        return 0;
    }

    public static String getHeightUnitLabel(Context c, String unitType) {
        int rid = -1;
        if("metric".equals(unitType)) {
            rid = R.string.cm;
        } else if("imperial".equals(unitType)) {
            rid = R.string.in;
        }
        // An unknown or null unit type gives an empty label.
        return rid > -1 ? c.getString(rid) : "";
    }

    public static String getWeightUnitLabel(Context c, String unitType) {
        int rid = -1;
        if("metric".equals(unitType)) {
            rid = R.string.kg;
        } else if("imperial".equals(unitType)) {
            rid = R.string.lb;
        }
        return rid > -1 ? c.getString(rid) : "";
    }

    public static String formatHeight(Context c, double heightInMeters, String unitType) {
        if("metric".equals(unitType)) {
            // Shown in whole centimetres; 1.80 m gives 180.
            return c.getString(R.string.height_in_cm, (int) Math.round(heightInMeters * 100));
        } else if("imperial".equals(unitType)) {
            double inches = convertLength(heightInMeters, "metric", "imperial");
            // 1.80 m is 70.87 in, shown as 71.
            return c.getString(R.string.height_in_in, (int) Math.round(inches));
        }
        return null;
    }

    public static String formatWeight(Context c, double kgWeight, String unitType) {
        if("metric".equals(unitType)) {
            return c.getString(R.string.weight_in_kg, (int) Math.round(kgWeight));
        } else if("imperial".equals(unitType)) {
            // 70 kg is 154.32 lb, shown as 154.
            double pounds = convertWeight(kgWeight, "metric", "imperial");
            return c.getString(R.string.weight_in_lb, (int) Math.round(pounds));
        }
        // Unknown types give null here, while the label helpers give an empty string.
        return null;
    }

    public static String getUnitTypeName(Context c, String type) {
        if("metric".equals(type)) {
            return c.getString(R.string.unittype_metric);
        } else if("imperial".equals(type)) {
            return c.getString(R.string.unittype_imperial);
        }
        return null;
    }

}
