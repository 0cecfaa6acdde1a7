/*
 * Simulated ohm channel whose samples come from a bounded random walk, fed into the adapter with a
 * fixed range of -30000 to 30000.
 */
package unnamed;

import java.util.Random;

public class OhmChannelSimulator extends DataSourceAdapter {

    public OhmChannelSimulator(String deviceName, SignalType signalType, String channelName, int collectedIndex, int channelCode, long baseTimestamp, Random outerR, Sensor.Polarity polarity) {
        super(new ChannelInfo(collectedIndex, channelCode, polarity, "Ohm", channelName, deviceName,
                signalType, -30000.0, 30000.0), randomWalkValues(outerR), baseTimestamp);
    }

    public static int[] randomWalkValues(Random outerR) {
        // 100 to 199 samples; the walk starts near 1000 (two times in three) or 15000, or near
        // 30000 one time in eight, plus up to 7999.
        int numSamples = outerR.nextInt(100) + 100;

        int randomBase = outerR.nextInt(3) < 1 ? 15000 : 1000;

        int sensorValue = (outerR.nextInt(8) < 1 ? 30000 : randomBase) + outerR.nextInt(8000);

        int step = 1;

        int[] randomValues = new int[numSamples];
        for(int i = 0; i < randomValues.length; i++) {
            randomValues[i] = step * sensorValue;

            // Steps run from -300 to 299 and are clamped to 500..30000 after each sample, so only
            // the first value can exceed 30000.
            sensorValue += outerR.nextInt(600) - 300;
            sensorValue = Math.max(500, Math.min(30000, sensorValue));
        }

        return randomValues;
    }
}
