package com.talrorex.mobile;

import android.app.Application;
import android.os.Looper;

import com.talrorex.mobile.bluecomm.DeviceCommunicationService;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BleManagerHolder;
import unnamed.BluetoothConnectionThread;
import unnamed.ChannelRegistryHolder;
import unnamed.DeviceInfoResponse;
import unnamed.DeviceServiceClient;
import unnamed.DeviceStateTrackerHolder;
import unnamed.FileCache;
import unnamed.ManagerHolder;
import unnamed.PacketDispatcher;
import unnamed.ParserRegistry;
import unnamed.QueueManager;
import unnamed.ResponseHandlerHolder;
import unnamed.Sensor;
import unnamed.SignalRepositoryHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recorder jobs against the demo device (the app's own MockDevice), through a DeviceServiceClient
 * bound to the real DeviceCommunicationService.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoRecorderTest {
    private static final String DEMO = "9E:8B:10:11:00:11";

    private DeviceCommunicationService service;
    private DeviceServiceClient client;
    private final DeviceServiceClient.DeviceCallback callback = new DeviceServiceClient.DeviceCallback() {
    };

    @Before
    public void connect() throws Exception {
        freshProcessState();
        Application application = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost(application);
        service = (DeviceCommunicationService) host.services.get(DeviceCommunicationService.class.getName());
        client = new DeviceServiceClient(application, callback);
        client.bindToService();
        idle();
        client.connectClassic(DEMO);
        waitFor(() -> (callback.state & 0x12) == 0x12);
    }

    @After
    public void disconnect() {
        if (service != null && service.recorderStreamTask != null) {
            client.disconnectDevice();
            waitFor(() -> service.recorderStreamTask == null);
        }
    }

    @Test
    public void connectingLinksAndAuthenticates() {
        assertEquals(0x12, callback.state & 0x13);
        assertEquals(DEMO, callback.recorderAddress);
        assertEquals("123456789", application().getSharedPreferences("device.conn", 0).getString("device.serial", null));
    }

    @Test
    public void streamingDeliversChannelsAndData() {
        client.startStreaming();
        waitFor(() -> (callback.state & 0x8) != 0);
        waitFor(() -> hasSamples(SignalRepositoryHolder.getInstance().snapshotSignals()));
    }

    @Test
    public void recordingStartsAndStops() {
        client.startStreaming();
        waitFor(() -> (callback.state & 0x8) != 0);
        client.startRecording();
        waitFor(() -> (callback.state & 0x4) != 0);
        client.stopRecording();
        waitFor(() -> (callback.state & 0x4) == 0 && (callback.state & 0x8) != 0);
    }

    @Test
    public void impedanceTestAtLevelTwo() {
        client.startImpedanceTest();
        waitFor(() -> (callback.state & 0x100) != 0);
        client.stopImpedanceTest();
        waitFor(() -> (callback.state & 0x100) == 0);
    }

    @Test
    public void setupIniIsFetchedThroughTheFileCache() {
        String setup = fetch("SETUP.INI");
        assertTrue(setup, setup.contains("SPP1=TalroRex.Nonin3150Oximeter"));
    }

    @Test
    public void uploadedSetupIniReadsBackChanged() {
        FileCache cache = BleManagerHolder.getInstance();
        String changed = fetch("SETUP.INI").replace("StudyType=PSG", "StudyType=PG");
        cache.uploadFile(changed.getBytes(StandardCharsets.UTF_8), "SETUP.INI");
        waitFor(() -> cache.getOutgoingState("SETUP.INI").state == FileCache.FileState.TransferState.Done);
        cache.flushFile("SETUP.INI");
        assertEquals(changed, fetch("SETUP.INI"));
    }

    @Test
    public void biocalEventComesBack() {
        client.startStreaming();
        waitFor(() -> (callback.state & 0x8) != 0);
        byte[] event = "eyes closed".getBytes(StandardCharsets.UTF_8);
        client.sendMessageBytes(event);
        waitFor(() -> {
            for (PacketDispatcher.TimedPacket record : ManagerHolder.getInstance().getRecords()) {
                if (new String(record.data, StandardCharsets.UTF_8).equals("eyes closed")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void friendlyNameIsChanged() {
        client.setFriendlyName("Lab");
        waitFor(() -> {
            DeviceInfoResponse state = DeviceStateTrackerHolder.getInstance().getLastState();
            return state != null && "A1_Lab_123456789".equals(state.label);
        });
    }

    @Test
    public void disconnectClearsFlagsAndClosesLinks() {
        BluetoothConnectionThread cmd = service.recorderStreamTask;
        BluetoothConnectionThread data = service.deviceDataStreamTask;
        client.disconnectDevice();
        waitFor(() -> callback.state == 0 && !cmd.isAlive() && !data.isAlive());
        assertNull(service.recorderStreamTask);
        assertNull(service.deviceDataStreamTask);
        assertNull(BluetoothConnectionThread.mockDevice);
    }

    private String fetch(String name) {
        FileCache cache = BleManagerHolder.getInstance();
        cache.requestFile(client, name);
        waitFor(() -> cache.getFileState(name).state == FileCache.FileState.TransferState.Done);
        return new String(cache.readFile(name), StandardCharsets.UTF_8);
    }

    static boolean hasSamples(Sensor[] signals) {
        for (Sensor signal : signals) {
            if (signal.isEnabled() && signal.getEndTime() > signal.getStartTime()) {
                return true;
            }
        }
        return false;
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper (client replies) and the service's looper (client commands) run. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (service != null) {
            shadowOf(service.messageHandler.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertFalse("timed out, state 0x" + Integer.toHexString(callback.state), System.currentTimeMillis() > end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The app's singletons as a new process has them (the test runner keeps statics between tests). */
    static void freshProcessState() {
        BleManagerHolder.instance = null;
        QueueManager.instance = null;
        ResponseHandlerHolder.instance = null;
        DeviceStateTrackerHolder.instance = null;
        ChannelRegistryHolder.instance = null;
        SignalRepositoryHolder.instance = null;
        ManagerHolder.instance = null;
        ParserRegistry.dataParser = null;
        ParserRegistry.cmdParser = null;
        BluetoothConnectionThread.mockDevice = null;
    }
}
