package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.talrorex.mobile.activities.A1SessionActivity;
import com.talrorex.mobile.activities.ConsoleStatusActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shared static helpers: the boolean settings and the per-address credentials kept in shared
 * preferences, the screens' intents, the text formatters and parsers, and the byte packing of the
 * device packets. Several names stand for the same job; each of them is kept for its callers.
 */
public final class ByteUtils {

    /** The screen a connection opens. */
    public enum ScreenTarget {
        A1, A1S, A1ViaC1, Console
    }

    /** Preferences file holding the app's boolean settings. */
    private static final String SETTINGS = "settings";
    /** Preferences file holding the remembered PIN or password hash of each device address. */
    private static final String CREDENTIALS = "credentials";
    /** Settings whose screen shows them switched on until the user changes them. */
    private static final String[] DEFAULT_ON = {"disconnectwhenidle", "sync_device_clock"};
    /** Flag cleared when the app loses its device connection. */
    private static final String ATTACHED = "attached";

    /** Credentials given for this run only (not remembered), by address. */
    private static final Map<String, String> sessionCredentials = new HashMap<>();

    private ByteUtils() {
    }

    // region Settings

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        return settings(context).getBoolean(key, indexOfValue(DEFAULT_ON, key) > -1);
    }

    public static boolean getBooleanSetting(Context context, String key) {
        return getBoolean(context, key);
    }

    public static boolean readBooleanSetting(Context context, String key) {
        return getBoolean(context, key);
    }

    public static boolean getBooleanPref(Context context, String key) {
        return getBoolean(context, key);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        settings(context).edit().putBoolean(key, value).apply();
    }

    public static void saveBooleanSetting(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void setAppFlag(Context context, boolean value) {
        putBoolean(context, ATTACHED, value);
    }

    public static void setConnectionState(Context context, boolean value) {
        setAppFlag(context, value);
    }

    /** Debug entries are offered in debuggable builds. */
    public static boolean isDebugEnabled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The A1s (BLE) recorder names its pressure signals with the alternate types. */
    public static boolean useAlternateSignals(Context context) {
        return context.getSharedPreferences("conn.meta", Context.MODE_PRIVATE).getBoolean("conn.meta.isble", false);
    }

    public static boolean isMaskMode(Context context) {
        return useAlternateSignals(context);
    }

    public static boolean hasBluetooth(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    // endregion

    // region Credentials (PIN of a recorder, password hash of a console), by device address

    private static SharedPreferences credentials(Context context) {
        return context.getSharedPreferences(CREDENTIALS, Context.MODE_PRIVATE);
    }

    private static String credentialKey(String address) {
        return address == null ? "" : address.toUpperCase(Locale.US);
    }

    /**
     * Stores the value for the address. A remembered value is kept in the preferences; otherwise
     * it lasts until the app ends.
     */
    public static void savePin(Context context, String value, String address, boolean remember) {
        String key = credentialKey(address);
        synchronized (sessionCredentials) {
            sessionCredentials.put(key, value);
        }
        SharedPreferences.Editor editor = credentials(context).edit();
        if (remember) {
            editor.putString(key, value);
        } else {
            editor.remove(key);
        }
        editor.apply();
    }

    public static void storeConsolePassword(Context context, String value, String address, boolean remember) {
        savePin(context, value, address, remember);
    }

    public static void savePassword(Context context, String value, String address, boolean remember) {
        savePin(context, value, address, remember);
    }

    /** The value stored for the address, or null. */
    public static String getStoredValue(Context context, String address) {
        String key = credentialKey(address);
        synchronized (sessionCredentials) {
            String value = sessionCredentials.get(key);
            if (value != null) {
                return value;
            }
        }
        return credentials(context).getString(key, null);
    }

    public static String getUserHash(Context context, String address) {
        return getStoredValue(context, address);
    }

    /** @throws InvalidParameterException when nothing is stored for the address */
    public static String getDeviceId(Context context, String address) {
        String value = getStoredValue(context, address);
        if (value == null) {
            throw new InvalidParameterException("No credentials stored for " + address);
        }
        return value;
    }

    public static void clearStoredValue(Context context, String address) {
        String key = credentialKey(address);
        synchronized (sessionCredentials) {
            sessionCredentials.remove(key);
        }
        credentials(context).edit().remove(key).apply();
    }

    /** Forgets every stored value; with includeRemembered the remembered ones too. */
    public static void clearPasswords(Context context, boolean includeRemembered) {
        synchronized (sessionCredentials) {
            sessionCredentials.clear();
        }
        if (includeRemembered) {
            credentials(context).edit().clear().apply();
        }
    }

    // endregion

    // region Screens

    public static Intent createA1Intent(Context context) {
        return new Intent(context, A1SessionActivity.class);
    }

    public static Intent createConsoleIntent(Context context) {
        return new Intent(context, ConsoleStatusActivity.class);
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Inverse of dpToPx. */
    public static float textSizeFor(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    // endregion

    // region Text

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String normalizeLabel(String label) {
        return nullToEmpty(label).trim();
    }

    public static String sanitizeLabel(String label) {
        return normalizeLabel(label);
    }

    /** A field of a ";"-separated configuration string: never null, no separator, trimmed. */
    public static String sanitize(String s) {
        return escape(s).trim();
    }

    /** Text written into a ";"-separated configuration string. */
    public static String escape(String s) {
        return nullToEmpty(s).replace(";", "");
    }

    public static String toHex(int value) {
        return String.format(Locale.US, "0x%02X", value);
    }

    public static String stringToBytes(String s) {
        return nullToEmpty(s);
    }

    /** Unifies the line ends of a text file to "\n". */
    public static String toLines(String text) {
        return text == null ? null : text.replace("\r\n", "\n").replace('\r', '\n');
    }

    public static <T> int indexOf(T[] array, T value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null ? value == null : array[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfValue(String[] array, String value) {
        return indexOf(array, value);
    }

    /** Reads the whole stream as text. */
    public static String readText(InputStream in, Charset charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), charset);
    }

    public static String readString(InputStream in, Charset charset) throws IOException {
        return readText(in, charset);
    }

    public static void logState(int state) {
        Logger.debug("State flags: 0x%X", state);
    }

    /** Milliseconds since startNanos (a System.nanoTime() value). */
    public static double elapsedMillis(long startNanos) {
        return (System.nanoTime() - startNanos) / 1000000.0;
    }

    // endregion

    // region Dates and times

    public static Calendar toCalendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    public static String formatDate(Context context, Calendar calendar) {
        return DateFormat.getDateFormat(context).format(calendar.getTime());
    }

    public static String formatTime(Context context, Calendar calendar) {
        return DateFormat.getTimeFormat(context).format(calendar.getTime());
    }

    public static String formatClock(Calendar calendar) {
        return String.format(Locale.US, "%02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    /** Seconds as [H:]MM:SS. */
    public static String formatDuration(Context context, int seconds) {
        return DateUtils.formatElapsedTime(seconds);
    }

    public static String formatUptime(Context context, int seconds) {
        return formatDuration(context, seconds);
    }

    public static String formatSeconds(Context context, int seconds) {
        return formatDuration(context, seconds);
    }

    /**
     * The birth date at the start of an identity number (DDMMYY, then the rest of the number), in
     * the last hundred years; null when the text does not start with a valid date.
     */
    public static Calendar parseCalendar(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.length() < 6) {
            return null;
        }
        for (int i = 0; i < 6; i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return null;
            }
        }
        int day = Integer.parseInt(s.substring(0, 2));
        int month = Integer.parseInt(s.substring(2, 4));
        int year = Integer.parseInt(s.substring(4, 6));
        Calendar now = Calendar.getInstance();
        year += now.get(Calendar.YEAR) / 100 * 100;
        if (year > now.get(Calendar.YEAR)) {
            year -= 100;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setLenient(false);
        calendar.set(year, month - 1, day);
        try {
            calendar.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            return null;
        }
        return calendar;
    }

    // endregion

    // region Addresses and serial numbers

    public static String formatSerial(int serial) {
        return String.format(Locale.US, "%09d", serial);
    }

    /** A Bluetooth address as its 12 hex digits, upper case, without separators. */
    public static String toBareAddress(String address) {
        if (address == null) {
            return null;
        }
        return address.trim().replaceAll("[:.\\-\\s]", "").toUpperCase(Locale.US);
    }

    /** A Bluetooth address as typed by the user, in the bare form the configuration stores. */
    public static String parseAddress(String text) {
        return toBareAddress(text);
    }

    public static boolean isValidAddress(String bareAddress) {
        return bareAddress != null && bareAddress.matches("[0-9A-F]{12}");
    }

    public static String formatAddress(String address) {
        return formatAddress(address, ":");
    }

    /** The digits of the address in pairs, joined by separator. */
    public static String formatAddress(String address, String separator) {
        String bare = toBareAddress(address);
        if (bare == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bare.length(); i += 2) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(bare, i, Math.min(i + 2, bare.length()));
        }
        return builder.toString();
    }

    /** An IPv4 address in dotted form without leading zeros; other text is only trimmed. */
    public static String normalizeAddress(String address) {
        if (address == null) {
            return null;
        }
        String s = address.trim();
        if (!s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return s;
        }
        String[] parts = s.split("\\.");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append('.');
            }
            builder.append(Integer.parseInt(parts[i]));
        }
        return builder.toString();
    }

    // endregion

    // region Bytes

    public static byte toByte(int value) {
        return (byte) value;
    }

    public static byte intToByte(int value) {
        return (byte) value;
    }

    /** A one-byte packet field. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value};
    }

    public static byte[] encodeInt(int value) {
        return intToBytes(value);
    }

    public static byte[] toWord(int value) {
        return intToBytes(value);
    }

    public static int unsignedByte(byte b) {
        return b & 0xFF;
    }

    public static int toUnsigned(byte b) {
        return unsignedByte(b);
    }

    public static int positiveMod(int value, int divisor) {
        int m = value % divisor;
        return m < 0 ? m + divisor : m;
    }

    /** A 16-bit sample, little-endian. */
    public static byte[] readBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static void writeByte(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
    }

    /** Little-endian; bytes that would fall past the end of data are left out. */
    public static void writeInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4 && offset + i < data.length; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /** Little-endian. */
    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
                | (data[offset + 3] & 0xFF) << 24;
    }

    public static int bytesToInt(byte[] data) {
        return readInt(data, 0);
    }

    /** Little-endian. */
    public static long readLong(byte[] data, int offset) {
        return (readInt(data, offset) & 0xFFFFFFFFL) | ((long) readInt(data, offset + 4)) << 32;
    }

    public static int byteLength(String s, Charset charset) {
        return s == null ? 0 : s.getBytes(charset).length;
    }

    /** The text in a fixed-size field: cut at length bytes, zero-padded. */
    public static byte[] encodeFixed(String s, Charset charset, int length) {
        byte[] field = new byte[length];
        byte[] bytes = nullToEmpty(s).getBytes(charset);
        System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, length));
        return field;
    }

    public static byte[] toFixedBytes(String s, Charset charset, int length) {
        return encodeFixed(s, charset, length);
    }

    public static byte[] toFixedLengthBytes(String s, Charset charset, int length) {
        return encodeFixed(s, charset, length);
    }

    public static byte[] stringToBytes(String s, Charset charset, int length) {
        return encodeFixed(s, charset, length);
    }

    public static byte[] encodeString(String s, Charset charset, int length) {
        return encodeFixed(s, charset, length);
    }

    /** The text of a field, up to its first zero byte. */
    public static String decodeString(byte[] data, Charset charset, int offset, int length) {
        int end = offset;
        int limit = Math.min(data.length, offset + length);
        while (end < limit && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, charset);
    }

    public static String decodeString(byte[] data, Charset charset) {
        return decodeString(data, charset, 0, data.length);
    }

    // endregion
}
