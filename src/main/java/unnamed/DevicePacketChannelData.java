/*
 * Holds one chunk of channel samples as raw bytes, together with a 32-bit running count and a
 * one-byte channel id, either built from values or parsed from a PacketBuffer. toBytes writes the
 * same count, channel and bytes back out. decodeInts turns the bytes into integers according to
 * the sample format and caches them, and toScaledValues maps those integers to doubles.
 * bytesPerSample supplies the sample width that decoding depends on.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class DevicePacketChannelData extends Packet {
    public final long totalCount;
    public final int channelId;
    /**
     * Filled on the first decodeInts call and then returned for every later call, whatever format
     * is passed; it stays null for format 10.
     */
    public int[] rawIntCache = null;
    public byte[] rawData;

    public DevicePacketChannelData(long totalCount, int channelId, byte[] rawData) {
        // The 5 extra bytes are the 4-byte count and the 1-byte channel id that toBytes writes
        // before the raw data.
        super(255, rawData.length + 5);

        this.totalCount = totalCount;
        this.channelId = channelId;

        this.rawData = rawData;
    }

    public DevicePacketChannelData(PacketBuffer packetBuffer) throws IOException {
        super(255, packetBuffer.getPayloadLength());

        // The length field includes the 5 header bytes, so anything below 5 is rejected as
        // malformed before the header is read.
        int dataSize = length - 5;
        if (dataSize < 0) {
            throw new IOException("Invalid channel data size: " + dataSize);
        }

        totalCount = packetBuffer.readUInt32();
        channelId = packetBuffer.readUnsignedByte();

        // dataSize bytes follow the header; for example, a length of 13 leaves 8 data bytes.
        rawData = readRawData(packetBuffer, dataSize);
    }

    private static byte[] readRawData(PacketBuffer packetBuffer, int dataSize) throws IOException {
        // Reads in pieces of at most 4096 bytes: a dataSize of 10000 is read as 4096, 4096 and
        // 1808, and a dataSize of 0 skips the loop and yields an empty array.
        int chunkSize = Math.min(dataSize, 4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = dataSize;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            packetBuffer.readBytes(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @Override
    public void validate() throws PacketException {
        super.validate();
    }

    public int getRawLength() {
        return rawData.length;
    }

    public int[] decodeInts(int sampleFormatType) {
        // cache the result; format 10 has no integer samples
        if(rawIntCache == null && sampleFormatType != 10) {
            int bytesPerSample = bytesPerSample(sampleFormatType);
            if (bytesPerSample == 0) {
                throw new RuntimeException("Unsupported for serial/mulaw channels");
            }
            // Whole samples only: 7 bytes at 2 bytes per sample give 3 samples, and the last byte
            // is ignored.
            int numSamples = rawData.length / bytesPerSample;

            rawIntCache = new int[numSamples];

            switch (sampleFormatType) {
                case 0:
                    for (int i = 0; i < numSamples; i++) {
                        rawIntCache[i] = BinaryUtils.readInt8(rawData, i * bytesPerSample);
                    }
                    break;
                case 5:
                    for (int i = 0; i < numSamples; i++) {
                        rawIntCache[i] = BinaryUtils.readUInt8(rawData, i * bytesPerSample);
                    }
                    break;
                case 1:
                    for (int i = 0; i < numSamples; i++) {
                        rawIntCache[i] = BinaryUtils.readInt16(rawData, i * bytesPerSample);
                    }
                    break;
                case 2:
                    for (int i = 0; i < numSamples; i++) {
                        rawIntCache[i] = BinaryUtils.readInt24(rawData, i * bytesPerSample);
                    }
                    break;
                case 3:
                    for (int i = 0; i < numSamples; i++) {
                        rawIntCache[i] = BinaryUtils.readInt32(rawData, i * bytesPerSample);
                    }
                    break;
                case 7:
                    for (int i = 0; i < numSamples; i++) {
                        rawIntCache[i] = BinaryUtils.readUInt16(rawData, i * bytesPerSample);
                    }
                    break;
                case 8:
                    for (int i = 0; i < numSamples; i++) {
                        rawIntCache[i] = BinaryUtils.readUInt24(rawData, i * bytesPerSample);
                    }
                    break;
                case 9:
                    for (int i = 0; i < numSamples; i++) {
                        rawIntCache[i] = (int)BinaryUtils.readUInt32(rawData, i * bytesPerSample);
                    }
                    break;
                case 6:
                    for (int i = 0; i < numSamples; i++) {
                        rawIntCache[i] = BinaryUtils.readULaw8(rawData, i * bytesPerSample);
                    }
                    break;
                // Unreachable while bytesPerSample and this switch list the same nine formats;
                // adding a format to one requires adding it to the other.
                default:
                    throw new RuntimeException("Unsupported for serial/mulaw channels");
            }
        }

        // For format 10 with no earlier result, this returns null.
        return rawIntCache;
    }

    public double[] toScaledValues(int sampleFormatType, long globalSampleMin, long globalSampleMax, long base) {
        int[] samplesAsInt = decodeInts(sampleFormatType);
        double sampleMaxAsDouble = DevicePacketChannelInfo.maxValueFor(sampleFormatType);

        // The span runs from globalSampleMin to the format's maximum, and globalSampleMax only
        // divides the result.
        double sampleSpanAsDouble = sampleMaxAsDouble - globalSampleMin;

        double[] finalValues = new double[samplesAsInt.length];
        // Both guards avoid dividing by zero, which in double arithmetic would give infinite or
        // NaN values.
        if(sampleSpanAsDouble == 0) sampleSpanAsDouble = 1;
        if(globalSampleMax == 0) globalSampleMax = 1;

        for(int i = 0; i < samplesAsInt.length; i++) {
            // For example, span 200, min 0, sample 100, base 10 and globalSampleMax 2 give 100 /
            // 200 * 10 / 2 = 2.5.
            finalValues[i] = (samplesAsInt[i] - globalSampleMin) / sampleSpanAsDouble * base / globalSampleMax;
        }

        return finalValues;
    }

    public byte[] getRawData() {
        // Returns the array itself, so changes made through it are seen by toBytes but not by an
        // already filled rawIntCache.
        return rawData;
    }

    public byte[] toBytes() {
        PacketBuffer packetBuffer = super.createBuffer();

        // Only the low 32 bits of totalCount are written, matching the readUInt32 used when
        // parsing.
        packetBuffer.writeInt((int) totalCount);
        packetBuffer.writeByte((byte) channelId);
        packetBuffer.writeBytes(rawData);

        finish(packetBuffer);

        return packetBuffer.toByteArray();
    }

    public static int bytesPerSample(int sampleFormatType) {
        switch (sampleFormatType) {
            case 5:
            case 0:
            case 6:
                return 1;

            case 7:
            case 1:
                return 2;

            case 8:
            case 2:
                return 3;

            case 9:
            case 3:
                return 4;

            default:
                // 0 marks any other format; decodeInts throws on it, except for format 10, which
                // it skips.
                return 0;
        }
    }

    @Override
    public String toString() {
        return "DevicePacketChannelData{" +
                "totalCount=" + totalCount +
                ", channelId=" + channelId +
                ", rawData=" + Arrays.toString(rawData) +
                ", rawIntCache=" + Arrays.toString(rawIntCache) +
                "}" + super.toString();
    }
}
