package com.talrorex.mobile.activities;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrorex.mobile.AppHost;
import com.talrorex.mobile.AppLoop;
import com.talrorex.mobile.bluecomm.DeviceCommunicationService;
import com.talrorex.mobile.fragments.DeviceListFragment;
import com.talrorex.mobile.us.R;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ByteUtils;
import unnamed.MockDevice;
import unnamed.NoxDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device list, the launcher: driven through the real activity, its real clicks and the real service. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    private static final String DEMO = NoxDevice.demoDevice().bda;
    private Application app;
    private AppLoop loop;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        loop = new AppLoop(null, null);
    }

    @After
    public void tearDown() {
        MockDevice.pin = "";
    }

    @Test
    public void launcherShowsTheDeviceList() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(DeviceListActivity.class.getName(), app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        DeviceListActivity activity = launch(false);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view) instanceof DeviceListFragment);
        assertTrue(activity.findViewById(R.id.device_recyclerview).isShown());
        assertEquals("Ambulatory mode", ((TextView) activity.findViewById(R.id.connectdevice_mode)).getText().toString());
    }

    @Test
    public void demoRowShowsWhenAllowed() {
        DeviceListActivity activity = launch(true);

        RecyclerView list = activity.findViewById(R.id.device_recyclerview);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Demo device", ((TextView) list.getChildAt(0).findViewById(R.id.device_item_name)).getText().toString());
    }

    @Test
    public void tapOnDemoConnectsAndOpensTheSession() throws Exception {
        loop = new AppLoop(new AppHost(app), null);
        DeviceListActivity activity = launch(true);

        tapDemoRow(activity);
        loop.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, true);

        assertTrue((activity.viewModel.getStateCode() & 0x10) != 0);
        assertEquals("com.talrorex.mobile.activities.A1SessionActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void abortWhileConnectingDisconnectsAndReturnsToTheList() throws Exception {
        loop = new AppLoop(new AppHost(app), null);
        DeviceListActivity activity = launch(true);
        tapDemoRow(activity);
        loop.waitFor(() -> (activity.viewModel.getStateCode() & 0x2) != 0, false);

        activity.connectingProgress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // the service reports the recorder link down
        loop.waitFor(() -> (activity.viewModel.getStateCode() & 0x3) == 0, false);
        loop.waitFor(() -> !activity.abortProgress.isShowing(), true);

        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertTrue(activity.findViewById(R.id.device_recyclerview).isShown());
    }

    @Test
    public void recorderAsksForPinWrongOneIsRefusedRightOneIsStoredAndSentWithoutAskingNextTime() throws Exception {
        MockDevice.pin = "4321";
        AppHost host = new AppHost(app);
        loop = new AppLoop(host, null);
        DeviceListActivity first = launch(true);
        tapDemoRow(first);
        loop.waitFor(() -> first.pinDialog != null && first.pinDialog.isShowing(), true);

        enterPin(first, "1111");
        // The recorder refuses and starts its login over; the stored PIN is sent once more, then the dialog asks again.
        loop.waitFor(() -> first.pinDialog.isShowing(), true);
        assertNull(shadowOf(first).peekNextStartedActivity());
        enterPin(first, "4321");
        loop.waitFor(() -> shadowOf(first).peekNextStartedActivity() != null, true);
        assertEquals("4321", ByteUtils.getStoredValue(app, DEMO));
        assertEquals("com.talrorex.mobile.activities.A1SessionActivity", shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        loop.disconnect((DeviceCommunicationService) host.services.get(DeviceCommunicationService.class.getName()),
                () -> first.viewModel.getConsoleService().getValue());
        // the service's notification is gone, else the list hands over to the running connection
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        loop.waitFor(() -> notifications.getActiveNotifications().length == 0, false);

        // The recorder logs in only with its PIN: the stored one was sent, and nobody was asked.
        DeviceListActivity next = launch(true);
        tapDemoRow(next);
        loop.waitFor(() -> shadowOf(next).peekNextStartedActivity() != null, true);
        assertTrue((next.viewModel.getStateCode() & 0x10) != 0);
        assertNull(next.pinDialog);
    }

    private void enterPin(DeviceListActivity activity, String pin) {
        activity.pinBinding.pinEdit.setText(pin);
        activity.pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop.idle();
    }

    private DeviceListActivity launch(boolean demo) {
        ByteUtils.putBoolean(app, "allow_demo_device", demo);
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        loop.idle();
        // past the check for a running session, 500 ms after the start, as a user would be
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return activity;
    }

    private void tapDemoRow(DeviceListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.device_recyclerview);
        list.getChildAt(0).performClick();
        loop.idle();
    }
}
