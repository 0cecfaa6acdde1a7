package com.talrorex.mobile.activities;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.talrorex.mobile.AppHost;
import com.talrorex.mobile.AppLoop;
import com.talrorex.mobile.bluecomm.DeviceCommunicationService;
import com.talrorex.mobile.stubs.StandInConsole;
import com.talrorex.mobile.us.R;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.ByteUtils;
import unnamed.DeviceServiceClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two other ways in: an NFC tag (jobs A14) and the way back to a running session from the service's
 * notification or the launcher (job 15), with the real service and the demo device or the stand-in console.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInConsole.Radio.class)
public class NfcAndJumpBackTest {
    private static final String CONSOLE = "00:1B:10:C1:00:07";

    private Application app;
    private AppLoop loop;
    private DeviceCommunicationService service;
    private StandInConsole console;

    @Before
    public void setUp() throws Exception {
        AppLoop.freshProcessState();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppHost host = new AppHost(app);
        service = (DeviceCommunicationService) host.services.get(DeviceCommunicationService.class.getName());
        loop = new AppLoop(host, () -> service.messageHandler).movingClock();
        console = new StandInConsole(CONSOLE).start();
    }

    @After
    public void tearDown() {
        console.stop();
        service.killConsoleThreads();
        if (service.recorderStreamTask != null) {
            service.disconnectRecorderDevice();
        }
    }

    @Test
    public void tagWithEightFieldsOpensTheListOnlineAndConnectsToTheConsole() {
        NfcLaunchActivity nfc = Robolectric.buildActivity(NfcLaunchActivity.class,
                tag("1;0;0;C1;2.4.1;110012345;" + CONSOLE + ";Ward 4")).setup().get();

        assertTrue(nfc.isFinishing());
        Intent next = shadowOf(nfc).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CONSOLE, next.getStringExtra("intent_key_c1_via_a1_bda"));
        assertTrue(ByteUtils.getBoolean(app, "isinonlinemode"));

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, next).setup().get();
        loop.idleFor(500);
        assertEquals(app.getString(R.string.mode_online), ((TextView) list.findViewById(R.id.connectdevice_mode)).getText().toString());
        // the scan reports the console: the list connects to it, and the console asks to wake the recorder
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, console.advertisement());
        }
        loop.waitFor(() -> list.recorderDialog != null && list.recorderDialog.isShowing());
        assertEquals(CONSOLE, service.consoleStreamTask.address);
    }

    @Test
    public void tagWithOtherFieldCountOrEmptyPayloadOpensNothing() {
        for (Intent intent : new Intent[]{tag("1;0;0;C1;2.4.1;110012345;" + CONSOLE),
                ndef(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], new byte[0]))}) {
            NfcLaunchActivity nfc = Robolectric.buildActivity(NfcLaunchActivity.class, intent).setup().get();
            assertTrue(nfc.isFinishing());
            assertNull(shadowOf(nfc).getNextStartedActivity());
        }
        assertFalse(ByteUtils.getBoolean(app, "isinonlinemode"));
    }

    @Test
    public void notificationAndLauncherBringBackTheSession() throws Exception {
        loop.connectDemo(app, new DeviceServiceClient.DeviceCallback() {
        });
        loop.waitFor(() -> (service.computeStateFlags() & 0x12) == 0x12);

        // the notification's tap
        notification().contentIntent.send();
        assertEquals(A1SessionActivity.class.getName(), jumpBack(shadowOf(app).getNextStartedActivity()));

        // the launcher: the list sees the notification and hands over
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        loop.idleFor(600);
        assertTrue(list.isFinishing());
        assertEquals(A1SessionActivity.class.getName(), jumpBack(shadowOf(list).getNextStartedActivity()));
    }

    @Test
    public void withOnlyAConsoleTheNotificationBringsBackTheConsole() throws Exception {
        DeviceServiceClient client = new DeviceServiceClient(app, new DeviceServiceClient.DeviceCallback() {
        });
        client.bindToService();
        loop.idle();
        client.startConsole(CONSOLE);
        loop.waitFor(() -> activeNotification() != null);
        assertNull(service.recorderStreamTask);

        notification().contentIntent.send();
        assertEquals(ConsoleStatusActivity.class.getName(), jumpBack(shadowOf(app).getNextStartedActivity()));
    }

    /** Opens JumpToConnectedActivity as the intent asks and returns the screen it opens; it closes itself. */
    private String jumpBack(Intent intent) {
        assertEquals(JumpToConnectedActivity.class.getName(), intent.getComponent().getClassName());
        JumpToConnectedActivity jump = Robolectric.buildActivity(JumpToConnectedActivity.class, intent).setup().get();
        loop.waitFor(() -> jump.isFinishing());
        return shadowOf(jump).getNextStartedActivity().getComponent().getClassName();
    }

    private Notification notification() {
        StatusBarNotification posted = activeNotification();
        assertTrue(posted.getKey().contains(app.getPackageName()));
        return posted.getNotification();
    }

    private StatusBarNotification activeNotification() {
        for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if (n.getId() == 2) {
                return n;
            }
        }
        return null;
    }

    /** A tag as the NFC service delivers it: one well-known text record, language "en". */
    private static Intent tag(String text) {
        return ndef(NdefRecord.createTextRecord(Locale.ENGLISH.getLanguage(), text));
    }

    private static Intent ndef(NdefRecord record) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(record)});
    }
}
