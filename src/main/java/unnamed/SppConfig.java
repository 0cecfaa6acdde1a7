/*
 * Holds one SPP device configuration and converts it to and from a string of fields separated by
 * semicolons. The string holds two addresses around a name, a time stamping mode, up to three
 * primary and three secondary name/value items, an extra text and a timeout. parse reads the
 * string and passes the fields to the constructor, which sanitizes text fields and drops empty
 * items. toString writes the same layout back, padding item slots with empty items and leaving
 * default values blank. isSameAs compares two configurations field by field.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SppConfig {
    // Timeout used when the configuration string leaves it empty
    private static final long DEFAULT_TIMEOUT = 10000L;

    /**
     * One name/value pair, with the name sanitized on construction. A value of 0 is written as an
     * empty field, which parse reads back as 0 because Long.valueOf fails on an empty string.
     */
    public static class ConfigItem {
        public final String name;
        public final long value;

        public ConfigItem(String name, long value) {
            this.name = ByteUtils.sanitize(name);
            this.value = value;
        }

        public String toConfigString() {
            return String.format(Locale.US, "%s;%s", ByteUtils.escape(name), value == 0 ? "" : String.valueOf(value));
        }

        public boolean isSameAs(ConfigItem item) {
            if (!TextUtils.equals(name, item.name)) return false;
            if (value != item.value) return false;
            return true;
        }

        /**
         * An item with a null or empty name and value 0 carries nothing; the constructor and parse
         * both drop such items.
         */
        public boolean isEmpty() {
            return TextUtils.isEmpty(name) && value == 0;
        }
    }

    public final String primaryAddress;
    public String name;
    public String secondaryAddress;
    public final DeviceSettings.TimeStampingType mode;
    public final ConfigItem[] primaryItems;
    public final ConfigItem[] secondaryItems;
    public final String extra;
    public final long timeoutMs;

    public SppConfig(String primaryAddress, String name, String secondaryAddress, DeviceSettings.TimeStampingType mode, ConfigItem[] primaryItems, ConfigItem[] secondaryItems, String extra,
                     long timeoutMs) {
        this.primaryAddress = primaryAddress;
        this.name = ByteUtils.sanitize(name);
        this.secondaryAddress = ByteUtils.sanitize(secondaryAddress);
        this.mode = mode;

        {
            List<ConfigItem> tmp = new ArrayList<>();
            // Empty items are filtered out while order is kept, which matters because isSameAs
            // compares items by position.
            for (ConfigItem item : primaryItems) {
                if (item.isEmpty()) continue;
                tmp.add(item);
            }

            this.primaryItems = new ConfigItem[tmp.size()];
            tmp.toArray(this.primaryItems);
        }
        {
            List<ConfigItem> tmp = new ArrayList<>();
            for (ConfigItem item : secondaryItems) {
                if (item.isEmpty()) continue;
                tmp.add(item);
            }

            this.secondaryItems = new ConfigItem[tmp.size()];
            tmp.toArray(this.secondaryItems);
        }

        this.extra = ByteUtils.sanitize(extra);
        this.timeoutMs = timeoutMs;
    }

    /**
     * Fields by position: 0 primary address, 1 name, 2 secondary address, 3 mode, then six
     * name/value pairs at 4 to 15, extra at 16 and timeout at 17. Fewer than 4 fields throws, and
     * missing later fields count as empty.
     */
    public static SppConfig parse(String fomratString) throws ConfigException {
        String[] parts = TextUtils.split(fomratString, ";");
        if (parts.length < 4) throw new ConfigException(String.format(Locale.US, "Invalid SPP configuration item, length: %d", parts.length));

        String primaryAddress = ByteUtils.sanitize(parts[0]);
        String displayName = ByteUtils.sanitize(parts[1]);
        String secondaryAddress = ByteUtils.sanitize(parts[2]);
        // An unknown mode name falls back to Aggressive instead of failing.
        DeviceSettings.TimeStampingType mode = DeviceSettings.TimeStampingType.Aggressive;
        try { mode = DeviceSettings.TimeStampingType.valueOf(parts[3]); } catch (IllegalArgumentException e) {}
        ConfigItem[] primaryItems;
        ConfigItem[] secondaryItems;
        String extra = null;
        long timeoutMs = DEFAULT_TIMEOUT;
        {
            List<ConfigItem> primaryItemsList = new ArrayList<>();
            List<ConfigItem> secondaryItemsList = new ArrayList<>();

            String name = null;
            long value = 0;
            boolean parsingValue = false;

            // Indexes 4 to 17 are all visited even when the string is shorter, so absent trailing
            // fields behave like empty ones. Example: "A;N;B;Aggressive;gain;5" gives one primary
            // item (gain, 5), no secondary items, an empty extra and the 10000 ms default timeout.
            for (int i = 0; i < 14; i++) {
                int index = 4 + i;
                String str;
                if (parts.length <= index) str = "";
                else str = parts[index];

                switch (index) {
                    case 4:
                    case 6:
                    case 8:
                    case 10:
                    case 12:
                    case 14:
                        // The name is held until the following odd index, where it is paired with
                        // that value.
                        name = ByteUtils.sanitize(str);
                        break;

                    case 5:
                    case 7:
                    case 9:
                    case 11:
                    case 13:
                    case 15:
                        parsingValue = true;
                        value = 0;
                        // An empty or non-numeric value leaves 0; if the name is also empty, the
                        // pair is skipped.
                        try { value = Long.valueOf(str); } catch(NumberFormatException e) {}
                        break;

                    case 16:
                        extra = str;
                        break;

                    case 17:
                        // An empty or non-numeric timeout keeps DEFAULT_TIMEOUT.
                        try { timeoutMs = Long.valueOf(str); } catch (NumberFormatException e) {}
                        break;

                    default:
                        break;
                }

                if (parsingValue) {
                    ConfigItem item = new ConfigItem(name, value);
                    if (!item.isEmpty()) {
                        // The check runs at the value index, so pairs ending at 5, 7 and 9 are
                        // primary and those ending at 11, 13 and 15 are secondary.
                        if (index >= 10) secondaryItemsList.add(item);
                        else primaryItemsList.add(item);
                    }
                    parsingValue = false;
                }
            }

            primaryItems = new ConfigItem[primaryItemsList.size()];
            primaryItemsList.toArray(primaryItems);
            secondaryItems = new ConfigItem[secondaryItemsList.size()];
            secondaryItemsList.toArray(secondaryItems);
        }

        return new SppConfig(primaryAddress, displayName, secondaryAddress, mode, primaryItems, secondaryItems, extra, timeoutMs);
    }

    /**
     * Returns primaryAddress, the first header field.
     */
    public String getName() {
        return primaryAddress;
    }

    /**
     * Returns the name field, which is the second header field; setPrimaryAddress writes this same
     * field.
     */
    public String getPrimaryAddress() {
        return name;
    }

    public String getSecondaryAddress() {
        return secondaryAddress;
    }

    public DeviceSettings.TimeStampingType getMode() {
        return mode;
    }

    /**
     * Compares the header fields, both item arrays by position, and extra; timeoutMs is not
     * compared.
     */
    public boolean isSameAs(SppConfig config) {
        if (!TextUtils.equals(primaryAddress, config.primaryAddress)) return false;
        if (!TextUtils.equals(name, config.name)) return false;
        if (!TextUtils.equals(secondaryAddress, config.secondaryAddress)) return false;
        if (mode != config.mode) return false;

        if (primaryItems.length != config.primaryItems.length) return false;
        for (int i = 0; i < primaryItems.length; i++) {
            if (!primaryItems[i].isSameAs(config.primaryItems[i])) return false;
        }

        if (secondaryItems.length != config.secondaryItems.length) return false;
        for (int i = 0; i < secondaryItems.length; i++) {
            if (!secondaryItems[i].isSameAs(config.secondaryItems[i])) return false;
        }

        if (!TextUtils.equals(extra, config.extra)) return false;

        return true;
    }

    public void setPrimaryAddress(String address) {
        name = ByteUtils.sanitize(address);
    }

    public void setSecondaryAddress(String address) {
        secondaryAddress = ByteUtils.sanitize(address);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // primaryAddress is written unescaped, while the name and secondary address are escaped.
        String mainHeader = TextUtils.join(";", new String[] {
                primaryAddress,
                ByteUtils.escape(name),
                ByteUtils.escape(secondaryAddress),
                mode.toString(),
        });
        builder.append(mainHeader);

        // Always writes three primary slots, filling missing ones with an empty item so later
        // fields keep the positions parse expects. Items beyond the third are not written.
        for (int i = 0; i < 3; i++) {
            builder.append(";");
            ConfigItem encodingItem;
            if (primaryItems.length > i) encodingItem = primaryItems[i];
            else encodingItem = new ConfigItem(null, 0);
            builder.append(encodingItem.toConfigString());
        }

        for (int i = 0; i < 3; i++) {
            builder.append(";");
            ConfigItem item;
            if (secondaryItems.length > i) item = secondaryItems[i];
            else item = new ConfigItem(null, 0);
            builder.append(item.toConfigString());
        }

        builder.append(String.format(Locale.US, ";%s", ByteUtils.escape(extra)));

        // A timeout equal to DEFAULT_TIMEOUT is left blank, and parse turns a blank back into the
        // default.
        builder.append(String.format(Locale.US, ";%s", timeoutMs != DEFAULT_TIMEOUT ? String.valueOf(timeoutMs) : ""));

        return builder.toString();
    }

    public static class ConfigException extends Exception {
        public ConfigException(String message) {
            super(message);
        }
    }
}
