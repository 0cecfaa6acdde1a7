package com.talrorex.mobile;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.talrorex.mobile.bluecomm.DeviceLeCommService;
import com.talrorex.mobile.stubs.StandInA1s;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BleManagerHolder;
import unnamed.DeviceServiceClient;
import unnamed.FileCache;
import unnamed.SignalRepositoryHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The BLE recorder (A1s) jobs: a DeviceServiceClient's connectLe, bound to the real DeviceLeCommService,
 * over Robolectric's GATT shadow to the A1s stand-in (which runs the app's MockDevice behind its
 * characteristics).
 */
@RunWith(RobolectricTestRunner.class)
public class A1sBleTest {
    private static final String A1S = "C4:7A:10:00:2B:51";

    private DeviceLeCommService service;
    private DeviceServiceClient client;
    private StandInA1s a1s;
    private final DeviceServiceClient.DeviceCallback callback = new DeviceServiceClient.DeviceCallback() {
    };
    /** The main looper (client replies, GATT steps) and the service's looper (client commands). */
    private final AppLoop loop = new AppLoop(null, () -> service == null ? null : service.serviceHandler).showing(() -> callback.state);

    @Before
    public void connect() throws Exception {
        AppLoop.freshProcessState();
        Application application = RuntimeEnvironment.getApplication();
        a1s = StandInA1s.inRange(A1S, "123456789");
        service = (DeviceLeCommService) new AppHost(application).services.get(DeviceLeCommService.class.getName());
        client = new DeviceServiceClient(application, callback);
        client.bindToService();
        loop.idle();
        client.connectLe(A1S, 123456789);
        loop.waitFor(() -> (callback.state & 0x10) != 0);
    }

    @After
    public void disconnect() {
        if (a1s.isLinked()) {
            client.disconnectDevice();
            loop.waitFor(() -> !a1s.isLinked());
        }
    }

    @Test
    public void connectsOverGattAndLogsIn() {
        assertEquals(0x10, callback.state & 0x70);
        assertEquals(A1S, callback.recorderAddress);
        assertTrue(a1s.isLinked());
        assertEquals(BluetoothDevice.BOND_BONDED, a1s.device.getBondState());
        assertEquals("123456789", RuntimeEnvironment.getApplication().getSharedPreferences("device.conn", 0).getString("device.serial", null));
    }

    @Test
    public void connectsWhenTheBondIsStoredAfterTheSerialRead() {
        client.disconnectDevice();
        loop.waitFor(() -> callback.state == 0 && !a1s.isLinked() && service.bluetoothGatt == null);
        a1s.storesTheBondAfterTheRead();
        client.connectLe(A1S, 123456789);
        loop.waitFor(() -> (callback.state & 0x10) != 0);
        assertEquals(BluetoothDevice.BOND_BONDED, a1s.device.getBondState());
    }

    @Test
    public void streamingDeliversSignals() {
        client.startStreaming();
        loop.waitFor(() -> (callback.state & 0xA) == 0xA);
        loop.waitFor(() -> DemoRecorderTest.hasSamples(SignalRepositoryHolder.getInstance().snapshotSignals()));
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
    public void setupIniIsFetched() {
        FileCache cache = BleManagerHolder.getInstance();
        cache.requestFile(client, "SETUP.INI");
        loop.waitFor(() -> cache.getFileState("SETUP.INI").state == FileCache.FileState.TransferState.Done);
        String setup = new String(cache.readFile("SETUP.INI"), StandardCharsets.UTF_8);
        assertTrue(setup, setup.contains("SPP1=TalroRex.Nonin3150Oximeter"));
    }

    @Test
    public void disconnectWhileStreamingClearsFlagsAndEndsTheLink() {
        client.startStreaming();
        loop.waitFor(() -> (callback.state & 0x8) != 0);
        client.disconnectDevice();
        loop.waitFor(() -> callback.state == 0 && !a1s.isLinked() && service.bluetoothGatt == null);
        assertNull(a1s.recorder);
        assertNull(service.recorderAddress);
    }
}
