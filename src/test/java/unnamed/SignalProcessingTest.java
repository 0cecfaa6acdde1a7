package unnamed;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Channel packets through CommandHandler into signals: scaling, timestamps, filters, referential
 * signals and the serial oximeter path.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalProcessingTest {
    private final PacketQueues queues = new PacketQueues();
    private final CommandHandler handler = new CommandHandler(new ChannelRegistry(queues),
            CommandHandler.buildLabelMap(RuntimeEnvironment.getApplication()));

    /** Little-endian 16-bit samples, as the demo recorder writes them. */
    private static byte[] samples(int... values) {
        byte[] b = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            ByteUtils.writeInt(b, 2 * i, values[i]);
        }
        return b;
    }

    private static int[] repeat(int value, int n) {
        int[] v = new int[n];
        java.util.Arrays.fill(v, value);
        return v;
    }

    private void feedFrames(PacketParser parser, LinkedBlockingQueue<Packet> parsed, byte[]... frames) {
        for (byte[] f : frames) {
            parser.feed(f, 0, f.length);
        }
        List<Packet> packets = new ArrayList<>();
        parsed.drainTo(packets);
        for (Packet p : packets) {
            handler.handlePacket(p);
        }
    }

    @Test
    public void recorderChannelPacketsGiveAScaledTimestampedSignal() {
        LinkedBlockingQueue<Packet> parsed = new LinkedBlockingQueue<>();
        PacketParser parser = new PacketParser(parsed, "test");
        long t = 1_700_000_000_000_000L;
        // As the demo recorder sends a bipolar channel: data, a trigger every 10 s, more data.
        feedFrames(parser, parsed,
                new DevicePacketChannelInfo(3, 0x1, 0x1, 0x1, 0x0, 0x1388, 0x1, 100, 0, "V", "Cannula",
                        "Nasal pressure", "Resp.Pressure-Cannula.Nasal").toBytes(),
                new DevicePacketChannelData(0, 3, samples(repeat(32767, 100))).toBytes(),
                new TimeSyncMessage(t, 0, 3).serialize(),
                new DevicePacketChannelData(200, 3, samples(repeat(16384, 100))).toBytes());

        Sensor signal = handler.findSignal(3);
        assertNotNull(signal);
        assertEquals(100.0, signal.getMin(), 0);
        assertEquals("V", signal.getName());
        assertEquals("Nasal pressure", signal.getLabel());
        assertEquals(DeviceSettings.respPressureNasalCannula, signal.getRange());
        assertTrue(signal.isEnabled());

        SampleReader session = signal.getScale().get(0);
        assertEquals(200, session.getPosition());
        double[] v = session.readSamples(0, 200, SampleReader.InvalidDataPolicy.ZeroFillInvalidData);
        // value / 32767 * scaleNom / scaleDenom: full scale is 1/5000 V
        assertEquals(2e-4, v[0], 1e-9);
        assertEquals(16384 / 32767.0 / 5000, v[150], 1e-9);
        // The trigger stamps the last sample sent before it (index 99) at 100 Hz.
        assertEquals(t - 990_000L, signal.getStartTime());
        assertEquals(t - 990_000L + 2_000_000L - 1, signal.getEndTime());
    }

    @Test
    public void signedFormatKeepsNegativeSamplesAndUnsignedFormatItsHighValues() {
        // format 1 is Int16, format 7 unsigned 16-bit; both scaled by 100 over their full scale
        handler.handlePacket(new DevicePacketChannelInfo(7, 1, 0, 1, 0, 1, 100, 100, 0, "V", "Signed",
                "Nasal pressure", "Resp.Pressure-Cannula.Nasal"));
        handler.handlePacket(new DevicePacketChannelInfo(8, 7, 0, 1, 0, 1, 100, 100, 0, "V", "Unsigned",
                "Nasal pressure", "Resp.Pressure-Cannula.Nasal"));
        for (int id = 7; id <= 8; id++) {
            handler.handlePacket(new DevicePacketChannelData(0, id, samples(-16384, 0xC000)));
            handler.handlePacket(new TimeSyncMessage(5_000_000_000L, id, id));
        }

        double[] signed = handler.findSignal(7).getScale().get(0).readSamples(0, 2, SampleReader.InvalidDataPolicy.ZeroFillInvalidData);
        double[] unsigned = handler.findSignal(8).getScale().get(0).readSamples(0, 2, SampleReader.InvalidDataPolicy.ZeroFillInvalidData);
        assertEquals(-16384 / 32767.0 * 100, signed[0], 1e-9);
        assertEquals(0xC000 / 65535.0 * 100, unsigned[1], 1e-9);
    }

    @Test
    public void scalingSettingsGiveTheDefaultRangeByExactTypeThenMainType() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("scaling.EEG-C3-M2", "-0.000017;0.000023")
                .putString("scaling.EOG", "-0.0003;0.0004").commit();
        ScalingDefaults scaling = ScalingProviders.getInstance();
        scaling.loadSettingsDefaults(app);

        ScalingDefaults.Range exact = scaling.findDefault(SignalType.parse("EEG-C3-M2"));
        ScalingDefaults.Range main = scaling.findDefault(SignalType.parse("EOG-E1-M2"));
        assertEquals(-0.000017, exact.min, 0);
        assertEquals(0.000023, exact.max, 0);
        assertEquals(-0.0003, main.min, 0);
        assertEquals(0.0004, main.max, 0);
    }

    @Test
    public void malformedChannelDataPacketIsRejected() {
        LinkedBlockingQueue<Packet> parsed = new LinkedBlockingQueue<>();
        PacketParser parser = new PacketParser(parsed, "test");
        // A data packet shorter than its 5-byte header (count, channel id).
        PacketBuffer buffer = new PacketBuffer(255, 3);
        buffer.writeBytes(new byte[]{1, 2, 3});
        buffer.writeHeader();
        byte[] frame = buffer.toByteArray();
        int resyncs = parser.getResyncCount();
        parser.feed(frame, 0, frame.length);
        assertEquals(0, parsed.size());
        assertEquals(resyncs + 1, parser.getResyncCount());
    }

    private static double rms(double[] v, int from) {
        double s = 0;
        for (int i = from; i < v.length; i++) {
            s += v[i] * v[i];
        }
        return Math.sqrt(s / (v.length - from));
    }

    /** A unit sine through the EMG chain (10 Hz high-pass, 70 Hz low-pass, 50 Hz notch) in 32-sample packets. */
    private static double emgResponse(double hz) {
        double fs = 256;
        Filter[] chain = CommandHandler.buildFilters(fs, 50, 10, 70);
        assertEquals(3, chain.length);
        double[] out = new double[(int) fs * 8];
        for (int start = 0; start < out.length; start += 32) {
            double[] packet = new double[32];
            for (int i = 0; i < 32; i++) {
                packet[i] = Math.sin(2 * Math.PI * hz * (start + i) / fs);
            }
            for (Filter f : chain) {
                f.apply(packet);
            }
            System.arraycopy(packet, 0, out, start, 32);
        }
        return rms(out, (int) fs * 4) * Math.sqrt(2);
    }

    @Test
    public void filtersKeepThePassBandAndAttenuateTheStopBand() {
        assertEquals(1.0, emgResponse(30), 0.1);
        assertTrue(emgResponse(2) < 0.01);
        assertTrue(emgResponse(50) < 0.05);
        assertTrue(emgResponse(110) < 0.1);
    }

    private void channel(int id, String type, int value, long t) {
        handler.handlePacket(new DevicePacketChannelInfo(id, 0x1, 0x0, 0x1, 0x0, 0x1, 0x7fff, 100, 0, "V",
                "E" + id, type, type));
        int[] values = new int[50];
        for (int i = 0; i < values.length; i++) {
            values[i] = value + 100 * i;
        }
        handler.handlePacket(new DevicePacketChannelData(0, id, samples(values)));
        handler.handlePacket(new TimeSyncMessage(t, id, id));
        handler.handlePacket(new DevicePacketChannelData(100, id, samples(values)));
    }

    @Test
    public void submentalChannel1IsPairedWithFThatArrivesLater() {
        long t = 5_000_000_000L;
        channel(1, "EMG.Submental-1", 500, t);
        channel(2, "EMG.Submental-2", 300, t);
        handler.getSignalsFiltered(false);
        channel(3, "EMG.Submental-F", 100, t);
        List<String> labels = new ArrayList<>();
        for (Sensor s : handler.getSignalsFiltered(false)) {
            labels.add(s.getLabel());
        }
        assertTrue(labels.toString(), labels.stream().anyMatch(label -> label.endsWith("(1-2)")));
        assertTrue(labels.toString(), labels.stream().anyMatch(label -> label.endsWith("(1-F)")));
    }

    @Test
    public void referentialSignalIsPrimaryMinusReference() {
        long t = 5_000_000_000L;
        channel(4, "EEG-C4", 1000, t);
        channel(6, "EEG-M1", 300, t);

        Sensor derived = null;
        for (Sensor s : handler.getSignalsFiltered(false)) {
            if (s instanceof ReferentialSignal) {
                derived = s;
            }
        }
        assertNotNull(derived);
        assertEquals("C4-M1", derived.getLabel());
        SampleReader c4 = handler.findSignal(4).getScale().get(0);
        SampleReader m1 = handler.findSignal(6).getScale().get(0);
        double[] primary = c4.readSamples(0, 100, SampleReader.InvalidDataPolicy.ZeroFillInvalidData);
        double[] reference = m1.readSamples(0, 100, SampleReader.InvalidDataPolicy.ZeroFillInvalidData);
        double[] wrapped = derived.getScale().get(0).readSamples(0, 100, SampleReader.InvalidDataPolicy.ZeroFillInvalidData);
        double[] expected = new double[100];
        for (int i = 0; i < 100; i++) {
            expected[i] = primary[i] - reference[i];
        }
        assertArrayEquals(expected, wrapped, 1e-9);
        assertTrue(Math.abs(primary[80] - reference[80]) > 1);
    }

    /** One oximeter packet: 25 five-byte frames, pulse in frames 0-1 and SpO2 in frame 2 (fourth byte). */
    private static byte[] oximeterPacket(int pulse, int spo2) {
        byte[] b = new byte[125];
        for (int f = 0; f < 25; f++) {
            int status = f == 0 ? 0x81 : 0x80;
            int data = f == 0 ? pulse >> 7 : f == 1 ? pulse & 0x7F : f == 2 ? spo2 : 0;
            b[5 * f] = (byte) status;
            b[5 * f + 3] = (byte) data;
            b[5 * f + 4] = (byte) (status + data);
        }
        return b;
    }

    @Test
    public void oximeterSerialStreamGivesSpo2AndPulse() throws InterruptedException {
        handler.deviceRegistry.registerChannel(new Device(20, 4, "SPP1", "TalroRex.Nonin3150Oximeter"));
        SerialPortRouter router = new SerialPortRouter(queues, handler);
        router.start();
        try {
            long t = 9_000_000_000L;
            for (int i = 0; i < 2; i++) {
                handler.handlePacket(new TimeSyncMessage(t + i * 333_333L, 20, 20));
                handler.handlePacket(new DevicePacketChannelData(i * 125, 20, oximeterPacket(72, 97)));
            }
            // What the router makes goes back through the handler, as the data router does.
            int dataPackets = 0;
            while (dataPackets < 4) {
                Packet p = queues.getOutgoingPackets().poll(5, TimeUnit.SECONDS);
                assertNotNull(p);
                if (p instanceof DevicePacketChannelData) {
                    dataPackets++;
                }
                handler.handlePacket(p);
            }
        } finally {
            router.stop();
        }

        Sensor pulse = handler.findSignal(2001);
        Sensor spo2 = handler.findSignal(2002);
        assertEquals("bpm", pulse.getName());
        assertEquals("%", spo2.getName());
        assertEquals(DeviceSettings.wristOxSpo2, spo2.getRange());
        assertTrue(spo2.isEnabled());
        assertEquals(3.0, spo2.getMin(), 0);
        assertEquals(72, pulse.getScale().get(0).readSamples(0, 2, SampleReader.InvalidDataPolicy.ZeroFillInvalidData)[1], 0.01);
        assertEquals(97, spo2.getScale().get(0).readSamples(0, 2, SampleReader.InvalidDataPolicy.ZeroFillInvalidData)[1], 0.01);
    }
}
