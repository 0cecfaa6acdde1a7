package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One AD structure of a BLE advertisement: [length][type][length - 1 data bytes].
 */
public class AdStructureParser {
    public final int type;
    public final byte[] data;

    public static class AdStructureException extends Exception {
        public AdStructureException(String message) {
            super(message);
        }
    }

    public AdStructureParser(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Splits a scan record into its AD structures. A zero length (the padding after the last
     * structure) or the end of the record ends the list.
     */
    public static AdStructureParser[] parse(byte[] scanRecord) throws AdStructureException {
        if (scanRecord == null) {
            throw new AdStructureException("No scan record");
        }
        List<AdStructureParser> result = new ArrayList<>();
        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0) {
                break;
            }
            if (pos + 1 + length > scanRecord.length) {
                throw new AdStructureException("AD structure at " + pos + " runs past the record end");
            }
            int type = scanRecord[pos + 1] & 0xFF;
            result.add(new AdStructureParser(type, Arrays.copyOfRange(scanRecord, pos + 2, pos + 1 + length)));
            pos += 1 + length;
        }
        return result.toArray(new AdStructureParser[0]);
    }
}
