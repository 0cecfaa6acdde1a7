/*
 * Drives the command conversation with a device. handleMessage dispatches incoming packets by id:
 * it answers login and password prompts by queuing replies, stores the file header and PIN
 * challenge, and routes results to handleCommandResult. issueCommand puts outgoing commands on
 * commandQueue and wakes the sender, and each sendNext call sends at most one of them. A command
 * sent through sendNext becomes lastCommand and blocks further sends until a result with the
 * matching transmit key arrives or 10 seconds pass. File chunks from the shared FileCache are
 * moved onto the same queue.
 */
package unnamed;

import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CommandChannel extends MessageManager {
    /**
     * Passed with the challenge payload and the fixed user name into the hash sent in answer to a
     * password challenge.
     */
    public static final byte[] CHALLENGE_KEY = new byte[8];

    public PinChallenge pinChallenge;

    public DeviceInfoMessage fileHeader = null;
    /**
     * Key for the next command sent. It starts at 1, rises after each successful send and wraps
     * from 255 to 0, so the pending command's key is one less, modulo 256.
     */
    public int transmitKey = 1;
    /**
     * The command still awaiting its result. While non-null, sendNext sends nothing new from the
     * queue.
     */
    public DevicePacketCommand lastCommand;
    public final CommandCallback callback;
    public final BlockingQueue<DevicePacketCommand> commandQueue;
    public final FileCache fileManager;

    public interface CommandCallback {
        boolean sendBytes(byte[] bytes);

        void onPinChallenge();

        void onAuthResponse(boolean authResult);

        void onStartStream();

        void onStopStream();
    }

    public CommandChannel(CommandCallback callback) {
        super(Transport.MessageKind.CMD);
        this.callback = callback;
        commandQueue = new LinkedBlockingQueue<>();
        this.fileManager = BleManagerHolder.getInstance();
    }

    @Override
    public void handleMessage(Packet packet) {
        switch (packet.getId()) {
            case 90:
                Logger.debug("Received Packet ID Fileheader");
                // Kept for getDimensions and getFileName, which return null and an empty string
                // until a header arrives.
                fileHeader = (DeviceInfoMessage) packet;
                break;
            case 238:
                Logger.debug("Packet Binary Large Object ");
                break;
            case 247:
                Logger.debug("Packet Record Id ");
                break;
            case 249:
                Logger.debug("Packet Study Quality ");
                break;
            case 243:
                Logger.debug("Packet Device State ");
                encoder.onDeviceState(packet, PacketRouter2.RouterMode.Command);
                break;
            case 248:
                Logger.debug("Packet Event");
                break;
            case 246:
                Logger.debug("Packet File");
                fileManager.writeChunk(packet);
                break;
            case 241:
                Logger.debug("Received Login Prompt");
                // The same fixed name is used when hashing the password challenge under id 240, so
                // the two answers agree.
                issueCommand(new UsernameMessage("Generic"));
                break;
            case 239:
                Logger.debug("Received PIN Challenge");
                // Stored so that sendPin can encode the user's PIN against this challenge once the
                // callback has asked for it.
                this.pinChallenge = (PinChallenge) packet;
                callback.onPinChallenge();
                break;
            case 240:
                Logger.debug("Received Password Challenge");
                byte[] hash = ChallengeResponse.sha256Hash(((FixedBytesPacket) packet).payload, "Generic", CHALLENGE_KEY);
                ChallengeResponse response = new ChallengeResponse(hash);
                Logger.info("[AUTH] Sending password challenge response");
                issueCommand(response);
                break;
            case 242:
                Logger.debug("Serial port info");
                sender.registerChannel(packet);
                break;
            case 244:
                SettingsPacket settingsPacket = (SettingsPacket) packet;
                // Results of commands are matched against lastCommand by transmit key.
                handleCommandResult(settingsPacket);
                break;
            case 250:
            case 251:
            case 252:
            case 253:
            case 254:
            case 255:
                Logger.debug("Misc channel stuff: %d", packet.getId());
                decoder.handlePacket(packet);
                break;
            case -6:
            case -3:
            case -2:
            case -1:
                Logger.debug("Device invalid, not supported, error, or not recording/streaming ");
                break;
            case -5:
                // ignored
                break;
            default:
                Logger.debug("Unknown response of type %d", packet.getId());
                break;
        }
    }

    @Override
    public boolean isResponseReady() {
        // Also reports ready while file chunks are waiting, so the caller keeps calling sendNext
        // to drain them.
        return this.responseReady || !this.fileManager.getChunkQueue().isEmpty();
    }

    @Override
    public void reset() {
        // transmitKey is not reset here, so keys keep counting across a reset.
        super.reset();
        Logger.debug("OnExitCleanup");
        this.commandQueue.clear();
        this.lastActivityTime = 0;
        this.lastCommand = null;
    }

    @Override
    // send a queued command
    public boolean sendNext() throws InterruptedException {
        // Check if there's a file transfer instead
        if (!fileManager.getChunkQueue().isEmpty()) {
            // A waiting chunk is only moved onto commandQueue through issueCommand and not sent
            // yet. Returning true here skips the timeout and queue logic for this call.
            issueCommand((DevicePacketCommand) fileManager.getChunkQueue().take());
            return true;
        }
        if (lastCommand != null) {
            // With a send at t = 0, the command counts as timed out once more than 10 000 ms have
            // passed. Clearing it lets the next queued command go out.
            if (System.currentTimeMillis() - lastActivityTime > 10 * 1000) {
                // We've timed-out waiting for a response to our command, fall through and send another
                Logger.info("Command timeout! " + ByteUtils.toHex(lastCommand.commandId) + " with key: " + (transmitKey - 1));
                lastCommand = null;
            }
        }
        if (lastCommand == null && !commandQueue.isEmpty()) {    // ready to send a new command
            DevicePacketCommand cmd = commandQueue.peek();
            // A queued TimeSyncCommand is replaced by one stamped now, in local time in
            // microseconds. For example, with a +2 h zone the time is UTC milliseconds plus 7 200
            // 000, multiplied by 1000.
            if (cmd instanceof TimeSyncCommand) {
                long tzMillis = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                Logger.info("tz offset hours: %.2f", ((double) tzMillis / 1000. / 60. / 60.));
                long ticksUs = (System.currentTimeMillis() + tzMillis) * 1000L;
                cmd = new TimeSyncCommand(ticksUs);
                encoder.setDeviceTime(ticksUs);
                Logger.info("Sending time sync: %d", (System.currentTimeMillis() + tzMillis));
            }
            byte[] bytes = cmd.getSerializedData(transmitKey);
            if (callback.sendBytes(bytes)) {
                Logger.info("Successful put of cmd %s, transmit key: %d, byte size: %d", ByteUtils.toHex(cmd.commandId), transmitKey, bytes.length);
                lastActivityTime = System.currentTimeMillis();
                // The head is removed only after a successful send. On failure it stays queued for
                // the next attempt.
                commandQueue.take(); // remove cmd

                lastCommand = cmd;
                transmitKey++;
                if (transmitKey == 256) {
                    transmitKey = 0;
                }
            } else {
                Logger.debug("Failed to send command %s", ByteUtils.toHex(cmd.commandId));
                // A failed send keeps responseReady set, so the caller is prompted to try again.
                synchronized (lock) {
                    this.responseReady = true;
                }
            }
        } else {
            // Reached when a command is still pending or the queue is empty.
            return false; // nothing to send currently
        }
        return true;
    }

    public int[] getDimensions() {
        if (fileHeader == null) {
            return null;
        }
        // Ordered as mode, channel, sequence.
        return new int[]{fileHeader.mode, fileHeader.channel, fileHeader.sequence};
    }

    public String getFileName() {
        return fileHeader == null ? "" : fileHeader.payload;
    }

    /**
     * secondSetting echoes the transmit key and thirdSetting carries the result code. A result is ignored
     * unless it matches the key of lastCommand. lastCommand is cleared only on a match.
     */
    public final void handleCommandResult(SettingsPacket packet) {

        if (lastCommand == null) {
            Logger.info("Error in handleCommandResult, lastCommand is null: %d", packet.secondSetting);
            return;
        }
        // If this isn't the result for our last command, then error.
        if ((transmitKey + 255) % 256 != packet.secondSetting) {
            Logger.info("Error in handleCommandResult, got key " + packet.secondSetting + " but was expecting " + (transmitKey - 1));
            return;
        }

        Logger.info("Got response for key: %d", packet.secondSetting);
        switch (lastCommand.commandId) {
            case 0:
                Logger.debug("start stream result: " + packet.thirdSetting + " for cmd " + ByteUtils.toHex(lastCommand.commandId));
                // Called whatever thirdSetting says. The init commands are queued behind any
                // commands already waiting.
                callback.onStartStream();
                // Queues the init commands after the stream-start callback, behind any commands
                // already waiting.
                sendInitCommands();
                break;
            case 1:
                Logger.debug("stop stream result: " + packet.thirdSetting + " for cmd " + ByteUtils.toHex(lastCommand.commandId));
                callback.onStopStream();
                break;
            case 4:
                Logger.debug("stop recording result: " + packet.thirdSetting + " for cmd " + ByteUtils.toHex(lastCommand.commandId));
                break;
            case 8:
            case 9:
                Logger.info("AUTH CHALLENGE RESPONSE: %d", packet.thirdSetting);
                callback.onAuthResponse(packet.thirdSetting == 0);
                break;
            case 19:
            case 20:
            case 22:
            case 23:
                Logger.debug("misc. result: " + packet.thirdSetting + " for cmd " + ByteUtils.toHex(lastCommand.commandId));
                decoder.handlePacket(packet);
                break;
            case 5:
                // Relies on command id 5 always being a FileNamePacket.
                Logger.debug("REC_COMMAND_GETFILE response: %d for file %s", packet.thirdSetting, ((FileNamePacket) lastCommand).fileName);
                if (packet.thirdSetting != 0) {
                    // Any nonzero result code marks the named file's transfer as failed. A zero
                    // result changes nothing here.
                    fileManager.setFileTransferFailed(((FileNamePacket) lastCommand).fileName, packet.thirdSetting);
                }
                break;
            case 6:
                PutFileCommand fileCmd = (PutFileCommand) lastCommand;
                Logger.debug("REC_COMMAND_PUTFILE response: %d for file %s", packet.thirdSetting, fileCmd.fileName);
                // The last argument tells the cache whether this command carried no data.
                fileManager.setPutFileResult(fileCmd.fileName, packet.thirdSetting, fileCmd.fileData.length == 0);
                break;
            default:
                Logger.debug("unhandled result: " + packet.thirdSetting + " for cmd " + ByteUtils.toHex(lastCommand.commandId));
        }
        // Every result whose key matched frees the channel for the next command, whatever its
        // command id or result code.
        lastCommand = null;
    }

    // Takes a command and issues it to the device
    public void issueCommand(DevicePacketCommand cmd) {
        try {
            Logger.debug("Put command: %s", ByteUtils.toHex(cmd.commandId));
            // The queue is unbounded, so put does not block in practice. notify wakes one thread
            // waiting on lock.
            commandQueue.put(cmd);
            synchronized (lock) {
                this.responseReady = true;
                lock.notify();
            }
        } catch (InterruptedException e) {
            Logger.info("InterruptedException in issueCommand");
            e.printStackTrace();
        }
    }

    public void sendInitCommands() {
        // The three commands go out one at a time, in this order, each after the previous one's
        // result or timeout.
        issueCommand(new DeviceCommandPacket());
        issueCommand(new EmptyCommand());
        issueCommand(new ChannelInfoRequest());
    }

    public void sendPin(String pin) {
        // Must follow a PIN challenge (id 239), because it reads the stored challenge bytes.
        byte[] key = PinResponse.encodePin(this.pinChallenge.challenge, pin);
        issueCommand(new PinResponse(key));
    }
}
