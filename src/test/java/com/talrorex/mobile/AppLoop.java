package com.talrorex.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talrorex.mobile.activities.A1SessionActivity;
import com.talrorex.mobile.activities.DeviceListActivity;
import com.talrorex.mobile.activities.JumpToConnectedActivity;
import com.talrorex.mobile.bluecomm.DeviceCommunicationService;
import com.talrorex.mobile.us.R;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import unnamed.BleManagerHolder;
import unnamed.BluetoothConnectionThread;
import unnamed.ByteUtils;
import unnamed.ChannelRegistryHolder;
import unnamed.DeviceServiceClient;
import unnamed.DeviceStateTrackerHolder;
import unnamed.ManagerHolder;
import unnamed.ParserRegistry;
import unnamed.QueueManager;
import unnamed.ResponseHandlerHolder;
import unnamed.SignalRepositoryHolder;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' side of the app's threads: runs what waits on the main looper and the service's looper, waits in
 * real time for the link threads, and the steps the tests share (a fresh process, the demo device connected
 * through a client or through the device list).
 */
public final class AppLoop {
    public static final String DEMO = "9E:8B:10:11:00:11";

    private final AppHost host;
    private final Supplier<Handler> serviceHandler;
    private IntSupplier state;
    private boolean clock;

    /** host null: the app's start requests stay undelivered; serviceHandler null (or giving null): no service looper. */
    public AppLoop(AppHost host, Supplier<Handler> serviceHandler) {
        this.host = host;
        this.serviceHandler = serviceHandler;
    }

    /** A timeout tells this state (the callback's flags). */
    public AppLoop showing(IntSupplier state) {
        this.state = state;
        return this;
    }

    /** waitFor moves app time on as well. */
    public AppLoop movingClock() {
        clock = true;
        return this;
    }

    /** Delivers the app's start requests, lets the main looper, the service's looper, then the main looper again run. */
    public void idle() {
        if (host != null) {
            host.deliverStarts();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Handler handler = serviceHandler == null ? null : serviceHandler.get();
        if (handler != null) {
            shadowOf(handler.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleFor(long millis) {
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        idle();
    }

    public void waitFor(BooleanSupplier cond) {
        waitFor(cond, clock);
    }

    /** Lets the service threads and the loopers run until cond holds; with clock, app time moves on too. */
    public void waitFor(BooleanSupplier cond, boolean clock) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            if (clock) {
                idleFor(100);
            } else {
                idle();
            }
            if (cond.getAsBoolean()) {
                return;
            }
            assertFalse(state == null ? "timed out" : "timed out, state 0x" + Integer.toHexString(state.getAsInt()),
                    System.currentTimeMillis() > end);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A bound client of the service that connects the demo device; returns once it is linked and logged in (0x12). */
    public DeviceServiceClient connectDemo(Application app, DeviceServiceClient.DeviceCallback callback) {
        DeviceServiceClient client = new DeviceServiceClient(app, callback);
        client.bindToService();
        idle();
        client.connectClassic(DEMO);
        waitFor(() -> (callback.state & 0x12) == 0x12);
        return client;
    }

    /** Disconnects a recorder the test left linked and waits until the service has closed the link. */
    public void disconnect(DeviceCommunicationService service, Supplier<DeviceServiceClient> client) {
        if (service != null && service.recorderStreamTask != null) {
            client.get().disconnectDevice();
            waitFor(() -> service.recorderStreamTask == null);
        }
    }

    /**
     * The session as a user opens it: the demo row tapped in the device list (which opens the session itself or
     * hands over to JumpToConnectedActivity, which opens it); returns once the session files are in and it streams.
     */
    public ActivityController<A1SessionActivity> openDemoSession(Application app, DeviceServiceClient.DeviceCallback observer) {
        ByteUtils.putBoolean(app, "allow_demo_device", true);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        idle();
        ((RecyclerView) list.findViewById(R.id.device_recyclerview)).getChildAt(0).performClick();
        Activity[] opener = {list};
        Intent[] open = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(opener[0]).getNextStartedActivity();
            if (next != null && JumpToConnectedActivity.class.getName().equals(next.getComponent().getClassName())) {
                opener[0] = Robolectric.buildActivity(JumpToConnectedActivity.class, next).setup().get();
            } else if (next != null && A1SessionActivity.class.getName().equals(next.getComponent().getClassName())) {
                open[0] = next;
            }
            return open[0] != null;
        }, true);

        new DeviceServiceClient(app, observer).bindToService();
        ActivityController<A1SessionActivity> controller = Robolectric.buildActivity(A1SessionActivity.class, open[0]).setup();
        A1SessionActivity session = controller.get();
        // the waiting overlay goes once the session files are in, and the pager is rebuilt (streaming starts)
        waitFor(() -> session.findViewById(R.id.a1session_waiting).getVisibility() == View.GONE
                && (observer.state & 0x8) != 0);
        return controller;
    }

    /** Every message the client sends to the service is seen (a copy), then passed on as before. */
    public static void watchSent(DeviceServiceClient client, Consumer<Message> seen) {
        Messenger to = client.serviceMessenger;
        client.serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                seen.accept(Message.obtain(msg));
                try {
                    to.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    /** The app's singletons as a new process has them (the test runner keeps statics between tests). */
    public static void freshProcessState() {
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
