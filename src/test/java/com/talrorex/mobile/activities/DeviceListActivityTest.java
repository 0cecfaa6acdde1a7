package com.talrorex.mobile.activities;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrorex.mobile.AppHost;
import com.talrorex.mobile.AppLoop;
import com.talrorex.mobile.fragments.DeviceListFragment;
import com.talrorex.mobile.us.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ByteUtils;
import unnamed.DeviceServiceClient;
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
    public void pinAskedIsEnteredStoredAndSentWithoutAskingNextTime() throws Exception {
        loop = new AppLoop(new AppHost(app), null);
        DeviceListActivity first = launch(true);
        List<Message> sent = askForPin(first);

        assertTrue(first.pinDialog.isShowing());
        first.pinBinding.pinEdit.setText("4321");
        first.pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop.idle();
        assertEquals("4321", ByteUtils.getStoredValue(app, DEMO));
        assertEquals("4321", pinSent(sent));

        first.finish();
        DeviceListActivity next = launch(true);
        List<Message> sentNext = askForPin(next);
        assertNull(next.pinDialog);
        assertEquals("4321", pinSent(sentNext));
    }

    /** Connects to the demo device, then has the service's reply say that the recorder asks for a PIN (flag 0x20). */
    private List<Message> askForPin(DeviceListActivity activity) throws Exception {
        tapDemoRow(activity);
        loop.waitFor(() -> activity.viewModel.getConsoleService().getValue().connected, false);
        DeviceServiceClient client = activity.viewModel.getConsoleService().getValue();
        List<Message> sent = new ArrayList<>();
        AppLoop.watchSent(client, sent::add);
        client.replyReplyMessengerPlaceholder.send(Message.obtain(null, 2, 0x20, 0));
        loop.idle();
        return sent;
    }

    private static String pinSent(List<Message> sent) {
        for (Message m : sent) {
            if (m.what == 112) {
                return m.getData().getString("pin");
            }
        }
        return null;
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
