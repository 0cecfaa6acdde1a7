package unnamed;

import java.util.Locale;

/**
 * An IPv4 address with its network mask, both held as 32-bit values (the first octet in the top
 * byte), and their dotted text forms.
 */
public class StringCodec {
    public final int address;
    public final int mask;

    public StringCodec(String address, String mask) {
        this(parseAddress(address), parseAddress(mask));
    }

    public StringCodec(int address, int mask) {
        this.address = address;
        this.mask = mask;
    }

    /**
     * @return the network part of the address (address AND mask) in dotted form
     */
    public String getNetworkAddress() {
        return formatAddress(address & mask);
    }

    public int getAddressValue() {
        return address;
    }

    public String getAddressString() {
        return formatAddress(address);
    }

    /**
     * Dotted IPv4 text to its 32-bit value; text that is not four numbers 0-255 throws
     * IllegalArgumentException.
     */
    public static int parseAddress(String text) {
        String[] parts = text.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + text);
        }
        int value = 0;
        for (String part : parts) {
            int octet = Integer.parseInt(part);
            if (octet < 0 || octet > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + text);
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    public static String formatAddress(int value) {
        return String.format(Locale.US, "%d.%d.%d.%d",
                (value >>> 24) & 0xFF, (value >>> 16) & 0xFF, (value >>> 8) & 0xFF, value & 0xFF);
    }
}
