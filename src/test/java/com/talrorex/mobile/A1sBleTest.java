package com.talrorex.mobile;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.talrorex.mobile.bluecomm.DeviceLeCommService;
import com.talrorex.mobile.stubs.StandInA1s;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    @Before
    public void connect() throws Exception {
        DemoRecorderTest.freshProcessState();
        Application application = RuntimeEnvironment.getApplication();
        a1s = StandInA1s.inRange(A1S, "123456789");
        service = (DeviceLeCommService) new AppHost(application).services.get(DeviceLeCommService.class.getName());
        client = new DeviceServiceClient(application, callback);
        client.bindToService();
        idle();
        client.connectLe(A1S, 123456789);
        waitFor(() -> (callback.state & 0x10) != 0);
    }

    @After
    public void disconnect() {
        if (a1s.isLinked()) {
            client.disconnectDevice();
            waitFor(() -> !a1s.isLinked());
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
    public void streamingDeliversSignals() {
        client.startStreaming();
        waitFor(() -> (callback.state & 0xA) == 0xA);
        waitFor(() -> DemoRecorderTest.hasSamples(SignalRepositoryHolder.getInstance().snapshotSignals()));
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
    public void setupIniIsFetched() {
        FileCache cache = BleManagerHolder.getInstance();
        cache.requestFile(client, "SETUP.INI");
        waitFor(() -> cache.getFileState("SETUP.INI").state == FileCache.FileState.TransferState.Done);
        String setup = new String(cache.readFile("SETUP.INI"), StandardCharsets.UTF_8);
        assertTrue(setup, setup.contains("SPP1=TalroRex.Nonin3150Oximeter"));
    }

    @Test
    public void disconnectWhileStreamingClearsFlagsAndEndsTheLink() {
        client.startStreaming();
        waitFor(() -> (callback.state & 0x8) != 0);
        client.disconnectDevice();
        waitFor(() -> callback.state == 0 && !a1s.isLinked() && service.bluetoothGatt == null);
        assertNull(a1s.recorder);
        assertNull(service.recorderAddress);
    }

    /** Lets the main looper (client replies, GATT steps) and the service's looper (client commands) run. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (service != null) {
            shadowOf(service.serviceHandler.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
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
}
