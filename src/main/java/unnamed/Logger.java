package unnamed;

import android.util.Log;

import java.util.Locale;

/** printf-style static logging to android.util.Log; the callers use several spellings of each level. */
public final class Logger {
    private static final String TAG = "App";

    private Logger() {
    }

    private static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            return format;
        }
    }

    public static void verbose(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void d(String format, Object... args) {
        debug(format, args);
    }

    public static void log(String format, Object... args) {
        debug(format, args);
    }

    public static void logf(String format, Object... args) {
        debug(format, args);
    }

    public static void Log(String format, Object... args) {
        debug(format, args);
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void notice(String format, Object... args) {
        info(format, args);
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        warn(format, args);
    }

    public static void warning(String format, Object... args) {
        warn(format, args);
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        error(format, args);
    }

    public static void exception(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
