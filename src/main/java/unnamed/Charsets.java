package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character sets the app encodes and decodes with. Text files and JSON are UTF-8; the fixed-size
 * name fields of the device packets are single-byte.
 */
public final class Charsets {
    public static final Charset Utf8 = StandardCharsets.UTF_8;
    public static final Charset UTF_8 = Utf8;
    public static final Charset DEFAULT_CHARSET = Utf8;
    public static final Charset Utf16 = StandardCharsets.UTF_16;
    public static final Charset Utf16Le = StandardCharsets.UTF_16LE;
    public static final Charset ASCII = StandardCharsets.US_ASCII;
    public static final Charset Ascii = ASCII;
    public static final Charset Latin1 = StandardCharsets.ISO_8859_1;
    public static final Charset DEFAULT = Latin1;
    public static final Charset Plain = Latin1;
    public static final Charset Packet = Latin1;
    public static final Charset STRING_CHARSET = Latin1;
    public static final Charset Text = Latin1;

    private Charsets() {
    }
}
