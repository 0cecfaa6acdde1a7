/*
 * Holds static, shared state for two channels, abdomen and thorax: a filter for each, a lazily
 * created TickCounter pairing channel and packet metadata, and an activity flag. getAbdomenSensor
 * or getThoraxSensor must run before the matching build frame call, which otherwise returns null.
 * reset clears everything, so the next get call recreates the metadata.
 */
package unnamed;

import java.util.Arrays;

public class RipSignalProcessor {
    public static boolean abdomenActive = false;
    public static boolean thoraxActive = false;
    public static TickCounter abdomenMeta;
    public static TickCounter thoraxMeta;

    public static SignalFilter abdomenFilter = SignalFilter.createDefault();

    public static SignalFilter thoraxFilter = SignalFilter.createDefault();

    /**
     * Counts filterAbdomen calls only; filterThorax reads it but never advances it.
     */
    public static long sampleCount = 0;

    public static void reset() {
        abdomenMeta = null;
        thoraxMeta = null;
        abdomenFilter.reset();
        thoraxFilter.reset();
        abdomenActive = false;
        thoraxActive = false;
        sampleCount = 0;
    }

    public static double[] filterAbdomen(double[] src) {
        double[] result = abdomenFilter.filter(src);

        sampleCount++;

        // The output is zeroed until the count reaches 75: calls 1 through 74 return all zeros,
        // and call 75 is the first to pass through.
        if (sampleCount < 75) {
            Arrays.fill(result, 0);
        }

        return result;
    }

    public static double[] filterThorax(double[] src) {
        double[] result = thoraxFilter.filter(src);

        // Thorax zeroing follows the abdomen call count, so the thorax output stays zero until
        // filterAbdomen has run 75 times.
        if (sampleCount < 75) {
            Arrays.fill(result, 0);
        }

        return result;
    }

    public static DevicePacketChannelInfo getAbdomenStats() {
        return abdomenMeta == null ? null : abdomenMeta.deviceChannelInfo;
    }

    /**
     * channelId only matters on the first call after reset; later calls return the cached channel
     * whatever the argument.
     */
    public static ChannelInfo getAbdomenSensor(int channelId) {
        if (abdomenMeta == null) {
            ChannelInfo sensor = createAbdomenSensor(channelId);
            DevicePacketChannelInfo info = createSensorStats(sensor);
            abdomenMeta = new TickCounter(sensor, info, 4L);
        }
        return abdomenMeta.channelInfo;
    }

    public static ChannelInfo getThoraxSensor(int channelId) {
        if (thoraxMeta == null) {
            ChannelInfo sensor = createThoraxSensor(channelId);
            DevicePacketChannelInfo info = createSensorStats(sensor);
            thoraxMeta = new TickCounter(sensor, info, 4L);
        }

        return thoraxMeta.channelInfo;
    }

    public static DevicePacketChannelInfo getThoraxStats() {
        return thoraxMeta == null ? null : thoraxMeta.deviceChannelInfo;
    }

    public static boolean isAbdomenActive() {
        return abdomenActive;
    }

    public static boolean isThoraxActive() {
        return thoraxActive;
    }

    public static ChannelInfo createAbdomenSensor(final int channelId) {
        // Both channels use 25 samples per second, unit V and a physical range of -1.0 to 1.0.
        return new ChannelInfo.Builder(channelId, DeviceSettings.respRipAbdomenRaw, "V")
                .setSamplingRate(25)
                .setLabel("Abdomen RIP")
                .setPhysicalMinimum(-1.0)
                .setPhysicalMaximum(1.0)
                .build();
    }

    public static ChannelInfo createThoraxSensor(final int channelId) {
        return new ChannelInfo.Builder(channelId, DeviceSettings.respRipThoraxRaw, "V")
                .setSamplingRate(25)
                .setPhysicalMinimum(-1.0)
                .setPhysicalMaximum(1.0)
                .setLabel("Thorax RIP")
                .build();
    }

    public static DevicePacketChannelInfo createSensorStats(ChannelInfo sensor) {
        return new DevicePacketChannelInfo.Builder(sensor, 9)
                .setScaleNom(1L)
                .setScaleDenom(1L)
                .setCoupling(1)
                .build();
    }

    public static DevicePacketChannelData buildAbdomenFrame(byte[] sensorBytes) {
        if (abdomenMeta == null) {
            Logger.warn("metaAbdomen is null");
            return null;
        }

        // The frame is stamped with the tick before this block. The counter then advances once per
        // 4-byte sample, so 40 bytes advance it 10 times and a trailing partial sample isn't
        // counted.
        final long ticks = abdomenMeta.getTicks();
        int numberOfSamples = sensorBytes.length / 4;

        for (int i = 0; i < numberOfSamples; i++) {
            abdomenMeta.advance();
        }

        // The channel counts as active when any byte of the block is nonzero, and inactive for an
        // all-zero or empty block.
        abdomenActive = false;
        for (byte b : sensorBytes) {
            if (b != 0) {
                abdomenActive = true;
                break;
            }
        }

        return new DevicePacketChannelData(ticks, abdomenMeta.channelId, sensorBytes);
    }

    public static DevicePacketChannelData buildThoraxFrame(byte[] sensorBytes) {
        if (thoraxMeta == null) {
            Logger.warn("metaThorax is null");
            return null;
        }

        final long ticks = thoraxMeta.getTicks();
        int numberOfSamples = sensorBytes.length / 4;

        for (int i = 0; i < numberOfSamples; i++) {
            thoraxMeta.advance();
        }

        thoraxActive = false;
        for (byte b : sensorBytes) {
            if (b != 0) {
                thoraxActive = true;
                break;
            }
        }

        return new DevicePacketChannelData(ticks, thoraxMeta.channelId, sensorBytes);
    }
}
