package com.talrorex.mobile;

import android.app.Application;

import com.talrorex.mobile.bluecomm.DeviceCommunicationService;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BleManagerHolder;
import unnamed.BluetoothConnectionThread;
import unnamed.DeviceInfoResponse;
import unnamed.DeviceServiceClient;
import unnamed.DeviceStateTrackerHolder;
import unnamed.FileCache;
import unnamed.ManagerHolder;
import unnamed.PacketDispatcher;
import unnamed.Sensor;
import unnamed.SignalRepositoryHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The recorder jobs against the demo device (the app's own MockDevice), through a DeviceServiceClient
 * bound to the real DeviceCommunicationService.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoRecorderTest {
    private static final String DEMO = AppLoop.DEMO;

    private DeviceCommunicationService service;
    private DeviceServiceClient client;
    private final DeviceServiceClient.DeviceCallback callback = new DeviceServiceClient.DeviceCallback() {
    };
    /** The main looper (client replies) and the service's looper (client commands). */
    private final AppLoop loop = new AppLoop(null, () -> service == null ? null : service.messageHandler).showing(() -> callback.state);

    @Before
    public void connect() throws Exception {
        AppLoop.freshProcessState();
        Application application = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost(application);
        service = (DeviceCommunicationService) host.services.get(DeviceCommunicationService.class.getName());
        client = loop.connectDemo(application, callback);
    }

    @After
    public void disconnect() {
        loop.disconnect(service, () -> client);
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
        loop.waitFor(() -> (callback.state & 0x8) != 0);
        loop.waitFor(() -> hasSamples(SignalRepositoryHolder.getInstance().snapshotSignals()));
    }

    @Test
    public void recordingStartsAndStops() {
        client.startStreaming();
        loop.waitFor(() -> (callback.state & 0x8) != 0);
        client.startRecording();
        loop.waitFor(() -> (callback.state & 0x4) != 0);
        client.stopRecording();
        loop.waitFor(() -> (callback.state & 0x4) == 0 && (callback.state & 0x8) != 0);
    }

    @Test
    public void impedanceTestAtLevelTwo() {
        client.startImpedanceTest();
        loop.waitFor(() -> (callback.state & 0x100) != 0);
        client.stopImpedanceTest();
        loop.waitFor(() -> (callback.state & 0x100) == 0);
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
        loop.waitFor(() -> cache.getOutgoingState("SETUP.INI").state == FileCache.FileState.TransferState.Done);
        cache.flushFile("SETUP.INI");
        assertEquals(changed, fetch("SETUP.INI"));
    }

    @Test
    public void biocalEventComesBack() {
        client.startStreaming();
        loop.waitFor(() -> (callback.state & 0x8) != 0);
        byte[] event = "eyes closed".getBytes(StandardCharsets.UTF_8);
        client.sendMessageBytes(event);
        loop.waitFor(() -> {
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
        loop.waitFor(() -> {
            DeviceInfoResponse state = DeviceStateTrackerHolder.getInstance().getLastState();
            return state != null && "A1_Lab_123456789".equals(state.label);
        });
    }

    @Test
    public void disconnectClearsFlagsAndClosesLinks() {
        BluetoothConnectionThread cmd = service.recorderStreamTask;
        BluetoothConnectionThread data = service.deviceDataStreamTask;
        client.disconnectDevice();
        loop.waitFor(() -> callback.state == 0 && !cmd.isAlive() && !data.isAlive());
        assertNull(service.recorderStreamTask);
        assertNull(service.deviceDataStreamTask);
        assertNull(BluetoothConnectionThread.mockDevice);
    }

    private String fetch(String name) {
        FileCache cache = BleManagerHolder.getInstance();
        cache.requestFile(client, name);
        loop.waitFor(() -> cache.getFileState(name).state == FileCache.FileState.TransferState.Done);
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
}
