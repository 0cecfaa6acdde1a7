package com.talrorex.mobile.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.talrorex.mobile.AppHost;
import com.talrorex.mobile.AppLoop;
import com.talrorex.mobile.bluecomm.DeviceCommunicationService;
import com.talrorex.mobile.us.R;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import unnamed.BluetoothConnectionThread;
import unnamed.ByteUtils;
import unnamed.DeviceServiceClient;
import unnamed.DeviceSettings;
import unnamed.SettingsAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recorder session screen, opened as a user opens it: the demo row tapped in the device list, the real
 * service linking the demo device, then the session the list starts.
 */
@RunWith(RobolectricTestRunner.class)
public class A1SessionActivityTest {
    private static final int[] TAB_CONTAINERS = {R.id.a1session_tabcontainer_patient, R.id.a1session_tabcontainer_config,
            R.id.a1session_tabcontainer_sensors, R.id.a1session_tabcontainer_biocal, R.id.a1session_tabcontainer_traces,
            R.id.a1session_tabcontainer_device};

    private Application app;
    private AppLoop loop;
    private DeviceCommunicationService service;
    private ActivityController<A1SessionActivity> controller;
    private A1SessionActivity session;
    /** What the service reports, seen by a client of its own (the session keeps its flags private). */
    private final DeviceServiceClient.DeviceCallback observer = new DeviceServiceClient.DeviceCallback() {
    };

    @Before
    public void connectAndOpenTheSession() throws Exception {
        AppLoop.freshProcessState();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost host = new AppHost(app);
        service = (DeviceCommunicationService) host.services.get(DeviceCommunicationService.class.getName());
        loop = new AppLoop(host, () -> service.messageHandler).showing(() -> observer.state);

        controller = loop.openDemoSession(app, observer);
        session = controller.get();
    }

    @After
    public void closeLinks() throws Exception {
        loop.disconnect(service, () -> new DeviceServiceClient(app, observer));
    }

    @Test
    public void sixTabsShowAndSwitch() throws Exception {
        ViewPager2 pager = session.findViewById(R.id.a1session_pager);
        assertEquals(6, pager.getAdapter().getItemCount());
        for (int id : TAB_CONTAINERS) {
            assertTrue(session.findViewById(id).isShown());
        }
        assertEquals(0, pager.getCurrentItem());

        session.findViewById(R.id.a1session_tabcontainer_device).performClick();
        loop.idle();
        assertEquals(5, pager.getCurrentItem());
        assertEquals(View.VISIBLE, session.findViewById(R.id.a1session_tab_device_texthighlighted).getVisibility());
        assertEquals(View.GONE, session.findViewById(R.id.a1session_tab_patient_texthighlighted).getVisibility());

        session.findViewById(R.id.a1session_tabcontainer_sensors).performClick();
        loop.idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, session.findViewById(R.id.a1session_tab_sensors_texthighlighted).getVisibility());
        assertEquals(View.GONE, session.findViewById(R.id.a1session_tab_device_texthighlighted).getVisibility());
    }

    @Test
    public void deviceTabShowsTheDevice() throws Exception {
        session.findViewById(R.id.a1session_tabcontainer_device).performClick();
        loop.waitFor(() -> session.findViewById(R.id.devicefragment_itemlist) != null
                && !subtitle("signals").isEmpty() && !subtitle("firmware_version").isEmpty(), true);

        assertEquals("High (NiMH)", subtitle("battery_status"));
        assertTrue(subtitle("device_time"), subtitle("device_time").matches(".*\\d.*, \\d\\d:\\d\\d.*"));
        assertEquals("904004771", subtitle("serial"));
        assertEquals("1.4.0.3926", subtitle("firmware_version"));
        assertFalse(subtitle("recording_template").isEmpty());
        assertTrue(subtitle("signals"), subtitle("signals").startsWith("EEG/EOG: "));
    }

    @Test
    public void recordAsksThenStopAsksAndEnds() throws Exception {
        shadowOf(session).clickMenuItem(R.id.action_record);
        click("startrecording_confirm", DialogInterface.BUTTON_POSITIVE);
        loop.waitFor(() -> (observer.state & 0x4) != 0);

        shadowOf(session).clickMenuItem(R.id.action_record);
        click("stoprecording_confirm", DialogInterface.BUTTON_POSITIVE);
        loop.waitFor(() -> (observer.state & 0x4) == 0 && (observer.state & 0x8) != 0);
    }

    @Test
    public void impedanceCheckRunsUntilStoppedFromTheMenu() throws Exception {
        // the options menu as the action bar builds it (the activity does not pass it on to Activity's own)
        RoboMenu menu = new RoboMenu(session);
        session.onCreateOptionsMenu(menu);
        MenuItem impcheck = menu.findItem(R.id.action_impcheck);
        assertFalse(impcheck.isVisible());

        // the sensors tab starts the check this way
        session.setImpedanceTest(true);
        loop.waitFor(() -> (observer.state & 0x100) != 0 && impcheck.isVisible());

        session.onOptionsItemSelected(impcheck);
        loop.waitFor(() -> (observer.state & 0x100) == 0 && !impcheck.isVisible());
    }

    @Test
    public void disconnectAsksAndReturnsToTheList() throws Exception {
        shadowOf(session).clickMenuItem(R.id.action_disconnect);
        AlertDialog dialog = dialog("disconnect_confirm");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop.waitFor(() -> session.isFinishing() && service.recorderStreamTask == null && service.deviceDataStreamTask == null);
        assertEquals(DeviceListActivity.class.getName(), shadowOf(session).getNextStartedActivity().getComponent().getClassName());
        assertNull(BluetoothConnectionThread.mockDevice);
    }

    @Test
    public void disconnectWhileAScheduledRecordingRunsCanStopItFirst() throws Exception {
        // the recorder's config comes in with the session files; a user waits for it as for the screen
        loop.waitFor(() -> session.deviceConfig != null);
        DeviceSettings config = session.deviceConfig;
        config.setStartTimes(new DeviceSettings.AutoRecordingSetup[]{
                new DeviceSettings.AutoRecordingSetup(ByteUtils.toCalendar(System.currentTimeMillis()), 3600)});
        shadowOf(session).clickMenuItem(R.id.action_record);
        click("startrecording_confirm", DialogInterface.BUTTON_POSITIVE);
        loop.waitFor(() -> (observer.state & 0x4) != 0);
        loop.idle();

        shadowOf(session).clickMenuItem(R.id.action_disconnect);
        AlertDialog dialog = dialog("disconnect_confirm_recording");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        loop.waitFor(() -> session.isFinishing() && service.recorderStreamTask == null);
    }

    @Test
    public void keepAliveAndTheIdleSettingReachTheService() throws Exception {
        long before = service.lastActivityNanos;
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        loop.waitFor(() -> service.lastActivityNanos > before);

        ByteUtils.putBoolean(app, "disconnectwhenidle", false);
        controller.pause().resume();
        loop.waitFor(() -> !service.keepAliveEnabled);
        ByteUtils.putBoolean(app, "disconnectwhenidle", true);
        controller.pause().resume();
        loop.waitFor(() -> service.keepAliveEnabled);
    }

    private String subtitle(String key) {
        ListView list = session.findViewById(R.id.devicefragment_itemlist);
        SettingsAdapter.SettingsItem item = ((SettingsAdapter) list.getAdapter()).findItem(key);
        assertNotNull(key, item);
        return item.subtitle == null ? "" : item.subtitle;
    }

    private AlertDialog dialog(String tag) {
        loop.idle();
        DialogFragment fragment = (DialogFragment) session.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private void click(String tag, int button) {
        dialog(tag).getButton(button).performClick();
        loop.idle();
    }
}
