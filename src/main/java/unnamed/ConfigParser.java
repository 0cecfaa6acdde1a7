/*
 * Parses INI-style text into a map from section name to key/value pairs, split on newlines. The
 * two getters look up fixed section and key pairs and return null when either is missing.
 */
package unnamed;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigParser {
    public final Map<String, Map<String,String>> sections;
    public final Pattern sectionPattern;

    public ConfigParser(String configContent) {
        this.sections = new HashMap<>();
        // find() starts a new section on any line containing a bracketed run of word characters,
        // not only lines made of it.
        this.sectionPattern = Pattern.compile("\\[([\\w\\d]+)\\]");
        if(configContent != null) {
            String[] lines = TextUtils.split(configContent, "\n");
            Map<String, String> currentSection = null;
            for(String line: lines) {
                line = line.trim();
                Matcher sectionMatcher = this.sectionPattern.matcher(line);
                if (sectionMatcher.find()) {
                    currentSection = new HashMap<>();
                    // A repeated section name replaces the earlier section's map.
                    sections.put(sectionMatcher.group(1), currentSection);
                } else {
                    if(TextUtils.isEmpty(line)) continue; // skip empty lines
                    // Only lines with exactly one "=" are kept; "a=b=c" gives three tokens and is
                    // skipped. So are pairs before the first section. Keys and values are not
                    // trimmed, so "Key = V" stores "Key " and " V".
                    String[] toks = TextUtils.split(line, "=");
                    if (toks.length != 2 || currentSection == null) continue;
                    currentSection.put(toks[0], toks[1]);
                }
            }
        }
    }

    public String getFirmwareVersion() {
        Map<String, String> digitalBoard = this.sections.get("DigitalBoard");
        if(digitalBoard != null) return digitalBoard.get("Firmware");
        return null;
    }

    public String getSerialNumber() {
        Map<String, String> deviceInfo = sections.get("DeviceInfo");
        if(deviceInfo != null) return deviceInfo.get("SerialNumber");
        return null;
    }
}
