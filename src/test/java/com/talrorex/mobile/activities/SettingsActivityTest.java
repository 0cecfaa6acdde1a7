package com.talrorex.mobile.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.talrorex.mobile.AppHost;
import com.talrorex.mobile.AppLoop;
import com.talrorex.mobile.bluecomm.DeviceCommunicationService;
import com.talrorex.mobile.us.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ByteUtils;
import unnamed.DeviceServiceClient;
import unnamed.DeviceStateTrackerHolder;
import unnamed.SettingsAdapter;
import unnamed.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App settings: the real SettingsActivity with its fragment, the real service bound, tapped as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private AppLoop loop;
    private SettingsActivity activity;
    private DeviceCommunicationService service;
    private DeviceServiceClient client;
    private final DeviceServiceClient.DeviceCallback callback = new DeviceServiceClient.DeviceCallback() {
    };

    @Before
    public void setUp() throws Exception {
        AppLoop.freshProcessState();
        app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost(app);
        service = (DeviceCommunicationService) host.services.get(DeviceCommunicationService.class.getName());
        loop = new AppLoop(host, () -> service.messageHandler).showing(() -> callback.state);
    }

    @After
    public void tearDown() {
        loop.disconnect(service, () -> client);
    }

    @Test
    public void listShowsTheSettings() {
        open();
        ListView list = activity.findViewById(R.id.settingsfragment_list);
        assertTrue(list.isShown());
        assertEquals("Metric", row("Units").subtitle);
        assertTrue(row("Sync device clock").checked);
        assertEquals("Ambulatory mode", row("App mode").subtitle);
        assertTrue(row("Disconnect when inactive").checked);
        row("Clear saved passwords");
        assertTrue(row("UDI").subtitle.startsWith("(01)"));
        // no recorder connected: no device rows
        assertNull(((SettingsAdapter) list.getAdapter()).findItem("friendlyname"));
    }

    @Test
    public void deviceListMenuShowsTheSettingsOverTheList() {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        loop.idle();
        shadowOf(list).clickMenuItem(R.id.connect_device_menu_settings);
        loop.idle();

        ListView settings = list.findViewById(R.id.settingsfragment_list);
        assertTrue(settings.isShown());
        assertEquals("Units", ((SettingsAdapter.SettingsItem) settings.getItemAtPosition(0)).title);
    }

    @Test
    public void unitsChoiceIsStoredForThePatientScreen() {
        open();
        tap("Units");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        loop.idle();

        // as PatientConfigFragment reads it
        assertEquals("imperial", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("units_type", "metric"));
        assertEquals("Imperial", row("Units").subtitle);
    }

    @Test
    public void appModeOnlineIsStoredForTheSession() {
        open();
        tap("App mode");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        loop.idle();

        // as A1SessionActivity reads it
        assertTrue(ByteUtils.readBooleanSetting(app, "isinonlinemode"));
        assertEquals("Online mode", row("App mode").subtitle);
    }

    @Test
    public void disconnectWhenIdleTogglesTheSessionSetting() {
        open();
        assertTrue(ByteUtils.readBooleanSetting(app, "disconnectwhenidle"));
        tap("Disconnect when inactive");
        assertFalse(ByteUtils.readBooleanSetting(app, "disconnectwhenidle"));
        assertFalse(row("Disconnect when inactive").checked);

        // a tap on the box itself
        ListView list = activity.findViewById(R.id.settingsfragment_list);
        int pos = position("Disconnect when inactive");
        CheckBox box = list.getAdapter().getView(pos, null, list).findViewById(R.id.cell_settings_checkbox);
        box.performClick();
        loop.idle();
        assertTrue(ByteUtils.readBooleanSetting(app, "disconnectwhenidle"));
    }

    @Test
    public void clearPasswordsForgetsStoredPins() {
        ByteUtils.savePin(app, "4321", "00:1B:10:60:00:42", true);
        open();
        tap("Clear saved passwords");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        loop.idle();

        // as DeviceListActivity reads it before connecting
        assertNull(ByteUtils.getStoredValue(app, "00:1B:10:60:00:42"));
    }

    @Test
    public void tapsOnTheVersionRowToggleTheDemoDevice() {
        open();
        for (int i = 0; i < 10; i++) {
            tap(versionTitle());
        }
        assertFalse(ByteUtils.getBoolean(app, "allow_demo_device"));
        tap(versionTitle());
        // as the device list's view model reads it
        assertTrue(ByteUtils.getBoolean(app, "allow_demo_device"));
        for (int i = 0; i < 11; i++) {
            tap(versionTitle());
        }
        assertFalse(ByteUtils.getBoolean(app, "allow_demo_device"));
    }

    @Test
    public void newFriendlyNameReachesTheDevice() {
        connectDemo();
        open();
        loop.waitFor(() -> has("Friendly name"));
        tap("Friendly name");
        enterText("Lab");

        loop.waitFor(() -> "A1_Lab_123456789".equals(row("Friendly name").subtitle));
        loop.waitFor(() -> !activity.findViewById(R.id.settingsfragment_waiting_overlay).isShown());
    }

    @Test
    public void nonAsciiFriendlyNameBringsTheErrorAndSendsNothing() {
        connectDemo();
        open();
        loop.waitFor(() -> has("Friendly name"));
        List<Integer> sent = recordCommands();
        tap("Friendly name");
        enterText("L\u00e4b");

        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("Invalid name", shadowOf(error).getTitle().toString());
        assertFalse(activity.findViewById(R.id.settingsfragment_waiting_overlay).isShown());
        assertFalse(sent.contains(116));
    }

    @Test
    public void newPinIsSentToTheDevice() {
        connectDemo();
        open();
        loop.waitFor(() -> has("Device PIN"));
        assertEquals("Off", row("Device PIN").subtitle);
        tap("Device PIN");
        enterText("1234");

        // the service has handed the PIN to the recorder and now reports it set (0x80)
        loop.waitFor(() -> (callback.state & 0x80) != 0);
        loop.waitFor(() -> "On".equals(row("Device PIN").subtitle));
    }

    @Test
    public void disconnectedRecorderReturnsToTheDeviceList() {
        connectDemo();
        open();
        loop.waitFor(() -> has("Friendly name"));
        client.disconnectDevice();

        loop.waitFor(() -> activity.isFinishing());
        assertEquals(DeviceListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Connects the demo device as the device list and the session do, before the screen is opened from the session. */
    private void connectDemo() {
        client = loop.connectDemo(app, callback);
        // the session streams, and the recorder reports its state (name) while it does
        client.startStreaming();
        loop.waitFor(() -> DeviceStateTrackerHolder.getInstance().getLastState() != null);
    }

    /** Notes the codes of the commands the settings screen sends to the service from now on. */
    private List<Integer> recordCommands() {
        DeviceServiceClient screen = ((SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.fragmentTag)).bleScanner;
        List<Integer> sent = new ArrayList<>();
        AppLoop.watchSent(screen, msg -> sent.add(msg.what));
        return sent;
    }

    private void enterText(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.textdialog_text)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        loop.idle();
    }

    private boolean has(String title) {
        return indexOf(title) >= 0;
    }

    private String versionTitle() {
        ListView list = activity.findViewById(R.id.settingsfragment_list);
        return ((SettingsAdapter) list.getAdapter()).findItem("version").title;
    }

    private void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        loop.idle();
    }

    private int indexOf(String title) {
        ListView list = activity.findViewById(R.id.settingsfragment_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((SettingsAdapter.SettingsItem) list.getItemAtPosition(i)).title)) {
                return i;
            }
        }
        return -1;
    }

    private int position(String title) {
        int pos = indexOf(title);
        assertTrue("no row " + title, pos >= 0);
        return pos;
    }

    private SettingsAdapter.SettingsItem row(String title) {
        ListView list = activity.findViewById(R.id.settingsfragment_list);
        return (SettingsAdapter.SettingsItem) list.getItemAtPosition(position(title));
    }

    private void tap(String title) {
        ListView list = activity.findViewById(R.id.settingsfragment_list);
        int pos = position(title);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
        loop.idle();
    }
}
