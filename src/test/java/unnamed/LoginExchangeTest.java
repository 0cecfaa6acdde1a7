package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The demo recorder's command side logs the app in: device info, login prompt, username, password
 * challenge and its answer, then the authenticated result.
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
}
