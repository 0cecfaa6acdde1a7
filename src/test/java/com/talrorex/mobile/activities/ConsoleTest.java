package com.talrorex.mobile.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.talrorex.mobile.AppHost;
import com.talrorex.mobile.AppLoop;
import com.talrorex.mobile.bluecomm.DeviceCommunicationService;
import com.talrorex.mobile.stubs.StandInConsole;
import com.talrorex.mobile.us.R;
import com.talrorex.mobile.views.SingleTraceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ByteUtils;
import unnamed.Calibrator;
import unnamed.CommandHandler;
import unnamed.DeviceViewModel.ConnectionState;
import unnamed.SampleReader;
import unnamed.Sensor;
import unnamed.SettingsAdapter;
import unnamed.SignalRepositoryHolder;
import unnamed.SignalViewFragment;
import unnamed.TimestampedSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The C1 console screens and the online connection through a console, tapped as a user does, with the
 * real service bound and the stand-in console at the other end of Robolectric's Bluetooth sockets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInConsole.Radio.class)
public class ConsoleTest {
    static final String CONSOLE = "00:1B:10:C1:00:07";

    Application app;
    AppLoop loop;
    DeviceCommunicationService service;
    StandInConsole console;
    DeviceListActivity list;

    @Before
    public void setUp() throws Exception {
        AppLoop.freshProcessState();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ByteUtils.putBoolean(app, "isinonlinemode", true);
        AppHost host = new AppHost(app);
        service = (DeviceCommunicationService) host.services.get(DeviceCommunicationService.class.getName());
        loop = new AppLoop(host, () -> service.messageHandler).movingClock();
        console = new StandInConsole(CONSOLE).start();
        console.setPassword("secret");
        ByteUtils.clearPasswords(app, true);
    }

    @After
    public void tearDown() {
        console.stop();
        service.killC1AdcThread();
        service.killConsoleThreads();
        if (service.recorderStreamTask != null) {
            service.disconnectRecorderDevice();
        }
    }

    @Test
    public void statusShowsSerialFirmwareNetworkAndLicence() {
        ConsoleStatusActivity status = openConsole("secret").get();

        assertEquals("110012345", row(status, "serialno"));
        assertEquals("2.4.1 (817)", row(status, "firmware_version"));
        assertEquals("B:3/A:2", row(status, "hardware_version"));
        assertEquals("Ward 4", row(status, "friendly_name"));
        assertEquals("192.168.1.20", row(status, "ip_address"));
        assertEquals("255.255.255.0", row(status, "network_mask"));
        assertEquals("192.168.1.100", row(status, "dhcp_server_first_ip_address"));
        String licence = row(status, "licensed_features");
        assertTrue(licence, licence.contains("Pressure: Yes") && licence.contains("Serial: No")
                && licence.contains("DC input 2: Yes") && licence.contains("DC input 3: No"));
        assertEquals("C1: Ward 4 (110012345)", status.getActionBar().getTitle().toString());
    }

    @Test
    public void refreshReadsTheStatusAgain() {
        ConsoleStatusActivity status = openConsole("secret").get();
        synchronized (console) {
            console.friendlyName = "Ward 5";
        }

        shadowOf(status).clickMenuItem(R.id.action_refresh);
        loop.waitFor(() -> "Ward 5".equals(row(status, "friendly_name")));
    }

    @Test
    public void configurationSendsNameAndNetworkAndTheStatusShowsThem() {
        ActivityController<ConsoleStatusActivity> statusScreen = openConsole("secret");
        shadowOf(statusScreen.get()).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(statusScreen.get()).getNextStartedActivity();
        assertEquals(ConsoleConfigActivity.class.getName(), next.getComponent().getClassName());
        statusScreen.pause().stop();
        ActivityController<ConsoleConfigActivity> configScreen = Robolectric.buildActivity(ConsoleConfigActivity.class, next).setup();
        ConsoleConfigActivity config = configScreen.get();
        loop.waitFor(() -> contentShown(config));

        tap(config, "friendly_name");
        type("Sleep lab 1");
        loop.waitFor(() -> contentShown(config) && "Sleep lab 1".equals(row(config, "friendly_name")));
        tap(config, "ip_address");
        type("192.168.1.30");
        loop.waitFor(() -> contentShown(config) && "192.168.1.30".equals(row(config, "ip_address")));
        assertEquals("Sleep lab 1", console.friendlyName);

        configScreen.pause().stop().destroy();
        statusScreen.restart().start().resume();
        loop.waitFor(() -> "Sleep lab 1".equals(row(statusScreen.get(), "friendly_name"))
                && "192.168.1.30".equals(row(statusScreen.get(), "ip_address")));
    }

    @Test
    public void invalidFirstDhcpAddressIsRefusedAndNotSent() {
        ConsoleConfigActivity config = openConfiguration();
        int sent;
        synchronized (console) {
            sent = console.received.size();
        }

        tap(config, "dhcp_server_first_ip_address");
        assertEquals("192.168.1.100", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.textdialog_text)).getText().toString());
        type("192.168.1.300");

        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals(app.getString(R.string.dialog_invalid_value_text), shadowOf(refused).getMessage().toString());
        loop.idleFor(1500);
        synchronized (console) {
            for (Object[] request : console.received.subList(sent, console.received.size())) {
                assertEquals(1, request[0]);
            }
        }
        assertEquals("192.168.1.100", row(config, "dhcp_server_first_ip_address"));
    }

    @Test
    public void addressTheConsoleRefusesShowsTheErrorThenTheConfigurationAgain() {
        ConsoleConfigActivity config = openConfiguration();

        tap(config, "ip_address");
        type("10.20.300.7");
        loop.waitFor(() -> config.getSupportFragmentManager().findFragmentByTag("dialogtag_cmd_error") != null);
        AlertDialog error = (AlertDialog) ((DialogFragment) config.getSupportFragmentManager()
                .findFragmentByTag("dialogtag_cmd_error")).getDialog();
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop.waitFor(() -> contentShown(config));
        assertEquals("192.168.1.20", row(config, "ip_address"));

        tap(config, "ip_address");
        type("192.168.1.30");
        loop.waitFor(() -> contentShown(config) && "192.168.1.30".equals(row(config, "ip_address")));
    }

    @Test
    public void wrongStoredPasswordAsksAndCancelReturnsToTheList() {
        ConsoleStatusActivity status = openConsole("old one").get();
        loop.waitFor(() -> status.isPasswordPromptShowing());

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_enter_console_password_text), shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        loop.idle();

        assertEquals(DeviceListActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
        assertTrue(status.isFinishing());
        loop.waitFor(() -> service.consoleStreamTask == null);
    }

    @Test
    public void disconnectAsksAndReturnsToTheList() {
        ConsoleStatusActivity status = openConsole("secret").get();

        shadowOf(status).clickMenuItem(R.id.action_disconnect);
        loop.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirm_disconnect_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        loop.waitFor(() -> shadowOf(status).peekNextStartedActivity() != null);
        assertEquals(DeviceListActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
        assertTrue(status.isFinishing());
        assertNull(service.consoleStreamTask);
    }

    @Test
    public void recorderThroughTheConsoleGoesThroughTheStepsAndOpensTheSession() {
        List<ConnectionState> steps = new ArrayList<>();
        connectThroughConsole(steps);

        assertEquals(Arrays.asList(ConnectionState.WaitingForWakeup, ConnectionState.WaitingForRecorderConnection,
                ConnectionState.WaitingForConfiguration, ConnectionState.WaitingForAppConnection, ConnectionState.Done), steps);
        for (int id : new int[]{R.id.connectdevice_wakeup_check, R.id.connectdevice_startingconnection_check,
                R.id.connectdevice_configuring_device_check, R.id.connectdevice_starting_app_connection}) {
            assertEquals(View.VISIBLE, list.connectingDialog.findViewById(id).getVisibility());
        }
        assertEquals("com.talrorex.mobile.activities.A1SessionActivity",
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        loop.waitFor(() -> (service.computeStateFlags() & 0x12) == 0x12);
        assertEquals(StandInConsole.DEMO_RECORDER, service.recorderStreamTask.address);
    }

    @Test
    public void adcChannelsAppearAsSignalsMatchingTheConsoleWaveformAfterCalibration() throws Exception {
        connectThroughConsole(new ArrayList<>());
        CommandHandler signals = SignalRepositoryHolder.getInstance();
        // the service's ADC state reply (5) tells the client the link is up, and to which console
        loop.waitFor(() -> (list.viewModel.consoleCallback.state & 0x200000) != 0 && samples(signals.findSignal(99903)) >= 100);
        assertEquals(CONSOLE, list.viewModel.consoleCallback.c1AdcAddress);

        // pressure (built in, scale 20), then the two inputs the console's metadata names
        assertMatches(signals.findSignal(99900), 0, app.getString(R.string.nox_c1_pressure), new Calibrator(20.0, 0.0));
        JSONObject meta = console.adcChannels;
        assertMatches(signals.findSignal(99902), 2, "Thermistor", new Calibrator(meta.getJSONObject("C1ADC02").getDouble("scale"),
                meta.getJSONObject("C1ADC02").getDouble("offset")));
        assertMatches(signals.findSignal(99903), 3, "Position", new Calibrator(meta.getJSONObject("C1ADC03").getDouble("scale"),
                meta.getJSONObject("C1ADC03").getDouble("offset")));
        assertNull(signals.findSignal(99904));

        // the session the list opens draws them on its live signals tab
        A1SessionActivity session = Robolectric.buildActivity(A1SessionActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        loop.waitFor(() -> session.findViewById(R.id.a1session_waiting).getVisibility() == View.GONE);
        session.findViewById(R.id.a1session_tabcontainer_traces).performClick();
        loop.waitFor(() -> trace(session, "Thermistor") != null && trace(session, "Position") != null);
    }

    /** The trace row of the live signals tab that draws the signal with this label, scrolled into view. */
    private SingleTraceView trace(A1SessionActivity session, String label) {
        for (Fragment f : session.getSupportFragmentManager().getFragments()) {
            if (f instanceof SignalViewFragment && f.isResumed()) {
                ListView rows = ((SignalViewFragment) f).traceView.traceList;
                for (int pos = 0; pos < rows.getCount(); pos++) {
                    if (label.equals(((Sensor) rows.getItemAtPosition(pos)).getLabel())) {
                        rows.setSelection(pos);
                        loop.idle();
                        SingleTraceView row = (SingleTraceView) rows.getChildAt(pos - rows.getFirstVisiblePosition());
                        return row != null && row.signal != null && row.signal.isEnabled() ? row : null;
                    }
                }
            }
        }
        return null;
    }

    private static int samples(Sensor signal) {
        return signal == null || signal.getScale().getCount() == 0 ? 0 : ((TimestampedSession) signal.getScale().get(0)).buffer.getLength();
    }

    private static void assertMatches(Sensor signal, int channel, String label, Calibrator calibration) {
        assertEquals(label, signal.getLabel());
        double[] values = signal.getScale().get(0).readSamples(0, 100, SampleReader.InvalidDataPolicy.ZeroFillInvalidData);
        for (int n = 0; n < values.length; n++) {
            double expected = calibration.calibrate(StandInConsole.adcSample(channel, n) * 5.0 / 32767);
            assertEquals("sample " + n, expected, values[n], 1e-3);
        }
    }

    /** The device list, online, with the console found by the scan; a tap on the row connects the recorder. */
    void connectThroughConsole(List<ConnectionState> steps) {
        // remembered from an earlier visit to the console's screens
        ByteUtils.storeConsolePassword(app, StandInConsole.passwordHash("secret"), CONSOLE, true);
        listConsole();
        list.viewModel.getConnectionState().observeForever(state -> {
            if (state != ConnectionState.Off && (steps.isEmpty() || steps.get(steps.size() - 1) != state)) {
                steps.add(state);
            }
        });
        RecyclerView rows = list.findViewById(R.id.device_recyclerview);
        rows.getChildAt(0).performClick();
        loop.waitFor(() -> list.recorderDialog != null && list.recorderDialog.isShowing());
        list.recorderDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
    }

    private void listConsole() {
        list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        loop.idleFor(500);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, console.advertisement());
        }
        loop.idle();
        RecyclerView rows = list.findViewById(R.id.device_recyclerview);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Ward 4", ((TextView) rows.getChildAt(0).findViewById(R.id.device_item_name)).getText().toString());
    }

    /** Lists the console, taps its action button and opens the status screen the list asks for. */
    private ActivityController<ConsoleStatusActivity> openConsole(String storedPassword) {
        ByteUtils.storeConsolePassword(app, StandInConsole.passwordHash(storedPassword), CONSOLE, true);
        listConsole();
        RecyclerView rows = list.findViewById(R.id.device_recyclerview);
        rows.getChildAt(0).findViewById(R.id.device_item_action).performClick();
        loop.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ConsoleStatusActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<ConsoleStatusActivity> status = Robolectric.buildActivity(ConsoleStatusActivity.class, next).setup();
        if (console.passwordHash.equals(StandInConsole.passwordHash(storedPassword))) {
            loop.waitFor(() -> contentShown(status.get()));
        }
        return status;
    }

    private ConsoleConfigActivity openConfiguration() {
        ActivityController<ConsoleStatusActivity> statusScreen = openConsole("secret");
        shadowOf(statusScreen.get()).clickMenuItem(R.id.action_settings);
        statusScreen.pause().stop();
        ConsoleConfigActivity config = Robolectric.buildActivity(ConsoleConfigActivity.class,
                shadowOf(statusScreen.get()).getNextStartedActivity()).setup().get();
        loop.waitFor(() -> contentShown(config));
        return config;
    }

    private static boolean contentShown(Activity activity) {
        View waiting = activity.findViewById(R.id.consolestatus_waiting);
        return waiting != null && waiting.getVisibility() == View.GONE;
    }

    /** The subtext the list shows on the row with this key. */
    private static String row(Activity activity, String key) {
        ListView list = activity.findViewById(R.id.consolestatus_configlist);
        SettingsAdapter adapter = (SettingsAdapter) list.getAdapter();
        int pos = adapter.items.indexOf(adapter.findItem(key));
        View view = adapter.getView(pos, null, list);
        return ((TextView) view.findViewById(R.id.cell_settings_subtext)).getText().toString();
    }

    /** A finger on the row: the activity sees the touch, the list the click. */
    private void tap(Activity activity, String key) {
        ListView list = activity.findViewById(R.id.consolestatus_configlist);
        SettingsAdapter adapter = (SettingsAdapter) list.getAdapter();
        int pos = adapter.items.indexOf(adapter.findItem(key));
        list.setSelection(pos);
        loop.idle();
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float x = at[0] + row.getWidth() / 2f;
        float y = at[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        loop.idleFor(300);
    }

    /** Types into the text dialog on screen and presses OK. */
    private void type(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.textdialog_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop.idle();
    }
}
