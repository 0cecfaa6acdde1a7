/*
 * Emulates a recording device speaking a binary packet protocol through four in-memory pipe pairs,
 * so a client can be exercised without hardware. Outgoing bytes are put on two queues (command and
 * data) that two writer threads drain into pipes the client reads, while InputPump reads what the
 * client writes, feeds command bytes to a PacketParser and hands the parsed packets to
 * CommandThread through a shared queue. CommandThread first runs a username, password and optional
 * PIN handshake, then answers commands; start-stream and start-recording commands launch a
 * DeviceRunnerThread that rebuilds the channel list from the setup text and, every 50 ms, sends
 * sample packets, serial-stream bytes, time-sync triggers, queued event packets and quality
 * values. The authentication flags, channel arrays and stored file texts are shared by these
 * threads, and start() must be called after construction before any traffic flows.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseBooleanArray;

import com.talrorex.mobile.NoxApplication;
import com.talrorex.mobile.us.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Emulator of the device protocol over in-memory pipes. */
public class MockDevice {


    /**
     * Passed with the challenge and username to ChallengeResponse.sha256Hash, so a client's
     * password answer matches only if it hashes with these same bytes.
     */
    private static final byte[] salt = new byte[8]; /* zeroes */

    /**
     * A payload stamped with the microsecond time at which it was queued; sendPendingPacket later
     * wraps both values into a BinaryBlobPacket on the data queue.
     */
    static class TimedPacket {
        final long timestamp;
        final byte[] payload;

        TimedPacket(long timestamp, byte[] payload) {
            this.timestamp = timestamp;
            this.payload = payload;
        }
    }

    /** helper class for SPP simulations */
    static class SampleStream {
        /**
         * Replayed in a loop: readBytes calls reset() whenever available() reports zero, so the
         * source is sent again from its start once it has been read through.
         */
        final InputStream stream;
        /**
         * Target pace of the replay; readBytes releases bytes in proportion to wall-clock time
         * elapsed since startTime.
         */
        final int bytesPerSecond;
        /**
         * Milliseconds from System.currentTimeMillis(), the same clock readBytes is called with by
         * the runner loop.
         */
        final long startTime;
        final Device header; // the packet to start off sending the stream bytes, with channel and device names
        final DeviceSettings.TimeStampingType mode; // timestamping mode
        /**
         * Running total that lets readBytes send only the difference between what is due and what
         * was already sent.
         */
        int bytesRead; // total number of bytes read through 'stream'

        SampleStream(InputStream stream, int bytesPerSecond, long startTime, Device header, DeviceSettings.TimeStampingType mode) {
            this.stream = stream;
            this.bytesPerSecond = bytesPerSecond;
            this.startTime = startTime;
            this.header = header;
            this.mode = mode;
        }

        /**
         * Derives the byte count from total elapsed time rather than from the gap since the last
         * call, so truncation of fractional bytes never accumulates: at 375 bytes per second, a
         * call 2.5 s after start expects 937 bytes, and if 900 were already read only 37 are
         * returned. A call made at or before startTime yields an empty array.
         */
        byte[] readBytes(long now) throws IOException {
            double timeElapsedSecs = (now - startTime)/1000.0;
            int numBytesExpected = (int)(timeElapsedSecs * bytesPerSecond);
            int numBytesToReadNow = numBytesExpected - bytesRead;
            int numBytesReadNow = 0;

            // Guards against a negative difference, which would otherwise make the array
            // allocation below throw.
            numBytesToReadNow = Math.max(0, numBytesToReadNow);
            // Only logs; the large read still goes ahead and is split into packets by the caller.
            if (numBytesToReadNow > 10000) {
                Logger.error("numBytesReadNow exceeding 10000 bytes!");
            }

            byte[] out = new byte[numBytesToReadNow];

            // A single read may return fewer bytes than asked, so reading repeats at the current
            // offset until the array is full.
            while (numBytesReadNow < out.length) {
                // rewind the source once it is exhausted
                if (stream.available() == 0) {
                    stream.reset();
                }
                numBytesReadNow += stream.read(out, numBytesReadNow, out.length - numBytesReadNow);
            }

            // Updated after the loop so the next call's difference starts from what was actually
            // delivered.
            bytesRead += numBytesReadNow;

            return out;
        }

    }

    /**
     * Synchronized because CommandThread appends event payloads while the runner thread reads
     * them; entries are never removed, so packetIndex alone marks progress.
     */
    private final List<TimedPacket> pendingPackets = Collections.synchronizedList(new ArrayList<TimedPacket>());
    /**
     * Index of the last entry sent, starting at -1 so the first sendPendingPacket call takes entry
     * 0; it is not reset when a new runner starts.
     */
    private int packetIndex = -1;

    /**
     * Filled by buildChannels with one replay source per recognised serial device; sequenceNumbers
     * shares its indexing.
     */
    private SampleStream[] streams = null;
    private int[] sequenceNumbers = null;

    /**
     * Filled by buildChannels; sampleTimes and bytesSent are indexed by the same position in this
     * array.
     */
    Sensor[] channels = null;
    /**
     * Per-channel count of sample bytes already sent, used as the sequence field of the next data
     * packet for that channel.
     */
    private int[] bytesSent = null;
    /**
     * Set to each channel's start time when channels are built, then advanced to the reader's
     * duration after every batch so the next batch begins where the last ended.
     */
    long[] sampleTimes = null; /* indexed by channel number, timestamp of the last sample we've sent to the client.. */
    /**
     * Keyed by signal type, so sensors that share a type also share one random-walk quality value
     * in sendSensorQuality.
     */
    final HashMap<SignalType, Integer> qualityByChannel = new HashMap<>();
    /**
     * Fed command bytes by InputPump; its parsed packets land in commandQueue for CommandThread.
     */
    PacketParser parser = null;

    /**
     * Served for SETUP.INI requests, replaced or extended by SETUP.INI writes, and parsed by
     * DeviceSettings.parseConfig each time a runner starts, so a setup written by the client
     * shapes the channels of the next stream. Each entry reads key=label;type;rate;unit, and SPP
     * entries name the serial devices that buildChannels may replay.
     */
    String setupIni =
        "Version=3\n" +
        "Language=en\n" +
        "BatteryType=NiMH\n" +
        "RecordingID=fcdf02ff-8fc9-4b0c-a37d-cb0abc2e196e\n" +
        "TemplateID=65c4e3bd-4722-4e2f-a586-aed0e109ae78\n" +
        "UserInterface=Standard\n" +
        "CommonReference=Disable\n" +
        "StudyType=PSG\n" +
        "EXG1=F;EMG.Submental-F;200;V\n" +
        "IMP_EXG1=F Impedance;Imp.EMG.Submental-F;1;Ohm\n" +
        "EXG2=2;EMG.Submental-2;200;V\n" +
        "IMP_EXG2=2 Impedance;Imp.EMG.Submental-2;1;Ohm\n" +
        "EXG3=1;EMG.Submental-1;200;V\n" +
        "IMP_EXG3=1 Impedance;Imp.EMG.Submental-1;1;Ohm\n" +
        "EXG4=M1;EEG-M1;200;V\n" +
        "IMP_EXG4=M1 Impedance;Imp.EEG-M1;1;Ohm\n" +
        "EXG5=M2;EEG-M2;200;V\n" +
        "IMP_EXG5=M2 Impedance;Imp.EEG-M2;1;Ohm\n" +
        // EEG O2 & O1
        "EXG7=O2;EEG-O2;200;V\n" +
        "IMP_EXG7=O2 Impedance;Imp.EEG-O2;1;Ohm\n" +
        "EXG6=O1;EEG-O1;200;V\n" +
        "IMP_EXG6=O1 Impedance;Imp.EEG-O1;1;Ohm\n" +
        // EEG C3 & C4
        "EXG8=C3;EEG-C3;200;V\n" +
        "IMP_EXG8=C3 Impedance;Imp.EEG-C3;1;Ohm\n" +
        "EXG9=C4;EEG-C4;200;V\n" +
        "IMP_EXG9=C4 Impedance;Imp.EEG-C4;1;Ohm\n" +
        // EEG F3 & F4
        "EXG10=F3;EEG-F3;200;V\n" +
        "IMP_EXG10=F3 Impedance;Imp.EEG-F3;1;Ohm\n" +
        "EXG11=F4;EEG-F4;200;V\n" +
        "IMP_EXG11=F4 Impedance;Imp.EEG-F4;1;Ohm\n" +
        // EOG E1 & E2
        "EXG12=E1;EOG-E1;200;V\n" +
        "IMP_EXG12=E1 Impedance;Imp.EOG-E1;1;Ohm\n" +
        "EXG13=E2;EOG-E2;200;V\n" +
        "IMP_EXG13=E2 Impedance;Imp.EOG-E2;1;Ohm\n" +
        "BP2=ECG;EKG;200;V;On\n" +
        "IMP_BP2=ECG Impedance;Imp.EKG;1;Ohm\n" +
        "BP3=Left Leg;EMG.Tibialis-Leg.Left;200;V;On\n" +
        "IMP_BP3=Left Leg Impedance;Imp.EMG.Tibialis-Leg.Left;1;Ohm\n" +
        "BP4=Right Leg;EMG.Tibialis-Leg.Right;200;V;On\n" +
        "IMP_BP4=Right Leg Impedance;Imp.EMG.Tibialis-Leg.Right;1;Ohm\n" +
        "AbdomenAC=Abdomen;Resp.Movement-Inductive.Abdomen;20;V\n" +
        "ThoraxAC=Thorax;Resp.Movement-Inductive.Thorax;20;V\n" +
        "AbdomenDC=Inductance Abdomen;Resp.Inductance-Abdomen;1;V\n" +
        "ThoraxDC=Inductance Thorax;Resp.Inductance-Thorax;1;V\n" +
        "AudioVolume=Audio Volume;Snore.Envelope-Audio;20;\n" +
        "Acceleration_X=X Axis;Gravity.X-Thorax;10;g\n" +
        "Acceleration_Y=Y Axis;Gravity.Y-Thorax;10;g\n" +
        "Acceleration_Z=Z Axis;Gravity.Z-Thorax;10;g\n" +
        "PressureAC=Nasal Pressure;Resp.Pressure-Cannula.Nasal;200;cmH2O\n" +
        "PressureDC=Mask Pressure;Resp.Pressure-Mask;200;cmH2O\n" +
        "Light=Light;Luminance;1;LUX\n" +
        "BTVoltage=Voltage (bluetooth);Voltage-Bluetooth;1;V\n" +
        "AnalogVoltage=Voltage (analog);Voltage-Analog;1;V\n" +
        "CoreVoltage=Voltage (vore);Voltage-Core;1;V\n" +
        "BatteryVoltage=Voltage (battery);Voltage-Battery;1;V\n" +
        "EXGReference=EXG4;EXG5\n" +
        "SPP1=TalroRex.Nonin3150Oximeter;11:11:11:11:11:11;;Aggressive;;;;;;;";

    /**
     * Default value of friendlyName; setFriendlyName later builds names in the same
     * A1_<name>_<serial> pattern.
     */
    static final String testFriendlyName = "A1_Demo device_123456789";

    /**
     * Served verbatim as Latin-1 bytes for PATINF.NPF requests and overwritten or extended by
     * writes to that file name; the text is never interpreted here.
     */
    String patientInfo = "89355FRTGjphj+JGxnr0pQEHiTsxb3w7/8B4BTBfvhUD3aw7/VaaKgKRLnu7eFVELhiqf4gwBef+0Yrx7QLh8daohG7xYwlwkPQTMn6dXS74gxMCytWsayIFz/e2Ep7OeMBRf3PRMtXBSFF+TBpGIPgatIZ8gNNfPEToowLLyL9MxzEpQhy2RdEajiWbbS+BBDYHtIB6YOrzGjYM3AxQQqICzOG8JKedGTJDpDXOvWiERkmtZYp+H9PQJH1dOVxpGqf38MJa2qKyepHStnKyZn9HXSH9J0TtL+c/3V+DNqJHgKxuWqrpZlmxm9WGPUFS77c9CygdwjNYv4Ies10pL/AZdqXlcu/rm+FxPpEcbXvOLHL/6NnyonOc6qgS3xC01UxTlg8SM/VBkWEOEzyMazFCkQtYEFfK9RjIjbykMqxvdEr6IiW+3UFMqmBryfwZnt/3Q0G2NJveQyMUx+e+F75lEpKFWC2qdXAfGl5xhoNTlH31nYuzfagU/JRr7LPj/WjICEAVtulCCD5xWxEOP1v8cRPDJBWUFjc2IaEaNcu6CeLLiop6da579fTBwxSBUc1y7CIY1ELvYJBcnCSEDGzjZc/WbmliZ0nPTR95vljoKOolS35uw7w1OJXLvQK7BBpFHUuMoxFUG9vhMsxctG3BkUW/1SkWaMHb4yYrsCTdJR2IXyvg1VCN8USh/zzu1K4Lka5bH6O4DiTR7NU7ovpJo9fOlCd4+bwsuOzxlAT2wx+DuLBnyBBgZiAxTNA2q8bxRQr1El3yQF0lV06YzQlRD7JQVUYqJIcq7RrsjI9y+LraGm9g/L6REJLaul13Stq1zBUOcSe1TtPwa+XFNmA5B+BB8GeYff/f96xgB2sMhK5stivg425aJbHemE8RQ8mYxVYhel3A480whhbNjfOqviCCus8ogXfWfGrELJCiGeg3YsDOp/Id6LGy8FWoVtRuw4/CVgiU+gW+I/4bLUGGbF8lrOFb0qaLJFXSqfrio85JShIZzxuLpXzcqkCZqiK6AiKhhLNEr2EGzKwYW/gJdWbK2EepITDM4PQVwh38zX4vvaky9MmCcIZ7wYmmC125t1ykgVRIl23Zxf+u9w==";


    /**
     * The constructor connects each pair: bytes written to dataPipeOut and cmdPipeOut by the
     * writer threads come out of dataPipeIn and cmdPipeIn for the client, while bytes the client
     * writes to respPipeOut and statePipeOut are read from respPipeIn and statePipeIn by
     * InputPump.
     */
    final InputStream dataPipeIn = new PipedInputStream();
    final OutputStream dataPipeOut;

    final InputStream statePipeIn;
    final OutputStream statePipeOut = new PipedOutputStream();

    final InputStream cmdPipeIn = new PipedInputStream();
    final OutputStream cmdPipeOut;

    final InputStream respPipeIn;
    final OutputStream respPipeOut = new PipedOutputStream();


    /**
     * Unbounded queues that separate packet producers from pipe writes, so a pipe that blocks
     * while full stalls only its writer thread and not the command or runner threads.
     */
    private final BlockingQueue<byte[]> cmdQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> dataQueue = new LinkedBlockingQueue<>();
    private final DataWriterThread cmdWriter;
    private final DataWriterThread dataWriter;
    /** the incoming command queue */
    private final BlockingQueue<Packet> commandQueue;

    /**
     * The client reads device responses and command-channel packets from this stream.
     */
    public InputStream	    getCmdPipeIn() {return cmdPipeIn; }
    public InputStream	    getDataPipeIn() {return dataPipeIn; }
    /**
     * The client writes its command bytes here; they reach the parser through respPipeIn.
     */
    public OutputStream	    getRespPipeOut() {return respPipeOut; }
    public OutputStream	    getStatePipeOut() { return statePipeOut; }

    /**
     * Stops every worker thread without joining any: CommandThread and InputPump are interrupted,
     * the runner stops at its next check of the streaming flag, and the writer threads end within
     * their 500 ms poll timeout. The three nulled fields make a repeated call skip them.
     */
    public void shutdown() {
        if (commandResponder != null) {
            commandResponder.halt();
            commandResponder = null;
        }

        if (runnerThread != null) {
            runnerThread.halt();
            runnerThread = null;
        }

        if (inputPump != null) {
            inputPump.halt();
            inputPump = null;
        }

        if (cmdWriter != null) {
            cmdWriter.halt();
        }

        if (dataWriter != null) {
            dataWriter.halt();
        }

    }

    /**
     * Only creates and connects the objects; no thread runs until start() is called.
     */
    public MockDevice() {
        try {
            dataPipeOut = new PipedOutputStream((PipedInputStream)dataPipeIn);
            statePipeIn = new PipedInputStream((PipedOutputStream) statePipeOut);
            cmdPipeOut = new PipedOutputStream((PipedInputStream) cmdPipeIn);
            respPipeIn = new PipedInputStream((PipedOutputStream) respPipeOut);
        } catch (IOException e) {
            e.printStackTrace();
            // Field initialisation cannot complete without the connected pipes, so the failure is
            // rethrown unchecked and construction fails.
            throw new RuntimeException("output streams could not be new-ed");
        }

        cmdWriter = new DataWriterThread("CMD", cmdQueue, cmdPipeOut);
        dataWriter = new DataWriterThread("DATA", dataQueue, dataPipeOut);

        commandQueue = new LinkedBlockingQueue<>();
        parser = new PacketParser(commandQueue, "MockParser");
        commandResponder = new CommandThread(commandQueue);
        inputPump = new InputPump(respPipeIn, statePipeIn, parser);
    }

    /**
     * Synchronized on the device, as is enqueueDataBytes, so producers on different threads add
     * packets one at a time; an interrupt while putting drops the bytes after logging.
     */
    private synchronized void enqueueCmdBytes(byte[] cmdBytes) throws IOException {
        try {
            cmdQueue.put(cmdBytes);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private synchronized void enqueueDataBytes(byte[] dataBytes) throws IOException {
        try {
            dataQueue.put(dataBytes);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes state packets to whichever channel the caller names, so the same builder can answer
     * on the command channel or report on the data channel.
     */
    private void enqueueBytes(Channel channel, byte[] bytes) throws IOException {
        if (channel == Channel.Cmd) {
            enqueueCmdBytes(bytes);
        } else {
            enqueueDataBytes(bytes);
        }
    }


    /**
     * Builds a Sensor for each channel in the parsed setup, then a SampleStream for each
     * recognised serial device. Channel numbers follow the iteration order of the copied HashMap,
     * not the order of the setup text. Waveform types get recorded sample tables, reference types
     * (M1, M2) a null table with a true flag, inductance types a constant table of 1, nasal
     * pressure an adapter with no table, every impedance type an OhmChannelSimulator, and any
     * other type the right-leg waveform.
     */
    private void buildChannels(DeviceSettings recConfig) {
        int channelCounter = 0;
        Logger.debug("Generating channels from following config:");

        HashMap<String, ChannelSpec> channelMap = recConfig.copyChannels();
        ArrayList<Sensor> out = new ArrayList<>();

        Random random = new Random();

        long startTime = System.currentTimeMillis();

        for (String id : channelMap.keySet()) {
            ChannelSpec chan = channelMap.get(id);
            // Both descriptors use a 100 sample rate and the full signed 16-bit value range; only
            // the polarity differs, and each branch picks the one that suits its signal.
            ChannelInfo chanInfoUni = new ChannelInfo(channelCounter, 100, Sensor.Polarity.Unipolar, chan.label, id,
                    chan.name, chan.channelType, Short.MIN_VALUE, Short.MAX_VALUE);

            ChannelInfo bipolarChannel = new ChannelInfo(channelCounter, 100, Sensor.Polarity.Bipolar, chan.label,
                    id, chan.name, chan.channelType,
                    Short.MIN_VALUE,
                    Short.MAX_VALUE);


            if (chan.channelType.equals(DeviceSettings.eegC3)) {
                out.add(new DataSourceAdapter(chanInfoUni, SignalSamples.C3, startTime));
            } else if (chan.channelType.equals(DeviceSettings.eegC4)) {
                out.add(new DataSourceAdapter(chanInfoUni, SignalSamples.C4, startTime));
            } else if (chan.channelType.equals(DeviceSettings.eegF3)) {
                out.add(new DataSourceAdapter(chanInfoUni, MoreSignalSamples.F3, startTime));
            } else if (chan.channelType.equals(DeviceSettings.eegF4)) {
                out.add(new DataSourceAdapter(chanInfoUni, MoreSignalSamples.F4, startTime));
            } else if (chan.channelType.equals(DeviceSettings.eegO1)) {
                out.add(new DataSourceAdapter(chanInfoUni, MoreSignalSamples.O1, startTime));
            } else if (chan.channelType.equals(DeviceSettings.eegO2)) {
                out.add(new DataSourceAdapter(chanInfoUni, MoreSignalSamples.O2, startTime));
            } else if (chan.channelType.equals(DeviceSettings.eogE1)) {
                out.add(new DataSourceAdapter(chanInfoUni, SignalSamples.E1, startTime));
            } else if (chan.channelType.equals(DeviceSettings.eogE2)) {
                out.add(new DataSourceAdapter(chanInfoUni, SignalSamples.E2, startTime));
            } else if (chan.channelType.equals(DeviceSettings.emgSubmentalF)) {
                out.add(new DataSourceAdapter(chanInfoUni, SignalSamples.SUBMENTAL, startTime));
            } else if (chan.channelType.equals(DeviceSettings.emgSubmental1)) {
                out.add(new DataSourceAdapter(chanInfoUni, SignalSamples.SUBMENTAL, startTime));
            } else if (chan.channelType.equals(DeviceSettings.emgSubmental2)) {
                out.add(new DataSourceAdapter(chanInfoUni, SignalSamples.SUBMENTAL, startTime));
            } else if (chan.channelType.equals(DeviceSettings.eegM1)) {
                out.add(new DataSourceAdapter(chanInfoUni, null, startTime, true));
            } else if (chan.channelType.equals(DeviceSettings.eegM2)) {
                out.add(new DataSourceAdapter(chanInfoUni, null, startTime, true));
            } else if (chan.channelType.equals(DeviceSettings.ecg)) {
                out.add(new DataSourceAdapter(bipolarChannel, SignalSamples.ECG, startTime));
            } else if (chan.channelType.equals(DeviceSettings.emgTibialisLeftLeg)) {
                out.add(new DataSourceAdapter(bipolarChannel, MoreSignalSamples.LEG_LEFT, startTime));
            } else if (chan.channelType.equals(DeviceSettings.emgTibialisRightLeg)) {
                out.add(new DataSourceAdapter(bipolarChannel, MoreSignalSamples.LEG_RIGHT, startTime));
            } else if (chan.channelType.equals(DeviceSettings.respMovementAbdomen)) {
                out.add(new DataSourceAdapter(bipolarChannel, BreathingSamples.ABDOMEN, startTime));
            } else if (chan.channelType.equals(DeviceSettings.respMovementThorax)) {
                out.add(new DataSourceAdapter(bipolarChannel, BreathingSamples.THORAX, startTime));
            } else if (chan.channelType.equals(DeviceSettings.respInductanceAbdomen)) {
                out.add(new DataSourceAdapter(bipolarChannel, new int[]{1}, startTime));
            } else if (chan.channelType.equals(DeviceSettings.respInductanceThorax)) {
                out.add(new DataSourceAdapter(bipolarChannel, new int[]{1}, startTime));
            } else if (!chan.channelType.equals(DeviceSettings.respPressureNasalCannula)) {
                // impedance channels are simulated
                if (chan.channelType.equals(DeviceSettings.impEegC3)) {
                    // Every impedance channel gets rate 1 and Undefined polarity, which
                    // sendChannelInfo reports as 0xFF.
                    out.add(new OhmChannelSimulator(chan.name, chan.channelType, id, channelCounter, 1, startTime, random, Sensor.Polarity.Undefined));
                } else if (chan.channelType.equals(DeviceSettings.impEegC4)) {
                    out.add(new OhmChannelSimulator(chan.name, chan.channelType, id, channelCounter, 1, startTime, random, Sensor.Polarity.Undefined));
                } else if (chan.channelType.equals(DeviceSettings.impEegF3)) {
                    out.add(new OhmChannelSimulator(chan.name, chan.channelType, id, channelCounter, 1, startTime, random, Sensor.Polarity.Undefined));
                } else if (chan.channelType.equals(DeviceSettings.impEegF4)) {
                    out.add(new OhmChannelSimulator(chan.name, chan.channelType, id, channelCounter, 1, startTime, random, Sensor.Polarity.Undefined));
                } else if (chan.channelType.equals(DeviceSettings.impEegO1)) {
                    out.add(new OhmChannelSimulator(chan.name, chan.channelType, id, channelCounter, 1, startTime, random, Sensor.Polarity.Undefined));
                } else if (chan.channelType.equals(DeviceSettings.impEegO2)) {
                    out.add(new OhmChannelSimulator(chan.name, chan.channelType, id, channelCounter, 1, startTime, random, Sensor.Polarity.Undefined));
                } else if (chan.channelType.equals(DeviceSettings.impEogE1)) {
                    out.add(new OhmChannelSimulator(chan.name, chan.channelType, id, channelCounter, 1, startTime, random, Sensor.Polarity.Undefined));
                } else if (chan.channelType.equals(DeviceSettings.impEogE2)) {
                    out.add(new OhmChannelSimulator(chan.name, chan.channelType, id, channelCounter, 1, startTime, random, Sensor.Polarity.Undefined));
                } else if (chan.channelType.equals(DeviceSettings.impEmgSubmental1)) {
                    out.add(new OhmChannelSimulator(chan.name, chan.channelType, id, channelCounter, 1, startTime, random, Sensor.Polarity.Undefined));
                } else if (chan.channelType.equals(DeviceSettings.impEmgSubmental2)) {
                    out.add(new OhmChannelSimulator(chan.name, chan.channelType, id, channelCounter, 1, startTime, random, Sensor.Polarity.Undefined));
                } else if (chan.channelType.equals(DeviceSettings.impEmgSubmentalF)) {
                    out.add(new OhmChannelSimulator(chan.name, chan.channelType, id, channelCounter, 1, startTime, random, Sensor.Polarity.Undefined));
                } else if (chan.channelType.equals(DeviceSettings.impEegM1)) {
                    out.add(new OhmChannelSimulator(chan.name, chan.channelType, id, channelCounter, 1, startTime, random, Sensor.Polarity.Undefined));
                } else if (chan.channelType.equals(DeviceSettings.impEegM2)) {
                    out.add(new OhmChannelSimulator(chan.name, chan.channelType, id, channelCounter, 1, startTime, random, Sensor.Polarity.Undefined));
                } else if (chan.channelType.equals(DeviceSettings.impEkg) || chan.channelType.equals(DeviceSettings.impEcg)) {
                    out.add(new OhmChannelSimulator(chan.name, chan.channelType, id, channelCounter, 1, startTime, random, Sensor.Polarity.Undefined));
                } else if (chan.channelType.equals(DeviceSettings.impEmgTibialisLeftLeg)) {
                    out.add(new OhmChannelSimulator(chan.name, chan.channelType, id, channelCounter, 1, startTime, random, Sensor.Polarity.Undefined));
                } else if (chan.channelType.equals(DeviceSettings.impEmgTibialisRightLeg)) {
                    out.add(new OhmChannelSimulator(chan.name, chan.channelType, id, channelCounter, 1, startTime, random, Sensor.Polarity.Undefined));
                }
                else if (chan.channelType.getMainType().startsWith("Imp."))
                    out.add(new OhmChannelSimulator(chan.name, chan.channelType, id, channelCounter, 1, startTime, random, Sensor.Polarity.Undefined));
                else {
                    // Fallback for non-impedance types not listed above, so every setup entry
                    // yields a sensor and channel numbering stays dense.
                    out.add(new DataSourceAdapter(bipolarChannel, MoreSignalSamples.LEG_RIGHT, startTime));
                }
            } else {
                // Nasal-pressure channels are built from the descriptor alone, with no sample
                // table and no start time.
                out.add(new DataSourceAdapter(bipolarChannel));
            }

            ++channelCounter;
        }

        // The arrays below are rebuilt on every runner start, which discards the previous
        // channels' send positions.
        channels = new Sensor[out.size()];
        out.toArray(channels);

        sampleTimes = new long[channels.length];
        bytesSent = new int[channels.length];

        // Starting each channel at its own start time means the first batch covers samples
        // produced since the channels were built.
        for (int i = 0; i < channels.length; ++i) {
            sampleTimes[i] = channels[i].getStartTime();
            bytesSent[i] = 0;
        }

        // Serial-stream channel ids continue after the sensor channels: if the last sensor's
        // getCount() is 39, the first stream gets 40 and the next 41. With no sensors the ids
        // start at 0.
        int streamCounter = 0;
        if (channels.length > 0) {
            streamCounter = channels[channels.length - 1].getCount() + 1;
        }

        ArrayList<SampleStream> streamList = new ArrayList<>();
        // Only device names listed below get a stream; each maps to a bundled recording and the
        // byte rate at which it is replayed.
        String[] keys = recConfig.getSppKeys();
        for (String sppChannel : keys) {
            SppConfig config = recConfig.getSppChannel(sppChannel);

            int byteRate = -1;
            int sourceId = -1;

            if ("TalroRex.Nonin3150Oximeter".equals(config.getName()) ||
                    "TalroRex.Nonin410Oximeter".equals(config.getName())) {
                byteRate = 375;
                sourceId = R.raw.nonin_stream;
            } else if ("TalroRex.RadiometerTCM40".equals(config.getName())) {
                byteRate = 43;
                sourceId = R.raw.radiometer_stream;
            } else if ("TalroRex.SenTecSDM".equals(config.getName())) {
                byteRate = 50;
                sourceId = R.raw.sentec_stream;
            } else if ("TalroRex.NoninRespSense".equals(config.getName())) {
                byteRate = 232;
                sourceId = R.raw.respsense_stream_61secs;
            } else if ("TalroRex.ResMedSerialAdapter".equals(config.getName())) {
                byteRate = 457;
                sourceId = R.raw.resmed_cpap_stream_104secs;
            } else if ("TalroRex.ResMedS10".equals(config.getName())) {
                byteRate = 550;
                sourceId = R.raw.resmed_airsense_stream_30secs;
            }

            // Unrecognised names keep byteRate -1 and are skipped, and no id is consumed for them.
            if (byteRate > -1 && sourceId > 0) {
                // The header carries the stream's channel id, type 4, a name SPPn numbered from 1
                // over accepted streams only, and the configured device name; the runner sends
                // data under the same channel id.
                streamList.add(new SampleStream(NoxApplication.getAppContext().getResources().openRawResource(sourceId), byteRate, startTime,
                        new Device(streamCounter, 4, String.format(Locale.US, "SPP%d", streamList.size() + 1), config.getName()), config.getMode()));
                ++streamCounter;
            }
        }

        streams = new SampleStream[streamList.size()];
        streamList.toArray(streams);

        // One packet counter per stream, all starting at zero; each data packet of that stream
        // takes the next value.
        sequenceNumbers = new int[streams.length];
    }


    /**
     * Millisecond resolution scaled to microseconds, so every value is a multiple of 1000.
     */
    private long currentTimeMicros() {
        return System.currentTimeMillis()*1000;
    }

    /**
     * Moves queued byte arrays into one pipe in queue order, flushing after each so the client can
     * read every packet as soon as it is written. The 500 ms poll timeout lets halt() take effect
     * without an interrupt; a write failure such as a closed pipe also ends the thread.
     */
    private static class DataWriterThread extends Thread {
        private volatile boolean running = true;
        private final BlockingQueue<byte[]> queue;
        private final OutputStream output;

        private DataWriterThread(String name, BlockingQueue<byte[]> queue, OutputStream output) {
            super(String.format(Locale.US, "Mock:DataOutputWriter(%s)", name));
            this.queue = queue;
            this.output = output;
        }

        public void halt() {
            running = false;
        }

        @Override
        public void run() {
            while (running) {
                byte[] event = null;
                try {
                    event = queue.poll(500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (event != null) {
                    try {
                        output.write(event);
                        output.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.info("Thread close externally, kill writer thread...");
                        halt();
                    }
                }
            }
        }
    }

    /**
     * Drains both client-to-device pipes on one thread: up to 256 bytes per pass from cmdStream go
     * to the parser, while up to 1024 bytes per pass from dataStream are read and dropped so the
     * client's writes to that pipe are consumed. When neither had bytes it sleeps 50 ms before
     * polling again.
     */
    static class InputPump extends Thread {
        private final InputStream cmdStream;
        private final InputStream dataStream;
        private final PacketParser parser;
        private boolean running = true;


        InputPump(InputStream cmdStream, InputStream dataStream, PacketParser parser) {
            this.cmdStream = cmdStream;
            this.dataStream = dataStream;
            this.parser = parser;
        }

        /**
         * The interrupt cuts short the idle sleep so the loop notices the cleared flag promptly.
         */
        void halt() {
            running = false;
            interrupt();
        }


        @Override
        public void run() {
            while (running) {
                boolean hadEvent = false;

                try {
                    final int cmdAvail = cmdStream.available();
                    int dataAvail = dataStream.available();

                    // A negative count ends the pump; this dataAvail value is used only for this
                    // check and is read again below.
                    if (cmdAvail < 0 || dataAvail < 0) {
                       break;
                    }

                    if (cmdAvail > 0) {
                        hadEvent = true;
                        byte[] bytes = new byte[256];
                        int read = cmdStream.read(bytes);
                        // Only the bytes actually read are fed, so a short read never passes stale
                        // array contents to the parser.
                        if (read > 0)
                            parser.feed(bytes, 0, read);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }


                try {
                    final int dataAvail = dataStream.available();
                    if (dataAvail > 0) {
                        hadEvent = true;
                        byte[] bytes = new byte[1024];
                        dataStream.read(bytes);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Sleeping only when idle lets a burst of client bytes be drained on consecutive
                // passes without delay.
                if (!hadEvent) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Created in the constructor and nulled by shutdown, so it must not be restarted after
     * shutdown.
     */
    private CommandThread commandResponder;
    /**
     * Replaced by startDeviceRunner on each start or stop command, and read by
     * sendCurrentDeviceState to report whether recording or impedance is active.
     */
    private DeviceRunnerThread runnerThread;
    private InputPump inputPump;

    /**
     * The recorder's PIN, asked after the password unless empty. Set it before connecting to play
     * a recorder that asks for one.
     */
    public static String pin = "";

    /**
     * The handshake advances username, then password, then PIN; these flags record the progress
     * and clearAuthState sets all of them back, which returns the client to the login prompt.
     */
    private String username = null;
    private boolean authenticated = false;
    private boolean passwordChallengeSent = false;
    private boolean pinChallengeSent = false;
    private boolean passwordAccepted = false;
    private boolean pinAccepted = false;
    /**
     * Filled with 32 random bytes at the start of authLoop and kept across clearAuthState, so
     * retries within one authLoop run face the same challenges.
     */
    byte[] passwordChallenge = null;
    byte[] pinChallenge = null;

    /**
     * Values from System.nanoTime(), compared against 5 s and 30 s timeouts in authLoop;
     * clearAuthState sets them to 0.
     */
    long loginPromptTime = 0;
    long passwordChallengeTime = 0;
    long pinChallengeTime = 0;

    /**
     * Reported in every device-state packet; changed only by the set-impedance-level command.
     */
    int impedanceLevel = 1;

    /**
     * Remaining number of outgoing sample packets in which the runner overwrites one random byte.
     */
    private int corruptionCount = 0;
    /**
     * Reported in device-state packets; both counters return to zero when a runner starts with a
     * recording id different from the previous one.
     */
    int sessionCount = 0;
    int eventCount = 0;

    // microseconds
    long recordingTime = 0L;

    /**
     * Recording id seen at the last runner start; null until the first start, which therefore
     * never resets the counters.
     */
    String lastRecordingId = null;

    String friendlyName = MockDevice.testFriendlyName;

    /**
     * Chooses the output queue in enqueueBytes: Cmd for the command pipe, Data for the data pipe.
     */
    private enum Channel {
        Cmd,
        Data
    }

    /**
     * Compares the client's answer with PinResponse.encodePin over the stored challenge and the
     * static pin. Nothing happens if no challenge exists; a mismatch clears the whole handshake,
     * so the client must send its username again, while a match completes authentication.
     */
    private void handlePinResponse(byte[] response) {
        if (this.pinChallenge == null)
            return;
        
        byte[] expected = PinResponse.encodePin(this.pinChallenge, pin);
        if (!Arrays.equals(response, expected)) {
            clearAuthState();
        } else {
            authenticated = true;
            pinAccepted = true;
        }

    }

    /**
     * Answers the client on the command channel: it announces the device, blocks in authLoop until
     * authentication succeeds or halt is called, then replies to each command with a
     * SettingsPacket carrying the command's id, its key and a result code.
     */
    public class CommandThread extends Thread {
        private final BlockingQueue<Packet> queue;
        private boolean running = true;

        public CommandThread(BlockingQueue<Packet> queue) {
            super("MockCommandResponder");
            this.queue = queue;
        }

        public void halt() {
            running = false;
            interrupt();
        }

        /**
         * Runs a state machine in which each pass performs at most one send or timeout step and
         * then polls the queue for up to 100 ms, so timers are rechecked about ten times a second
         * even when the client is silent. It returns once authenticated is set, which happens
         * either on a correct password when pin is empty or on a correct PIN.
         */
        private void authLoop() {
            Random rng = new Random();

            passwordChallenge = new byte[32];
            rng.nextBytes(passwordChallenge);

            pinChallenge = new byte[32];
            rng.nextBytes(pinChallenge);

            while (!authenticated && running) {
                // Until a username is accepted, a login prompt is repeated every 5 s so a client
                // that connects late still receives it.
                if (username == null) {
                    long nowMs = System.nanoTime();
                    if (nowMs - loginPromptTime > TimeUnit.SECONDS.toNanos(5)) {
                        byte[] loginPromptMsg = "Hello".getBytes();
                        final byte[] addrMsgBytes = new DeviceAddressPacket(loginPromptMsg).encode();
                        Logger.debug("[AUTH-MOCK] Sending login prompt");
                        try {
                            enqueueCmdBytes(addrMsgBytes);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        loginPromptTime = System.nanoTime();
                    }
                } else if (!passwordChallengeSent) {
                    // Sent once per handshake; passwordChallengeSent stays true until a timeout or
                    // a reset.
                    final byte[] challengeMsgBytes = new FixedBytesPacket(passwordChallenge).serialize();
                    Logger.debug("[AUTH-MOCK] Sending password challenge");
                    try {
                        enqueueCmdBytes(challengeMsgBytes);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    passwordChallengeSent = true;
                    passwordChallengeTime = System.nanoTime();
                } else if (passwordChallengeSent && !passwordAccepted) {
                    long nowTime = System.nanoTime();
                    if (nowTime - passwordChallengeTime > TimeUnit.SECONDS.toNanos(5)) {
                        Logger.debug("[AUTH-MOCK] Gave up waiting for password challenge response, resetting auth");
                        clearAuthState();
                    }
                } else if (!pinChallengeSent) {
                    final byte[] challengeMsgBytes = new PinChallenge(pinChallenge).serialize();
                    Logger.debug("[AUTH-MOCK] Sending pin challenge");
                    try {
                        enqueueCmdBytes(challengeMsgBytes);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    pinChallengeSent = true;
                    pinChallengeTime = System.nanoTime();
                } else if (pinChallengeSent && !pinAccepted) {
                    long nowMs = System.nanoTime();
                    if (nowMs - pinChallengeTime > TimeUnit.SECONDS.toNanos(30)) {
                        Logger.debug("[AUTH-MOCK] Gave up waiting for pin challenge response, resetting auth");
                        clearAuthState();
                    }
                }

                try {
                    // A poll timeout yields null and continues, which returns to the timer checks
                    // above.
                    Packet obj = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (!(obj instanceof DevicePacketCommand)) {
                        if (obj != null)
                            Logger.warn("Received non-command packet on cmd queue (auth part) (type: %d), discarding", obj.getType());
                        continue;
                    }

                    DevicePacketCommand cmdInfo = (DevicePacketCommand)obj;
                    if (cmdInfo == null)
                        continue;

                    // Converts the generic command into the subtype its id implies; each case
                    // below casts to that subtype, so the parser must produce a matching class.
                    DevicePacketCommand cmd = cmdInfo.parseCommand();

                    SettingsPacket responsePkt = null;
                    switch (cmd.commandId) {
                        // Only the username Generic is accepted, answered with 0; any other name
                        // is answered with -1 and the prompt keeps repeating.
                        case 7: { //username
                            UsernameMessage username7 = (UsernameMessage)cmd;
                            Logger.debug("[AUTH-MOCK] Got startlogin, username: %s", username7.username);
                            boolean username_ok = applyUsername(username7.username);

                            responsePkt = new SettingsPacket(cmd.commandId, cmd.getKey(), username_ok ? 0 : -1);
                        } break;
                        // Result 0 means fully authenticated, -5 means the password was wrong, and
                        // 1 means the password was right but a PIN challenge follows. For example,
                        // with pin set to 1234 a correct password yields 1 and the PIN challenge
                        // goes out on the next pass.
                        case 8: { //challenge-response
                            ChallengeResponse resp = (ChallengeResponse)cmd;
                            handlePasswordResponse(resp.response);

                            Logger.debug("[AUTH-MOCK] Got password challenge response, result: %b, isAuthenticated: %b", passwordAccepted, authenticated);
                            int result = 1;
                            if (authenticated) {
                                result = 0;
                            } else if (!passwordAccepted) {
                                result = -5;
                            }

                            responsePkt = new SettingsPacket(cmd.commandId, cmd.getKey(), result);
                        } break;
                        case 9: { //pin response
                            PinResponse resp = (PinResponse)cmd;
                            handlePinResponse(resp.response);

                            Logger.debug("[AUTH-MOCK] Got pin challenge response, result: %b", authenticated);

                            int result = authenticated ? 0 : -5;
                            responsePkt = new SettingsPacket(cmd.commandId, cmd.getKey(), result);
                        } break;
                        // Any other command during the handshake is refused with -5 and changes no
                        // state.
                        default: {
                            responsePkt = new SettingsPacket(cmd.commandId, cmd.getKey(), -5);
                        }
                    }


                    try {
                        enqueueCmdBytes(responsePkt.toBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Leaving the loop here also ends authLoop, and run then enters the
                        // command loop without authentication, where commands are refused with -5.
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            try {
                DeviceInfoMessage info = new DeviceInfoMessage(2, "NOX", "A1", 1, 1, 3, "123456789");
                byte[] infobytes = info.toBytes();
                enqueueCmdBytes(infobytes);
                Logger.debug("Sent protocol packet on cmd channel!");
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            authLoop();

            while (running) {
                try {
                    long startTime = System.nanoTime();
                    // Blocks until a packet arrives; halt's interrupt surfaces as
                    // InterruptedException, after which the loop rechecks running.
                    Packet pkg = queue.take();
                    if (pkg == null || !(pkg instanceof DevicePacketCommand)) {
                        Logger.warn("Received non-command packet on cmd queue (auth part), discarding");
                        continue;
                    }

                    DevicePacketCommand devCmd = (DevicePacketCommand) pkg;
                    DevicePacketCommand cmd = devCmd.parseCommand();

                    Logger.debug("Got packet, %d ms since loop start, cmd id: %d, cmd key: %d", (int) ByteUtils.elapsedMillis(startTime),
                            cmd.commandId, cmd.getKey());

                    SettingsPacket responsePkt = null;
                    // Commands reaching this loop unauthenticated are refused with -5 without
                    // being run.
                    if (!authenticated) {
                        Logger.debug("[AUTH-MOCK] Not authenticated!");
                        responsePkt = new SettingsPacket(cmd.commandId, cmd.getKey(), -5);
                    } else {
                        switch (cmd.commandId) {
                            // Start and stop both pass through startDeviceRunner, which joins the
                            // old runner and sleeps 500 ms, so this reply is delayed by at least
                            // that long and later commands wait behind it.
                            case 0: { // start stream
                                Logger.debug("Start stream");
                                setStreaming(true);
                                responsePkt = new SettingsPacket(cmd.commandId, cmd.getKey(), 0);
                            }
                            break;
                            case 1: { // stop stream
                                Logger.debug("Stop stream");
                                setStreaming(false);
                                responsePkt = new SettingsPacket(cmd.commandId, cmd.getKey(), 0);
                            }
                            break;
                            case 2: { // set ref
                                Logger.debug("Set reference");
                                responsePkt = new SettingsPacket(cmd.commandId, cmd.getKey(), 0);
                            }
                            break;
                            case 3: { // start recording
                                Logger.debug("Start recording");
                                setRecording(true);
                                responsePkt = new SettingsPacket(cmd.commandId, cmd.getKey(), 0);
                            }
                            break;
                            case 4: { // stop recording
                                Logger.debug("Stop recording");
                                setRecording(false);
                                responsePkt = new SettingsPacket(cmd.commandId, cmd.getKey(), 0);
                            }
                            break;
                            // handleFileRequest queues the file contents first, so the client
                            // receives the file packets before this command's result.
                            case 5: { // get file
                                FileNamePacket file = (FileNamePacket) cmd;
                                Logger.debug("[FILESTATE][MOCK] Get file: %s", file.fileName);
                                final boolean result = handleFileRequest(file.fileName);
                                responsePkt = new SettingsPacket(cmd.commandId, cmd.getKey(), result ? 0 : -1);
                            }
                            break;
                            // Result 0 means the chunk was stored; only SETUP.INI and PATINF.NPF
                            // are writable, and other names get -1.
                            case 6: { // put file
                                PutFileCommand file = (PutFileCommand)cmd;
                                Logger.debug("Put file, filename: %s", file.fileName);
                                final boolean result = handleFileWrite(file.fileName, file.fileData, file.offset);
                                responsePkt = new SettingsPacket(cmd.commandId, cmd.getKey(), result ? 0 : -1);
                            }
                            break;
                            case 15: { // set friendly name
                                NamePacket friendlyName = (NamePacket) cmd;
                                Logger.debug("Set friendlyname: %s", friendlyName.text);
                                setFriendlyName(friendlyName.text);
                                responsePkt = new SettingsPacket(cmd.commandId, cmd.getKey(), 0);
                            }
                            break;
                            // Id 0x0E (14); the new level is pushed to the client at once as a
                            // device-state packet on the command channel.
                            case 0x0E: { // set impedance level
                                ValueCommand valueCmd = (ValueCommand) cmd;
                                setImpedanceLevel(valueCmd.value);
                                responsePkt = new SettingsPacket(cmd.commandId, cmd.getKey(), 0);
                            }
                            break;
                            // The payload is not sent here; it is queued with the current time,
                            // and a running runner sends it on the data channel in a later pass.
                            case 11: { // biocal event
                                EncodedPayloadCommand biocalCmd = (EncodedPayloadCommand)cmd;
                                enqueuePendingPacket(biocalCmd.payload);
                                Logger.debug("Inserted biocal event");
                                responsePkt = new SettingsPacket(cmd.commandId, cmd.getKey(), 0);
                            }
                            break;
                            // Authenticated but unknown commands get -1, unlike the -5 used for
                            // unauthenticated ones.
                            default:
                                responsePkt = new SettingsPacket(cmd.commandId, cmd.getKey(), -1);
                                break;
                        }
                    }


                    try {
                        enqueueCmdBytes(responsePkt.toBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }

                    Logger.debug("Took %d ms to process cmd key: %d, cmd id: %d", (int) ByteUtils.elapsedMillis(startTime), cmd.getKey(), cmd.commandId);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Stamps the payload with the time it was received, not the time it is later sent.
     */
    private void enqueuePendingPacket(byte[] payload) {
        pendingPackets.add(new TimedPacket(currentTimeMicros(), payload));
    }

    /**
     * A chunk at offset 0 replaces the stored text and any other offset appends, so the offset's
     * value never positions data and chunks must arrive in order: "A" at 0, then "B" at 1, leaves
     * "AB". Setup text is decoded as UTF-8 and patient text as Latin-1, matching how
     * handleFileRequest encodes each when serving it.
     */
    private boolean handleFileWrite(String fileName, byte[] fileData, int offset) {
        if ("SETUP.INI".equals(fileName)) {
            String fileDataStr = new String(fileData, Charsets.Utf8);
            if (offset == 0) {
                setupIni = fileDataStr;
            } else {
                setupIni += fileDataStr;
            }
            return true;
        }

        else if ("PATINF.NPF".equals(fileName)) {
            String fileDataStr = new String(fileData, Charsets.Latin1);
            if (offset == 0) {
                patientInfo = fileDataStr;
            } else {
                patientInfo += fileDataStr;
            }
            return true;
        }

        return false;
    }

    /**
     * Leaves both challenge arrays in place, so a retry within the same authLoop run meets the
     * same challenge bytes.
     */
    private void clearAuthState() {
        authenticated = false;
        username = null;
        pinAccepted = false;
        passwordAccepted = false;
        pinChallengeSent = false;
        passwordChallengeSent = false;

        pinChallengeTime = 0;
        passwordChallengeTime = 0;
        loginPromptTime = 0;
    }

    /**
     * Ignored until a challenge was sent to a known username. The expected answer is the SHA-256
     * hash of challenge, username and salt; a match with an empty pin completes authentication,
     * while a mismatch changes nothing, so the reset waits for the 5 s timeout in authLoop.
     */
    private void handlePasswordResponse(byte[] response) {
        if (!passwordChallengeSent || username == null)
            return;

        final byte[] expectedPasswordResponse = ChallengeResponse.sha256Hash(passwordChallenge,
                username, salt);

        if (Arrays.equals(response, expectedPasswordResponse)) {
            passwordAccepted = true;
            if (TextUtils.isEmpty(pin)) {
                Logger.debug("Pin empty, authenticating directly after password challenge");
                authenticated = true;
            }
        }
    }

    /**
     * Always stops and joins any current runner first, so its closing packets are queued before
     * the next session's, then waits 500 ms. A new runner starts only when recording is true,
     * which makes a stop command leave no runner.
     */
    private void startDeviceRunner(boolean recording, boolean impedance) {
        if (runnerThread != null) {
            runnerThread.halt();
            try {
                runnerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            runnerThread = null;
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (recording && (runnerThread == null || !runnerThread.isAlive())) {
            runnerThread = new DeviceRunnerThread(recording, impedance);
            runnerThread.start();
        }
    }

    /**
     * Stores the name only on success, which advances authLoop to the password challenge on its
     * next pass.
     */
    private boolean applyUsername(String username) {
        boolean usernameOk = "Generic".equals(username);
        if (usernameOk) {
            this.username = username;
        }
        return usernameOk;
    }

    /**
     * Sends a known file in one DeviceIdMessage numbered 0, then an empty one numbered 1 that
     * marks the end. SETUP.INI and PATINF.NPF come from the stored texts, DEVICE.INI from fixed
     * text, and the remaining names from embedded Base64 constants. Unknown names, a null stored
     * text and a queueing failure all return false, which the command loop reports as -1.
     */
    public boolean handleFileRequest(String fileName) {
        try {
            byte[] fileStreamArr = null;
            if ("SETUP.INI".equals(fileName)) {
                if (setupIni != null)
                    fileStreamArr = setupIni.getBytes(Charsets.Utf8);
            } else if ("PATINF.NPF".equals(fileName)) {
                if (patientInfo != null)
                    fileStreamArr = patientInfo.getBytes(Charsets.Latin1);
            } else if ("DEVICE.INI".equals(fileName)) {
                fileStreamArr = ("[DeviceInfo]\nType=T3\nLicensed=1\nSerialNumber=904004771\n" +
                "Licensee=Generic\nRecordingCount=10\nLanguage=en\n\n[DigitalBoard]\nBios=112\n" +
                "Version=1.0\nFirmware=1.4.0.3926\nDetailFirmware=1.4.0-Donbot_T3 FW Oximeter Mode Improvement_db286d080a44 7.8.2013 13:54:31\n" +
                "Date=Aug  7 2013 13:54:47\n\n[AnalogBoard]\nVersion=3\nFirmware=72\n\n" +
                "[DeviceProperties]\nPressureScale=0.0038147\nPressureOffset=0\nSoundScale=1\n" +
                "ExGScale=5.7363e-07\nThoraxScale=2.44141e-07\nAbdomenScale=2.44141e-07\nGravityScale=0.000976563\n\n" +
                "[Oximeter_Devices]\nBTDevice=500821;7DA400051C00\n\n[EtCO2_Devices]\n").getBytes(Charsets.Latin1);
            } else if ("RECTEMP.GZ".equals(fileName)) {
                fileStreamArr = Base64.decode("H4sIAAAAAAACA+2dW2+bSBzFvwrq06602NxtJOpV4jiutblYcbZK+7IaYOygcrG4pMl++p0B3yBu4q2hSul58swfPJdzZvCA5yesPx8DX3igceJF4ft3ckd6J9DQiVwvXLx/l6VzUTbe/TmwbqgTxTx4S4OlT1Ka7IkNrCsS0MEsJaFLYleYzsZWNw9Z61MmZwNDdzSq2q6o9RRF1KgyF4neN0RCXYnKkklor291d76wrWhyJnQH1oeT2Qf+eUsWCf88ow+eQ2+flnRwS/w4uqGPnRO5iFrdnaPWLM3cpzyZN22bZWUkTuwtU6ZCqf3CPIoFEtgZa0sUPwlZQjvCJHT8zKWJED16AU1p/IcwGo4F9i3B9wJbCKIHGtAw5ZVvi7WmcbSkcepx7XbTk5QGA+sv+jS4ih5Znf9cZn7qDaMwpA6r1OryQ1beztlTwk7unEaRT0nIVMob/5H4Get7nLHuFmmrWxS6LfqUpKyheW/3FDhLYyZvubwLL733sqBaZHe36aXM8J6wJvvb1Go8jO7G8nocXBCbxc+tbpGwZlEWr9y5IV+ZJdu89XfopYOPVjf/3LhenMFTq1qussCm8YBVUQ5Y51EckHQwCVPZsLqrnHWehQ73g5cwSU69ZeSTeCCx7m0yLH42LELsk+VuaLL04nwEFOHdgDUJltQloUOH99T5whtSiVgzh/h0II9Eqce6mGes6/k8oSkvbpUqDBldjjuzzObDh/ji+dqSGWHTgVl0w6eZIrFvlSKbvu/RXilrrzSgvdJG7ZUatFfL2ssNaK+2UXu5Bu21svaXTYivtUT80Vi8rENzvaJ5ExcbvUWa13GN6ZU1v25Cc6M9ml/XoblR0byJa0uvRZrXcW3plzUfqg1o3m+P5lyfozU3K5prDWhutkhzrQbNZalys9TEQOeVtEX18zpGuly9RW1iqMtyi1SvZaxXbk5HTfyQym25Pb0ei6M6fknlym3pqIklo6y2SPWj14yn0+pIH46bEP24myP5B4iudPSDZP9rfLzmlXF+QeepcEEXTQhvtEb4y3Hn1rM94nuJyMTqcNWOt6LyNObGW9w35kWvtV7ksh1rxontRgENT4ZlS1bhJh4PK2/FEOmbPwUdXdFNRdd6as80+wZzp/+aO7yizuXqvx5xEroZa/wD7WyE3GvToS7d3kcxeayaVESb8Ej9pTxa63iURSujzyoeFbXw5gsNzint7fuVX5Jet2erl/jS1JH/38x5wZXmJpHeRlNemCsHe3KSuV70MfKzgFZ+dfgBYX3kQEd2dwF80wvjzXvR7xiSph20EpiFUUw7o/CB+tGSzROu2rFXL8ehPmVtZn3/567syp1w8uglh8+QxcEzpPfmXZE6kiSZPUM31NdcGcfkwUufOncvzpHvc+RT2ZFPjTnSb6Mjnxpw5HPZkc+NOWK20ZHP9TgyjWmSZDGtLoyvSEJ8YX30cFec4INyffBeC+nncEaVdLmvS6bW002zpxz0g7+WThyy/mU+6eSKHnuvuS61uhq7JMmXxt2Sfwq3jjKL63isRxfFQ4XSk7IidKgtF3/fHbxj5u1PIfk1Cy6ywAv5145bE5/esmVvShaVFfEqKPxm+xlNoyi9/72JnUvyz+/DSinxdC3UkfcoIfGjxcuekPycRgxR2mNIoeRxbgzZDc/LXjywMxpxQm2PE1zFI69SxcbxVy5VxUmNuKG16EJVyPR/Delud9bPptNSpoxebGmIyRmHCS6p67GGda6i0AtVWZeuV8DCGovgdEWRmtHYYwtoVsDmalrQFlMvnHn/Ur4FcJ3kscKLHMNgRc5S1nTW8sHJYsGXJt4DH3W7B6xTkrl5x0yDL002WeuMpCQvlt2IbtLWlMTsroF1ImQlrTLWLI2Wp16a5GKt09a5H30dRmEaR/6Ayc5GxE6AfYfE6TAKAo5ndMv5E+dLEYqWpTM22dUJ08z3edN2TqqE9p+Yd5BvZt4XZ13Y9a9bsra7B645hLcRvnrpvXB7T+PAS3J45Bl/oxiSbarqXFSIqoqaa6giMU1ddG2nJ6tz07b5M6SfjL9JNz0GiwMWBywOWBywOGBxwOKAxQGLAxYHLA5YHLA4YHHA4oDFAYsDFgcszq/N4sjVTdXbx6U17kCUf9Q/F/J3/3PxOocwekxpHBJ/Gn2lcfH0kVW3J1o+M1eKb/p4Ht3ZxsAf1PMHzeLWgWLbyXV8/NYTIFdAroBcAbkCcgXkCsgVkCsgV0CugFwBuQJyBeQKyBWQKyBXQK6AXAG5AnIF5ArIFZArIFdAroBcAbkCcvVrIlc3dE5jygbabnq7UWMTWs/H54hNsen62aQu9r/vG1rdnXq6u/V/L/61B/fSTImYPVcSHcMxRY1QVbTVuSnKpqy5jtR3dUmpAfe6Dtk0ojVBXznEVg/GBdYKrBVYK7BWYK3AWoG1AmsF1gqsFVgrsFZgrcBagbUCawXWCqwVWCu89wgQDiAcQDiAcADhAMIBhAMIBxAOIBxAOIBwAOEAwgGEAwgHEA4gHEA4gHAA4QDCAYQDCAcQDiAcQDg/DMJp8H04/b7kUsWwRZuafVEz9Lloa31HpIoi9RXa122qv0lAov533gCWACwBWAKwBGAJwBKAJQBLAJYALAFYArAEYAnAEoAlAEsAlgAsAVgCL6bBi2nAxICJARMDJgZMDJgYMDFgYsDEgIkBEwMmBkwMmBgwMWBiwMSAiQETAyYGTAyYGDAxYGLAxICJARMDJqZOJuatv7DkeSwZ/AcdfIz4cM4AAA=="
                        .getBytes(Charsets.Utf8), 0);
            } else if ("BIOCAL.GZ".equals(fileName)) {
                fileStreamArr = Base64.decode("H4sICIezWFQC/3RtcGZpbGUA7Vfbbts4EP0VIs/LWpREUgRUF9luthsgWQd1gT7zMrSE0JIhUXHy9zuyHSdeN266F6BA6xfTQ4riOXPmDF2+u18GcgddX7fN2zP2Jjkj0NjW1c3i7dkQPWXi7N20vOlaC27ooH82npZ/6iVMr+dXn8rJZljOI6ym5eVv09zoIueZoaZIC5oz76nxqaG5AJs7I6RMoZzgwvLcRnz39NdQN7cEHqAnlBBOYr2EvpzsZsuP0A8hTi8egJhxZU/6qh2CIwYI3NUOmkjahlzMPpC+XjQ69ET3ZA0hjN8XF/twOdltVb6vdNNA6PejKS4rJ48/nqKz59HJ02OTLdo9ZmaYyQqTUTAFp7lniiqmclowndnCe+tFfoD5fWh72GLWjSMdBH1PfNshEiDLuhkiHDEwM1HXDTG6B+QBNtBWOkbomtdDOwEiU0pqCYpyxRymy1tqpOfUgyqgEEWiuDwAMVtB851hkIx7VfiMCpMwFJ8CWmgEIhOZCg/W8MQdYxiPbzcZWbZDrFCGL6mQXDa2Azy9I8uhtwGIxgV3dXwg66oOjxu0uOtJPNevxGMzzo1JJXUcUpqDBqoyIahxnmshLM/5YTHN1zqEdo0Q0hcgPCIgmAc8xxGOo+r6N0Amzyzj7+4xj8i77hy5mX/46SI/XeT7wcBNonOZc8qcSChK0VOVW02VFDm3AlgmDzH80Y5KwrLC2h/PzhLSg20bd6zAc1QUNtNV3ekxThZ6WCD2bmiID/pksX28vPmCvM7rzmPFvw6ZF4mTuUQD0QX6Y84LWtjUUg74MTJVEg7L6rKp9OgOmBq43wz3zkLIEbhPVdth+sbV2rgW06fDvp6eCg5zt6oweW/I5wqTX4/vwGsHGZXgwAewsSfDaje9ee/RtGvXzevJOkGJThkygi0jwURjslG1SoOkqVbAUytVlvGvUBKrrh0WFWnGcsx27MTx7I8z27aQveBKJ1gYYZ7kYVj9z5LJGVNZmmXU5RZdSShBdeHl2IykyRQ2okwd8HPVtrckgI8bioy2tyS2xKLDQvcLCeNsVy+qL00fK+q5Ie8EtIOOTXbV9nVEA9QWWy7y3Z2s/tkPeofgzDqfjrmTIBCPS6kSpqCsSADjmjlgx272aGfbI8XuYVQeJmobBtR6t8SrxsO3ecA/zN1/IGMtjM6tSqmTSUbzQibU2DSlghfYpKRSaaYPWPg9wD0CxkpGl97IOcBiW9UY2Cp4jHz9puU296x9kn3d9XH0wP2mI1ebjfe7niLj5ur6x7s8Tp79D/0L3dQJRrsOAAA="
                        .getBytes(Charsets.Utf8), 0);
            } else if ("SENSORS.GZ".equals(fileName)) {
                fileStreamArr = Base64.decode("H4sICJOzWFQC/3RtcGZpbGUA7Zrfc6IwEMf/Fcb3A+nDPaV0KtqOU3+Nen2PumrmIGESsHp//YXgD4Q41/bQUeFJ2F3WwPfjJllET2vfM1bABWH0sWab9ZoBdMpmhC4ea1E4/2H/rD05aARUMC52Bw7qYR+c58mM+UCNAYE/DFnKhlwcwoLxjTMEERCOQ3mMrL0VdTGh400Aym922QpkihBZezvq4Al42eSJEY2iiQpSVnMbg6ydGf2iJDQsB71EdBrKe4qPmzDHkReOsB948r6GcijOQx1ZOjvqEkr8yD8y9nBPjk/jkDezPhGtcaC2aJCAeZg7NrIOJ6jtBzDDdAruEqa/HTm0jAW11iFwir0B+wD+jr0I4iiN9ThSPZMeo5CJTZ5VWzRd9WXxpzxLCZaY0wbpf47WRI5369yfyae/hUILx7A9OBcaKnUGjDadRVL5FZQaDvvK4WiwcGl0YCFyaLS6r1okpN0ckwnBHhF5IlL5MjxIY4YA5x1Z6vMTHFQgnBmEVus1j0DrBAKxPau8Mh5rHst5TqHtOPrTQsvc9X8qXS+B0m8apd0TSr/plHYvrvRD8UqX4DfdgXlotDaQl7t/Qu6+Ru5DllxFn4c3W9LrJZFfTbuFTO2HdPmZ3bxpFkpQCoZksSygFqTSZCBQnqoaXDsBxZWDVD5NPbhtHEpQEKQy8Z4ee1/CIXVVloeUK8ODuyS0QuF6URgvgftsyqLAg+91iF489jEGP8hTcZw7A0baafawwF6fx/xUfaKCGbELYIRxvD5Pg/k4t7a/nIRUZFxl9eBKvjO0l3eqn+wsV1hcLRYDCpHP5nJi+B4VAw5CRBzyVKQzZ4tFylWtN651LmlwGSD8Ly08u1gIkOPUvHHYZbtsR/LCytv38bYp0SppFhWpvpGkvKcGZXlw2PYKCuVhm/OumlQlIELtCImQF59lI7rNrNuGKtd/bkLLs3JoupdZN1i7/zv9BXWxSsggJQAA"
                        .getBytes(Charsets.Utf8), 0);
            } else
                return false;
        
            // Reached for SETUP.INI or PATINF.NPF whose stored text is null; nothing is sent.
            if (fileStreamArr == null) {
                return false;
            }
                
            DeviceIdMessage infoPacket = new DeviceIdMessage(fileName, 0, fileStreamArr);
            enqueueCmdBytes(infoPacket.toBytes());

            // Empty packet => done
            DeviceIdMessage infoPacket2 = new DeviceIdMessage(fileName, 1, new byte[0]);
            enqueueCmdBytes(infoPacket2.toBytes());
            return true;
        } catch (IOException e) {
        }

        return false;
    }

    /**
     * Takes the entry after packetIndex; callers must first check such an entry exists, as the
     * runner loop does by comparing the list size with packetIndex.
     */
    private void sendPendingPacket() {
        TimedPacket pir = pendingPackets.get(++packetIndex);
        BinaryBlobPacket packet = new BinaryBlobPacket(pir.timestamp, pir.payload);
        try {
            enqueueDataBytes(packet.serialize());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One recording session: it stops when halt clears streaming, and its finally block always
     * sends closing packets for enabled streams and a device state with both flags off.
     */
    class DeviceRunnerThread extends Thread {
        private final boolean recording;
        private final boolean impedance;
        /**
         * Volatile because halt is called from the command thread while run reads the flag on the
         * runner's own thread.
         */
        private volatile boolean streaming = false;
        /**
         * Serial-stream channel ids that have been sent their start packet, keyed by channel id;
         * used to send each start packet once and the matching close packet at the end.
         */
        private SparseBooleanArray enabledChannels = new SparseBooleanArray();

        public DeviceRunnerThread(boolean recording, boolean impedance) {
            super("MockDeviceRunner");
            this.recording = recording;
            this.impedance = impedance;
            this.streaming = true;
        }

        /**
         * Reports impedance only while the thread is alive, so a finished runner does not keep the
         * flag set in device-state packets.
         */
        boolean isImpedanceActive() {
            return this.isAlive() && impedance;
        }

        boolean isRecordingActive() {
            return this.isAlive() && recording;
        }

        public void halt() {
            streaming = false;
        }

        /**
         * The timestamp is in microseconds and the two sequence numbers give the channel range the
         * sync applies to.
         */
        private void sendTrigger(long timestamp, int firstSeq, int lastSeq) throws IOException {
            TimeSyncMessage ssm = new TimeSyncMessage(timestamp, firstSeq, lastSeq);
            enqueueDataBytes(ssm.serialize());
        }

        /**
         * Announces the device on the data channel, rebuilds channels from the current setup text,
         * updates session counters and sends the state, channel descriptions, stream headers and
         * initial quality before looping. Each pass sends due samples for every channel and
         * stream, time-sync triggers, at most one queued event and sometimes a quality update,
         * then sleeps 50 ms.
         */
        @Override
        public void run() {
            try {
                Context ctx = NoxApplication.getAppContext();

                Random random = new Random();

                try {
                    DeviceInfoMessage info = new DeviceInfoMessage(2, "NOX", "A1", 1, 1, 1,
                            "123456789");

                    byte[] infobytes = info.toBytes();
                    enqueueDataBytes(infobytes);
                    Logger.debug("Sent protocol packet on data channel!");

                    // Parsing here, not at construction, means a SETUP.INI written by the client
                    // takes effect at the next stream start.
                    DeviceSettings recConfig = DeviceSettings.parseConfig(ctx, ByteUtils.toLines(setupIni));

                    buildChannels(recConfig);

                    String curRecordingID = recConfig.getRecordingId();

                    Logger.debug("Starting mock device, curRecordingID: %s, lastRecordingId: %s", curRecordingID, lastRecordingId == null ?
                            "not-set" : lastRecordingId);
                    // A new recording id restarts session and event numbering, while a repeated id
                    // keeps counting: three starts with one id report sessions 1, 2 and 3.
                    if (lastRecordingId != null && !lastRecordingId.equals(curRecordingID)) {
                        sessionCount = 0;
                        eventCount = 0;
                        Logger.debug("Resetting session count");
                    }

                    lastRecordingId = curRecordingID;
                    // Captured before sendDeviceState so the first state packet already carries
                    // this session's start time.
                    recordingTime = currentTimeMicros();
                    ++sessionCount;
                    if (impedance) {
                        ++eventCount;
                    }


                    sendDeviceState(Channel.Data, recording, impedance);

                    // Channel descriptions and stream headers go out on the command queue while
                    // the samples go on the data queue, so the relative order seen by the client
                    // depends on the two writer threads.
                    sendChannelInfo();

                    sendStreamHeaders();

                    sendSensorQuality();

                    long lastHeartBeat = 0;

                    while (streaming) {
                        if (recording) {
                            for (int cr = 0; cr < channels.length && streaming; ++cr) {
                                Sensor curChannel = channels[cr];

                                // Only the last reader in the channel's scale list is streamed;
                                // channels with an empty list send no samples.
                                ItemList scl = curChannel.getScale();
                                if (scl.getCount() > 0) {
                                    SampleReader reader = scl.get(scl.getCount()-1);

                                    // The window runs from the last sent time to the reader's
                                    // current duration, so each pass sends only samples produced
                                    // since the previous pass.
                                    int startSample = reader.findIndex(sampleTimes[cr]);
                                    long theNow = reader.getDuration();
                                    int endSample = reader.findIndex(theNow);

                                    // Invalid samples are sent as zeros rather than skipped,
                                    // keeping the per-channel byte offsets continuous.
                                    double[] values = reader.readSamples(startSample, endSample-startSample, SampleReader.InvalidDataPolicy.ZeroFillInvalidData);
                                    int numBytesPerSample = DevicePacketChannelData.bytesPerSample(1);
                                    for (int i = 0; i < values.length && streaming; ) {
                                        int numBytes = (values.length - i) * numBytesPerSample;

                                        // Caps a packet's sample bytes at 507, rounded down to
                                        // whole samples; at 4 bytes per sample that is 504 bytes,
                                        // 126 samples, and the rest goes in following packets.
                                        if (numBytes > 507) {
                                            // align to whole samples
                                            numBytes = 507 - (507 % numBytesPerSample);
                                        }

                                        byte[] dest = new byte[numBytes];
                                        if ((numBytes % numBytesPerSample) != 0) {
                                            throw new RuntimeException("WTF, not divisible by num_width");
                                        }

                                        for (int writePos = 0; writePos < numBytes; ) {
                                            if (curChannel instanceof OhmChannelSimulator) {
                                                ByteUtils.writeInt(dest, writePos, (int)values[i++]);
                                            } else {
                                                ByteUtils.writeInt(dest, writePos, (int)values[i++]);
                                            }

                                            writePos += numBytesPerSample;
                                        }

                                        // The sequence field is the channel's cumulative byte
                                        // offset, not a packet count, so it grows by the payload
                                        // size each time.
                                        byte[] data = new DevicePacketChannelData(bytesSent[cr],
                                                curChannel.getCount(), dest).toBytes();
                                        float corruptionProb = 0.0f;
                                        // A burst starts only when none is running and the draw
                                        // falls below corruptionProb; its length is 100 to 299
                                        // packets.
                                        if (corruptionCount == 0 && random.nextDouble() < corruptionProb) {
                                            corruptionCount = random.nextInt(200)+100;
                                            Logger.error("Inserting corruption, %d packets", corruptionCount);
                                        }

                                        if (corruptionCount > 0) {
                                            final int maxRand = 128;

                                            // Overwrites one random byte of the encoded packet
                                            // with a value from -128 to 127, header bytes
                                            // included.
                                            data[random.nextInt(data.length)] = (byte)(random.nextInt(maxRand << 1) - maxRand);
                                            --corruptionCount;
                                        }

                                        enqueueDataBytes(data);

                                        bytesSent[cr] += numBytes;
                                    }

                                    // Advancing after the packet loop means a batch cut short by
                                    // halt is not resent by this runner.
                                    sampleTimes[cr] = theNow;
                                }
                            }

                            for (int i = 0; i < streams.length && streaming; ++i) {
                                // If we haven't enabled this channel yet, let's do so.
                                if (!enabledChannels.get(streams[i].header.channelId, false)) {
                                    // The first pass for each stream sends a range packet naming
                                    // only that stream's channel before any of its data.
                                    sendHeartbeatPacket(Channel.Data, streams[i].header.channelId, streams[i].header.channelId);
                                    enabledChannels.put(streams[i].header.channelId, true);
                                }

                                // Returns only the bytes due by now at the stream's rate, so the
                                // amount sent per pass depends on the time between passes.
                                byte[] streamBytes = streams[i].readBytes(System.currentTimeMillis());
                                // read the samples we're desired to send out at this time..
                                int offs = 0;
                                while (offs < streamBytes.length) {
                                    // Same 507-byte cap as the sample packets, but the sequence
                                    // number here counts packets per stream rather than bytes.
                                    int sizeBytes = Math.min(streamBytes.length - offs, 507);
                                    byte[] sizedBytes = new byte[sizeBytes];

                                    System.arraycopy(streamBytes, offs, sizedBytes, 0, sizeBytes);

                                    DevicePacketChannelData spd = new DevicePacketChannelData(
                                            sequenceNumbers[i]++, streams[i].header.channelId, sizedBytes);

                                    enqueueDataBytes(spd.toBytes());

                                    offs += sizeBytes;
                                }

                                // send/submit a trigger if that's the timestamping mode..
                                if (streams[i].mode == DeviceSettings.TimeStampingType.Aggressive) {
                                    sendTrigger(currentTimeMicros(), streams[i].header.channelId, streams[i].header.channelId);
                                }
                            }

                            // normal mode, send the trigger-equivalent once every 10 seconds.
                            if (System.currentTimeMillis() - lastHeartBeat > 10000) {
                                if (channels.length > 0) {
                                    long timestamp = currentTimeMicros();
                                    int firstSeq = channels[0].getCount();
                                    int lastSeq   = channels[channels.length-1].getCount();
                                    sendTrigger(timestamp, firstSeq, lastSeq);
                                }

                                for (int i = 0; i < streams.length; ++i) {
                                    // Normal-mode streams are synced only on this 10 s schedule,
                                    // unlike aggressive ones.
                                    if (streams[i].mode == DeviceSettings.TimeStampingType.Normal) {
                                        long timestamp = currentTimeMicros();
                                        int deviceId = streams[i].header.channelId;
                                        sendTrigger(timestamp, deviceId, deviceId);
                                    }
                                }

                                lastHeartBeat = System.currentTimeMillis();
                            }

                            // send a biocal packet
                            if (pendingPackets.size() - 1 > packetIndex) {
                                if (!streaming)
                                    break;
                                sendPendingPacket();
                            }
                        }

                        // A 1 percent chance per pass; at about 20 passes a second that is roughly
                        // one update every 5 s.
                        if (0.01 > random.nextDouble()) {
                            sendSensorQuality();
                        }

                        // Paces the loop; an interrupt here ends the session through the catch
                        // below and then the finally block.
                        Thread.sleep(50);
                    }
                } catch (InterruptedException|IOException e) {
                    e.printStackTrace();
                }
            } finally {
                // Sends a close packet for every stream that was started and marks it off, so the
                // next session sends fresh start packets.
                for (int i = 0; i < enabledChannels.size(); ++i) {
                    int key = enabledChannels.keyAt(i);
                    boolean enabled = enabledChannels.valueAt(i);

                    if (enabled) {
                        sendAuxEventPacket(MockDevice.Channel.Data, key, key);
                        enabledChannels.put(key, false);
                    }
                }

                enabledChannels.clear();

                // Closing the replay sources here is why each session reopens them through
                // buildChannels.
                if (streams != null) {
                    for (SampleStream stream : streams) {
                        try {
                            stream.stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Reported with both flags false regardless of how the loop ended, so the client
                // always sees the session end.
                sendDeviceState(MockDevice.Channel.Data, false, false);
            }
        }
    }

    /**
     * Starts the threads the device needs from the beginning; a second call fails because a Java
     * thread cannot be started twice. No runner starts here; one starts only on a stream or record
     * command.
     */
    public void start() {
        commandResponder.start();
        inputPump.start();
        cmdWriter.start();
        dataWriter.start();
    }

    /**
     * Starts a runner with recording set and passes the argument as its impedance flag.
     */
    public void setRecording(boolean recording) {
        startDeviceRunner(true, recording);
    }

    /**
     * True starts a runner without impedance; false only stops the current runner.
     */
    public void setStreaming(boolean streaming) {
        startDeviceRunner(streaming, false);
    }

    /**
     * The state goes out on the command channel so the client sees the new level even when no
     * runner is sending data.
     */
    public void setImpedanceLevel(int level) {
        this.impedanceLevel = level;
        Logger.debug("Set impedance signal level, to %d", level);
        sendCurrentDeviceState(Channel.Cmd);
    }

    /**
     * A name of Lab becomes A1_Lab_123456789, sent at once in a device-state packet.
     */
    public void setFriendlyName(String friendlyName) {
        this.friendlyName = String.format(Locale.US, "A1_%s_%s", friendlyName, "123456789");
        sendCurrentDeviceState(Channel.Cmd);
    }

    /**
     * Derives the flags from the current runner, so both read false when no runner exists or it
     * has finished.
     */
    private void sendCurrentDeviceState(Channel channel) {
        boolean recording = runnerThread != null && runnerThread.isRecordingActive();
        boolean impedance = runnerThread != null && runnerThread.isImpedanceActive();
        sendDeviceState(channel, recording, impedance);
    }

    /**
     * Packs the flags into a bit field: recording sets bit 1 and impedance bit 0, so both give 3,
     * recording alone 2 and neither 0.
     */
    private void sendDeviceState(Channel channel, boolean recording, boolean impedanceSignal) {
        int deviceId = 0;
        if (recording) {
            deviceId |= 1 << 1;
        }

        if (impedanceSignal) {
            deviceId |= 1;
        }

        DeviceInfoResponse packet = new DeviceInfoResponse(deviceId, currentTimeMicros(),
                67, sessionCount, recordingTime, impedanceLevel,
                ByteUtils.stringToBytes(friendlyName), eventCount);
        try {
            Logger.debug("Sending device state (0x%X) with device time: %d", packet.deviceId, packet.serialNumber);
            enqueueBytes(channel, packet.encodePayload());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used to open a serial stream's channel before its data; start and end number are both that
     * channel's id.
     */
    private void sendHeartbeatPacket(Channel channel, int startNumber, int endNumber) {
        RangeMessage trigger = new RangeMessage(startNumber, endNumber);

        try {
            enqueueBytes(channel, trigger.toBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the runner's finally block to close each serial stream channel it opened.
     */
    private void sendAuxEventPacket(Channel channel, int startNumber, int endNumber) {
        DeviceSettingsCommand event = new DeviceSettingsCommand(startNumber, endNumber);

        try {
            enqueueBytes(channel, event.toBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Describes each sensor on the command channel: polarity is 0 for unipolar, 1 for bipolar and
     * 0xFF otherwise, which covers the impedance channels built with Undefined polarity. Impedance
     * sensors and signal sensors get different fixed values in the range arguments. Each sensor is
     * cast to DataSourceAdapter to read its descriptor.
     */
    public void sendChannelInfo() {
        if (channels != null) {
            for (Sensor sensor : channels) {
                ChannelInfo chanConfig = ((DataSourceAdapter) sensor).getConfig();

                int polarity = 0x0;
                switch (chanConfig.polarity) {
                    case Unipolar:
                        polarity = 0x0;
                        break;
                    case Bipolar:
                        polarity = 0x1;
                        break;
                    default:
                        polarity = 0xFF;
                        break;
                }

                DevicePacketChannelInfo devCmd = null;
                if (sensor instanceof OhmChannelSimulator) {
                    devCmd = new DevicePacketChannelInfo(chanConfig.channelId, 0x1, polarity,
                            0x1, 0x0, 0x1, 0x7fff, chanConfig.samplingRate, 0x0, chanConfig.unit,
                            chanConfig.channelCode, chanConfig.label, chanConfig.signalType.toString());
                } else {
                    devCmd = new DevicePacketChannelInfo(chanConfig.channelId, 0x1, polarity,
                            0x1, 0x0, 0x1388, 0x1, chanConfig.samplingRate, 0, chanConfig.unit,
                            chanConfig.channelCode, chanConfig.label, chanConfig.signalType.toString());
                }

                try {
                    enqueueCmdBytes(devCmd.toBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the stored header of each serial stream on the command channel, in stream order.
     */
    public void sendStreamHeaders() {
        for (SampleStream stream : streams) {
            Device header = stream.header;
            try {
                enqueueCmdBytes(header.toBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sends one data-channel message of channel number and quality pairs for all channels except
     * impedance, EEG and EOG types. Each quality follows a random walk: the first value is drawn
     * from 50 to 99, and each call moves it by -5 to +4, clamped to 0..100, so a value of 60
     * becomes something from 55 to 64. Before channels are built nothing is sent; with no
     * qualifying channel an empty message goes out.
     */
    public void sendSensorQuality() {
        Logger.debug("Sending sensor quality");
        if (channels == null) {
            return;
        }

        Random random = new Random();
        ArrayList<ValuePair> values = new ArrayList<>();

        for (Sensor sensor : channels) {
            if (sensor.getRange().isImpedance()
                    || "EEG".equals(sensor.getRange().getMainType())
                    || "EOG".equals(sensor.getRange().getMainType())) {
                continue;
            }

            Integer currentQuality = qualityByChannel.get(sensor.getRange());
            if (currentQuality == null) {
                currentQuality = random.nextInt(50) + 50;
            }

            int quality = Math.max(0, Math.min(100, currentQuality + random.nextInt(10)-5));

            // Stored back so the next call continues the walk from this value instead of drawing a
            // new start.
            qualityByChannel.put(sensor.getRange(), quality);
            values.add(new ValuePair(sensor.getCount(), quality));
        }

        ValuePair[] valuePairs = new ValuePair[values.size()];
        values.toArray(valuePairs);
        ChannelBlocksMessage msg = new ChannelBlocksMessage(valuePairs);

        try {
            enqueueDataBytes(msg.toBytes());
            Logger.debug("[SENSOR-QUALITY] Sent %d qualities", msg.blocks.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
