package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The demo recorder's command side logs the app in: device info, login prompt, username, password
 * challenge and its answer, then the authenticated result. A device with a PIN then asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExchangeTest {
    static class Flags implements SyncStateListener {
        volatile boolean authenticated;
        volatile boolean pinAsked;

        @Override
        public void setFlags(boolean authenticated, boolean pinChallenge, boolean pinSent) {
            this.authenticated |= authenticated;
            this.pinAsked |= pinChallenge;
        }

        @Override
        public void setTimestamp(long timestamp) {
        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public void onMessage(NoxMessageType messageType, boolean connected, boolean imported, String details, int length) {
        }

        @Override
        public void writeTo(OutputStream stream) {
        }
    }

    @Test
    public void mockDeviceAuthenticatesTheApp() throws Exception {
        MockDevice mock = new MockDevice();
        PacketQueues queues = new PacketQueues();
        ConnectionTracker tracker = new ConnectionTracker();
        Flags flags = new Flags();
        PacketRouter2 router = new PacketRouter2(PacketRouter2.RouterMode.Command, queues, null, null, null, null, null, tracker);
        PacketParser parser = new PacketParser(queues.getIncomingPackets(), "cmd");
        mock.start();
        router.start();
        tracker.start(null, mock.getRespPipeOut(), flags, null);
        try {
            // The command link's read loop: device bytes into the parser.
            InputStream in = mock.getCmdPipeIn();
            byte[] buf = new byte[512];
            long end = System.currentTimeMillis() + 10000;
            while (!flags.authenticated && System.currentTimeMillis() < end) {
                if (in.available() > 0) {
                    int n = in.read(buf);
                    parser.feed(buf, 0, n);
                } else {
                    Thread.sleep(20);
                }
            }
            assertTrue(flags.authenticated);
            assertFalse(flags.pinAsked);
            assertEquals("123456789", tracker.getSerialNumber());
            assertEquals(0, parser.getResyncCount());
        } finally {
            tracker.stop();
            router.stop();
            mock.shutdown();
        }
    }

    @Test
    public void pinChallengeIsAnsweredWithTheStoredPin() throws Exception {
        assertFalse(pinLeg(-5).authenticated);
        assertTrue(pinLeg(0).authenticated);
    }

    /**
     * Plays a device with PIN 4321: password accepted with result 1, then a PIN challenge; the
     * app answers with the PIN stored for the address, and the device gives pinResult.
     */
    private Flags pinLeg(int pinResult) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String address = "00:1B:10:60:00:42";
        ByteUtils.savePin(context, "4321", address, true);
        PacketQueues queues = new PacketQueues();
        ConnectionTracker tracker = new ConnectionTracker();
        Flags flags = new Flags();
        PacketRouter2 router = new PacketRouter2(PacketRouter2.RouterMode.Command, queues, null, null, null, null, null, tracker);
        PacketParser parser = new PacketParser(queues.getIncomingPackets(), "cmd");
        ByteArrayOutputStream appOut = new ByteArrayOutputStream();
        BlockingQueue<Packet> commands = new LinkedBlockingQueue<>();
        PacketParser deviceParser = new PacketParser(commands, "dev");
        router.start();
        tracker.start(null, appOut, flags, null);
        try {
            byte[] bytes = new FixedBytesPacket(new byte[32]).serialize();
            parser.feed(bytes, 0, bytes.length);
            DevicePacketCommand password = nextCommand(appOut, deviceParser, commands);
            assertEquals(8, password.commandId);
            bytes = new SettingsPacket(8, password.getKey(), 1).toBytes();
            parser.feed(bytes, 0, bytes.length);
            byte[] challenge = new byte[32];
            Arrays.fill(challenge, (byte) 7);
            bytes = new PinChallenge(challenge).serialize();
            parser.feed(bytes, 0, bytes.length);
            long end = System.currentTimeMillis() + 5000;
            while (!flags.pinAsked && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(flags.pinAsked);
            assertFalse(flags.authenticated);
            // What the device list does on the PIN flag: send the PIN stored for the address.
            tracker.sendPin(ByteUtils.getStoredValue(context, address));
            DevicePacketCommand pin = nextCommand(appOut, deviceParser, commands);
            assertEquals(9, pin.commandId);
            assertArrayEquals(PinResponse.encodePin(challenge, "4321"), ((PinResponse) pin).response);
            bytes = new SettingsPacket(9, pin.getKey(), pinResult).toBytes();
            parser.feed(bytes, 0, bytes.length);
            end = System.currentTimeMillis() + 5000;
            while (tracker.lastCommand != null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(null, tracker.lastCommand);
            return flags;
        } finally {
            tracker.stop();
            router.stop();
        }
    }

    @Test
    public void resultForKey255IsTakenOnceTheKeyWrapped() throws Exception {
        PacketQueues queues = new PacketQueues();
        ConnectionTracker tracker = new ConnectionTracker();
        tracker.transmitKey = 255;
        Flags flags = new Flags();
        PacketRouter2 router = new PacketRouter2(PacketRouter2.RouterMode.Command, queues, null, null, null, null, null, tracker);
        PacketParser parser = new PacketParser(queues.getIncomingPackets(), "cmd");
        ByteArrayOutputStream appOut = new ByteArrayOutputStream();
        BlockingQueue<Packet> commands = new LinkedBlockingQueue<>();
        router.start();
        tracker.start(null, appOut, flags, null);
        try {
            byte[] bytes = new FixedBytesPacket(new byte[32]).serialize();
            parser.feed(bytes, 0, bytes.length);
            DevicePacketCommand password = nextCommand(appOut, new PacketParser(commands, "dev"), commands);
            assertEquals(255, password.getKey());
            assertEquals(0, tracker.transmitKey);
            bytes = new SettingsPacket(8, 255, 0).toBytes();
            parser.feed(bytes, 0, bytes.length);
            long end = System.currentTimeMillis() + 5000;
            while (!flags.authenticated && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(flags.authenticated);
        } finally {
            tracker.stop();
            router.stop();
        }
    }

    /** The device side's read of the next command the app wrote. */
    private static DevicePacketCommand nextCommand(ByteArrayOutputStream appOut, PacketParser deviceParser, BlockingQueue<Packet> commands) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        Packet packet = null;
        while (packet == null && System.currentTimeMillis() < end) {
            byte[] bytes;
            synchronized (appOut) {
                bytes = appOut.toByteArray();
                appOut.reset();
            }
            deviceParser.feed(bytes, 0, bytes.length);
            packet = commands.poll(20, TimeUnit.MILLISECONDS);
        }
        assertNotNull(packet);
        return ((DevicePacketCommand) packet).parseCommand();
    }
}
