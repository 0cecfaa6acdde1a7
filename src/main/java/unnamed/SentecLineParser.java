/*
 * Turns a text byte stream from a Sentec monitor into Sample events on a blocking queue. write
 * accumulates chunks in lineBuffer, cuts complete newline-terminated lines and hands each to
 * parseLine; the resulting samples are put on outQueue. Header lines update shared state instead:
 * a Sensor line sets temperature and a Date&Time line sets pressureUnit, and data lines read both,
 * so those lines must arrive first or samples carry temperature -1.0 and pressure 0. A timestamp
 * given to onTimestamp is attached to the next sample only and then reset to -1.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses output of Sentec devices into a stream of numerical values to forward
 * as {@link ChannelEvent}s. Strings are converted from bytes using {@link Charsets#Text}.
 * Valid lines are copied to a {@link BlockingQueue} and qualified by this channelId.
 */
public class SentecLineParser implements DataSink {

    public final BlockingQueue<ChannelEvent> outQueue;
    public final int channelId;
    public final StringBuilder lineBuffer;
    /**
     * -1 means no external timestamp is pending for the next sample.
     */
    public long timestamp = -1;
    public int counter = 0;

    // Settings parsed from
    //   > Sensor line (temperature)
    //   > Date&Time	PCO2[mmHg]
    public double temperature = -1.0;
    public String pressureUnit = "";    // mmHg or kPa for conversion
    public int lineCount = 0;

    public SentecLineParser(BlockingQueue<ChannelEvent> outQueue, int channelId) {
        this.outQueue = outQueue;
        this.channelId = channelId;
        lineBuffer = new StringBuilder();
        // The check follows the assignments, but a null queue still makes construction fail with
        // NullPointerException.
        Objects.requireNonNull(outQueue, "outQueue should never be null");
    }

    /**
     * Interface method: Converted with {@link Charsets#Text} charset
     * @param bytes Byte buffer to convert
     */
    @Override
    public void write(byte[] bytes, int offset, int length) {
        // Each chunk is decoded on its own and appended, so a line may span several write calls.
        lineBuffer.append(new String(bytes, offset, length, Charsets.Text));
        int lineEnd;
        // The substring keeps the newline; trim then removes it and any carriage return before
        // parsing.
        while ((lineEnd = lineBuffer.indexOf("\n")) > -1) {
            String line = lineBuffer.substring(0, lineEnd + 1);
            Sample sample = parseLine(line.trim());

            if (sample != null) {
                try {
                    // put blocks while the queue is full, so a slow consumer stalls the writer.
                    outQueue.put(sample);
                } catch (InterruptedException e) {
                    Logger.debug("interrupted");
                    // The interrupt flag is restored and the method returns before the delete, so
                    // the current line stays buffered and is parsed again on the next write.
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            lineBuffer.delete(0, lineEnd + 1);
        }
    }

    @Override
    public void onTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Parse sentec line according to protocol
     * @param line_ One line of device protocol data
     * @return Sample parsed from the line, or null if the line holds no data
     */
    public final Sample parseLine(String line_) {
        // A data line starts with a field of the form year-month-day hour:minute:second; if any
        // part is missing or not a number, timeMicros stays -1 and the line is treated as a
        // header.
        String line = line_.trim();
        String[] tabs = TextUtils.split(line, "\t");
        // Parse Date
        long timeMicros = -1;

        if (tabs.length > 0) {
            final String[] datePart = TextUtils.split(tabs[0], " ");
            if (datePart.length == 2) {
                String[] date = TextUtils.split(datePart[0], "-");
                String[] time = TextUtils.split(datePart[1], ":");

                if (date.length == 3 && time.length == 3) {
                    try {
                        int year = Integer.valueOf(date[0]);
                        int month = Integer.valueOf(date[1]);
                        int day = Integer.valueOf(date[2]);

                        int hour = Integer.valueOf(time[0]);
                        int minute = Integer.valueOf(time[1]);
                        int second = Integer.valueOf(time[2]);
                        Calendar calendar = GregorianCalendar.getInstance();
                        calendar.clear(); // NOTE: clear will clear unspecified fields

                        // Calendar months are zero-based, hence month - 1; clear beforehand zeroes
                        // milliseconds, and the default time zone applies.
                        calendar.set(year, month - 1, day, hour, minute, second);

                        // Milliseconds times 1000 gives microseconds.
                        timeMicros = calendar.getTimeInMillis() * 1000;
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }

        // A line with a valid date but fewer than five tab fields falls through to the header
        // checks and, unless it matches a known prefix, is logged as unsupported.
        if (timeMicros != -1 && tabs.length >= 5) {

            // Removing every '?', '+' and '-' makes values carrying those characters parse as
            // digits; tabs stay intact, so indices 1 to 4 still exist, and the date field loses
            // its dashes but is not read again.
            tabs = TextUtils.split(line.trim().replace("?", "").replace("+", "").replace("-", ""), "\t");

            int gas1 = 0;
            try {
                gas1 = Integer.valueOf(tabs[1]);
            } catch (NumberFormatException ignored) {
            }

            double pressure = 0;
            try {
                // kPa values are converted, e.g. 5.0 kPa becomes about 37.503 mmHg; with any unit
                // other than kPa or mmHg the pressure stays 0.
                double value = Double.valueOf(tabs[2]);
                if ("kPa".equals(pressureUnit)) {
                    value *= 7.50061683; // convert to mmHg
                    pressure = value;
                } else if ("mmHg".equals(pressureUnit)) {
                    pressure = value;
                }
            } catch (NumberFormatException ignored) {
            }

            // auxValue
            int gas3 = 0;
            try {
                gas3 = Integer.valueOf(tabs[3]);
            } catch (NumberFormatException ignored) {
            }

            // tabs[4] overrides tabs[3] whenever it parses, so tabs[3] is used only when tabs[4]
            // is not an integer.
            try {
                gas3 = Integer.valueOf(tabs[4]);
            } catch (NumberFormatException ignored) {
            }

            Sample sample = new Sample(timestamp, timeMicros, gas1, pressure, gas3, temperature, channelId);
            // Resetting keeps one external timestamp from being reused by later samples.
            timestamp = -1;
            return sample;
        } else {
            if ("***SENTEC DIGITAL MONITOR ON-LINE DATA***".equals(line)) {
                // Skip header
                return null;

            } else if (line.startsWith("Monitor")) {
                // Monitor lines are ignored

            } else if (line.startsWith("Sensor")) {
                // parse temperature
                if (tabs.length >= 4 && tabs[3].startsWith("T[")) {
                    // A field such as "T[x]41.5" splits on "]" into two parts, and the second,
                    // 41.5, becomes the temperature; an unparsable value keeps the previous one.
                    final String[] tempParts = TextUtils.split(tabs[3], "]");
                    if (tempParts.length == 2) {
                        try {
                            temperature = Double.valueOf(tempParts[1]);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }

            } else if (line.startsWith("Date&Time")) {
                // Parse Unit from : "Date&Time	PCO2[mmHg]	Low Gas3[3912/0.000]"
                if (tabs.length >= 3) {
                    // matches requires the whole field to fit the pattern; group 1, e.g. "mmHg" or
                    // "kPa", becomes pressureUnit, and only those two values affect pressure.
                    final Matcher matcher = PCO2_PATTERN.matcher(tabs[2]);
                    if (matcher.matches()) {
                        pressureUnit = matcher.group(1);
                    }
                 }
            } else {
                // Anything not matching the header, Monitor, Sensor or Date&Time forms is logged
                // and yields no sample.
                Logger.error("Unsupported Sentec protocol line:");
                Logger.error(line);
            }

            return null;
        }
    }

    /**
     * Matches "PCO2[" followed by three or four letters from m, H, g, k, P, a, a closing bracket
     * and optional non-whitespace.
     */
    public static final Pattern PCO2_PATTERN = Pattern.compile("PCO2\\[([mHgkPa]{3,4})\\]\\S*");

    /**
     * One parsed data line: timestamp is the external value from onTimestamp or -1, timeMicros
     * comes from the line itself, and temperature is the last value from a Sensor line.
     */
    public static class Sample implements ChannelEvent {

        public final long timestamp;
        public final long timeMicros;   // unix timestamp from line
        public final int reading;
        public final double pressure;
        public final int auxValue;
        public final double temperature;
        public final int channelId;

        public Sample(long timestamp, long timeMicros, int reading, double pressure, int auxValue, double temperature, int channelId) {
            this.timestamp = timestamp;
            this.timeMicros = timeMicros;
            this.reading = reading;
            this.pressure = pressure;
            this.auxValue = auxValue;
            this.temperature = temperature;
            this.channelId = channelId;
        }

        @Override
        public long getTimestamp() {
            // Returns the external timestamp, not the time parsed from the line, so it is -1 when
            // onTimestamp was not called before the line.
            return timestamp;
        }

        public int getChannelId() {
            return channelId;
        }
    }
}
