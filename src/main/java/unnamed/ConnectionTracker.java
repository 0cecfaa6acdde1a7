package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The command session with a recorder over the classic command link (the BLE link has
 * CommandChannel): answers the login (241 prompt, 240 password challenge, 239 PIN challenge), keeps
 * the device info (90), and sends queued commands one at a time, each with a rolling transmit key;
 * the next command goes out when the 244 result with the awaited key arrives, after 10 s, or after
 * reset(). Results are passed on to the service (authentication, PIN) and the file cache.
 */
public class ConnectionTracker {
    public static final byte[] CHALLENGE_KEY = new byte[8];

    public BluetoothConnectionThread connection;
    public OutputStream outputStream;
    public SyncStateListener listener;
    public FileCache fileCache;

    public DeviceInfoMessage fileHeader = null;
    public PinChallenge pinChallenge;

    public final Object lock = new Object();
    public final BlockingQueue<DevicePacketCommand> commandQueue = new LinkedBlockingQueue<>();
    /**
     * Key stamped on the next command, 1 ... 255, then 0. The command awaiting its result was sent
     * with transmitKey - 1.
     */
    public int transmitKey = 1;
    public DevicePacketCommand lastCommand;
    public long lastSendTime;
    public boolean disconnectRequested = false;
    public SenderThread sender;

    /**
     * True when the device version major.minor.patch is at least the required {major, minor, patch}.
     */
    public static boolean isVersionSupported(int[] required, int major, int minor, int patch) {
        int[] version = new int[]{major, minor, patch};
        for (int i = 0; i < version.length; i++) {
            if (version[i] != required[i]) {
                return version[i] > required[i];
            }
        }
        return true;
    }

    public synchronized void start(BluetoothConnectionThread connection, OutputStream outputStream, SyncStateListener listener, FileCache fileCache) {
        stop();
        this.connection = connection;
        this.outputStream = outputStream;
        this.listener = listener;
        this.fileCache = fileCache;
        sender = new SenderThread();
        sender.start();
    }

    public synchronized void stop() {
        if (sender != null) {
            sender.halt();
            sender = null;
        }
    }

    public void reset() {
        synchronized (lock) {
            commandQueue.clear();
            lastCommand = null;
            fileHeader = null;
            pinChallenge = null;
            disconnectRequested = false;
        }
    }

    public void flushBuffers() {
        OutputStream out = outputStream;
        if (out != null) {
            try {
                out.flush();
            } catch (IOException e) {
                Logger.debug("flushBuffers: %s", e.toString());
            }
        }
    }

    public void handleResponse(Packet packet) {
        switch (packet.getType()) {
            case 90:
                Logger.debug("Received Packet ID Fileheader");
                fileHeader = (DeviceInfoMessage) packet;
                break;
            case 241:
                Logger.debug("Received Login Prompt");
                issueCommand(new UsernameMessage("Generic"));
                break;
            case 240:
                Logger.debug("Received Password Challenge");
                byte[] hash = ChallengeResponse.sha256Hash(((FixedBytesPacket) packet).payload, "Generic", CHALLENGE_KEY);
                issueCommand(new ChallengeResponse(hash));
                break;
            case 239:
                Logger.debug("Received PIN Challenge");
                pinChallenge = (PinChallenge) packet;
                listener.setFlags(false, true, false);
                break;
            case 244:
                handleCommandResult((SettingsPacket) packet);
                break;
            default:
                Logger.debug("Unknown response of type %d", packet.getType());
                break;
        }
    }

    /**
     * secondSetting echoes the transmit key, thirdSetting is the result code (0 = success).
     */
    public void handleCommandResult(SettingsPacket packet) {
        synchronized (lock) {
            if (lastCommand == null || (transmitKey + 255) % 256 != packet.secondSetting) {
                Logger.info("Result for key %d ignored, expecting %d", packet.secondSetting, lastCommand == null ? -1 : transmitKey - 1);
                return;
            }
            int result = packet.thirdSetting;
            Logger.info("Got response for key: %d, cmd %d, result %d", packet.secondSetting, lastCommand.commandId, result);
            switch (lastCommand.commandId) {
                case 8:
                case 9:
                    Logger.info("AUTH CHALLENGE RESPONSE: %d", result);
                    // 0x40 (PIN answered) is reported only for a PIN that was not accepted, so the
                    // user is asked again.
                    listener.setFlags(result == 0, false, result != 0 && pinChallenge != null);
                    break;
                case 5:
                    if (result != 0) {
                        fileCache.setFileTransferFailed(((FileNamePacket) lastCommand).fileName, result);
                    }
                    break;
                case 6:
                    PutFileCommand put = (PutFileCommand) lastCommand;
                    fileCache.setPutFileResult(put.fileName, result, put.fileData.length == 0);
                    break;
                default:
                    break;
            }
            lastCommand = null;
            lock.notifyAll();
        }
    }

    public void handleCommand(PutFileCommand command) {
        issueCommand(command);
    }

    public void issueCommand(DevicePacketCommand command) {
        synchronized (lock) {
            Logger.debug("Put command: %d", command.commandId);
            commandQueue.add(command);
            lock.notifyAll();
        }
    }

    /**
     * Sends the head of the queue when no result is awaited; the wait is given up after 10 s.
     * Returns false when nothing could be sent.
     */
    public boolean sendNext() {
        synchronized (lock) {
            if (lastCommand != null && System.currentTimeMillis() - lastSendTime > 10 * 1000) {
                Logger.info("Command timeout! %d with key: %d", lastCommand.commandId, transmitKey - 1);
                lastCommand = null;
            }
            if (lastCommand != null || commandQueue.isEmpty()) {
                return false;
            }
            DevicePacketCommand command = commandQueue.peek();
            if (command instanceof TimeSyncCommand) {
                // The time is taken at sending: local time in microseconds.
                long tzMillis = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                long ticksUs = (System.currentTimeMillis() + tzMillis) * 1000L;
                command = new TimeSyncCommand(ticksUs);
                listener.setTimestamp(ticksUs);
            }
            byte[] bytes = command.getSerializedData(transmitKey);
            try {
                outputStream.write(bytes);
                outputStream.flush();
            } catch (IOException | NullPointerException e) {
                Logger.warn("Failed to send command %d: %s", command.commandId, e.toString());
                return false;
            }
            Logger.info("Sent cmd %d, transmit key: %d, byte size: %d", command.commandId, transmitKey, bytes.length);
            commandQueue.poll();
            lastCommand = command;
            lastSendTime = System.currentTimeMillis();
            transmitKey = (transmitKey + 1) % 256;
            return true;
        }
    }

    public String getSerialNumber() {
        return fileHeader == null ? "" : fileHeader.payload;
    }

    /**
     * {major, minor, patch} from the device info, or null before it arrived.
     */
    public int[] getVersion() {
        DeviceInfoMessage header = fileHeader;
        return header == null ? null : new int[]{header.mode, header.channel, header.sequence};
    }

    public void startStream() {
        issueCommand(new StartStreamCommand(0, 0x01));
    }

    public void stopStream() {
        issueCommand(new StatusPacket());
    }

    public void startRecording() {
        issueCommand(new ChannelRequestMessage());
    }

    public void stopRecording() {
        issueCommand(new RawDataPacket());
    }

    public void requestFile(String fileName) {
        issueCommand(new FileNamePacket(fileName));
    }

    public void sendPin(String pin) {
        if (pinChallenge == null) {
            Logger.warn("sendPin: no PIN challenge received");
            return;
        }
        issueCommand(new PinResponse(PinResponse.encodePin(pinChallenge.challenge, pin)));
    }

    public void setPin(String pin) {
        issueCommand(new SetNameRequest(pin));
    }

    public void sendBiocalEvent(byte[] event) {
        issueCommand(new EncodedPayloadCommand(event));
    }

    public void syncClock() {
        issueCommand(new TimeSyncCommand(0L));
    }

    public void setFriendlyName(String name) {
        issueCommand(new NamePacket(name));
    }

    public void setImpedanceTestLevel(int level) {
        issueCommand(new ValueCommand(level));
    }

    /**
     * Closes the command link once the commands queued before it have been answered; the device
     * then drops the data link, and the link callbacks tear the session down.
     */
    public void disconnect() {
        synchronized (lock) {
            disconnectRequested = true;
            lock.notifyAll();
        }
    }

    public class SenderThread extends Thread {
        public volatile boolean running = true;

        public SenderThread() {
            super("ConnectionTrackerSender");
        }

        public void halt() {
            running = false;
            interrupt();
        }

        @Override
        public void run() {
            while (running) {
                if (sendNext()) {
                    continue;
                }
                BluetoothConnectionThread link = null;
                synchronized (lock) {
                    if (disconnectRequested && lastCommand == null && commandQueue.isEmpty()) {
                        disconnectRequested = false;
                        link = connection;
                    } else {
                        try {
                            lock.wait(1000L);
                        } catch (InterruptedException e) {
                            // halt() ends the loop; otherwise look again
                        }
                    }
                }
                if (link != null) {
                    Logger.info("Closing the command link on request");
                    link.cancel();
                }
            }
        }
    }
}
