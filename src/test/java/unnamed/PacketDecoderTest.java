package unnamed;

import com.talrorex.mobile.stubs.StandInConsole;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The C1 ADC decoder as CommandReadThread feeds it: frames cut from the console's stream, a frame with a bad marker skipped. */
@RunWith(RobolectricTestRunner.class)
public class PacketDecoderTest {
    @Test
    public void frameWithBadMarkerIsSkipped() {
        byte[] bad = StandInConsole.adcFrame(1);
        bad[1] = (byte) 0xBB;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(StandInConsole.adcFrame(0), 0, 40);
        stream.write(bad, 0, 40);
        stream.write(StandInConsole.adcFrame(2), 0, 40);
        byte[] bytes = stream.toByteArray();

        PacketDecoder decoder = new PacketDecoder();
        // in two reads, the second frame split between them
        ConsoleHeader[] first = decoder.decode(bytes, 0, 60);
        ConsoleHeader[] second = decoder.decode(bytes, 60, 60);

        assertEquals(1, first.length);
        assertEquals(0, first[0].timestamp);
        assertEquals(StandInConsole.adcSample(0, 0), first[0].productId);
        assertEquals(1, second.length);
        assertEquals(2, second[0].timestamp);
        assertEquals(StandInConsole.adcSample(13, 2), second[0].reserved7);
    }
}
