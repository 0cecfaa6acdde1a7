package unnamed;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.talrorex.mobile.AppHost;
import com.talrorex.mobile.AppLoop;
import com.talrorex.mobile.activities.A1SessionActivity;
import com.talrorex.mobile.bluecomm.DeviceCommunicationService;
import com.talrorex.mobile.us.R;
import com.talrorex.mobile.views.BodySensorsView;
import com.talrorex.mobile.views.EventOverlayView;
import com.talrorex.mobile.views.SingleTraceView;
import com.talrorex.mobile.views.TraceContainer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The session's signal tabs with the demo device streaming: the session is opened from the device list
 * as a user opens it, then the traces, sensors and biocal tabs are used through their own views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SignalTabsTest {
    private Application app;
    private AppLoop loop;
    private DeviceCommunicationService service;
    private A1SessionActivity session;
    private final DeviceServiceClient.DeviceCallback observer = new DeviceServiceClient.DeviceCallback() {
    };

    @Before
    public void openTheSession() throws Exception {
        AppLoop.freshProcessState();
        ScalingProviders.instance.clearChannels();

        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost host = new AppHost(app);
        service = (DeviceCommunicationService) host.services.get(DeviceCommunicationService.class.getName());
        loop = new AppLoop(host, () -> service.messageHandler).showing(() -> observer.state).movingClock();
        session = loop.openDemoSession(app, observer).get();
    }

    @After
    public void closeLinks() throws Exception {
        loop.disconnect(service, () -> new DeviceServiceClient(app, observer));
    }

    @Test
    public void signalsTabDrawsLiveTraces() throws Exception {
        SignalViewFragment tab = openTab(R.id.a1session_tabcontainer_traces, SignalViewFragment.class);
        loop.waitFor(() -> tab.traceView.traceList.getChildCount() > 0 && tracesWithData(tab.traceView) > 0);
        assertEquals(tab.visibleSignals.length, tab.traceView.signalAdapter.getCount());
        assertTrue(tab.traceView.xAxis.rangeEnd > tab.traceView.xAxis.rangeStart);
        screenshot("signaltabs-traces.png");
    }

    @Test
    public void pickerHidesAndShowsASignal() throws Exception {
        SignalViewFragment tab = openTab(R.id.a1session_tabcontainer_traces, SignalViewFragment.class);
        loop.waitFor(() -> tab.traceView.signalAdapter.getCount() > 1);
        int shown = tab.traceView.signalAdapter.getCount();
        CheckedTextView row = pickerRow(tab, tab.allSignals[0].getCount());
        assertTrue(row.isChecked());

        row.performClick();
        loop.waitFor(() -> tab.traceView.signalAdapter.getCount() == shown - 1);
        pickerRow(tab, tab.allSignals[0].getCount()).performClick();
        loop.waitFor(() -> tab.traceView.signalAdapter.getCount() == shown);
    }

    @Test
    public void timeZoomChangesTheWindow() throws Exception {
        SignalViewFragment tab = openTab(R.id.a1session_tabcontainer_traces, SignalViewFragment.class);
        TraceContainer traces = tab.traceView;
        loop.waitFor(() -> traces.xAxis.rangeEnd - traces.xAxis.rangeStart == 30000000L);

        tab.timeSpinner.setSelection(3);
        loop.waitFor(() -> traces.xAxis.rangeEnd - traces.xAxis.rangeStart == 120000000L);
        tab.timeSpinner.setSelection(0);
        loop.waitFor(() -> traces.xAxis.rangeEnd - traces.xAxis.rangeStart == 10000000L);
    }

    @Test
    public void autofitAndDefaultFitRescale() throws Exception {
        SignalViewFragment tab = openTab(R.id.a1session_tabcontainer_traces, SignalViewFragment.class);
        ScalingDefaults scaling = ScalingProviders.getInstance();
        loop.waitFor(() -> tracesWithData(tab.traceView) > 0);
        Sensor signal = firstTraceWithData(tab.traceView).signal;
        int id = signal.getCount();
        ScalingDefaults.Range preset = scaling.findDefault(signal.getRange());
        assertNotNull(signal.getRange().toString(), preset);

        scaling.setChannelRange(id, -1e9, 1e9);
        tab.btnAutofit.performClick();
        loop.waitFor(() -> frame() != null && scaling.hasChannelInfo(id) && scaling.getMaxValue(id) < 1e9 && scaling.getMaxValue(id) != preset.max);

        tab.btnDefaultfit.performClick();
        loop.waitFor(() -> scaling.getMaxValue(id) == preset.max && scaling.getMinValue(id) == preset.min);
    }

    @Test
    public void doubleTapOpensTraceSettingsThatSetTheAxis() throws Exception {
        SignalViewFragment tab = openTab(R.id.a1session_tabcontainer_traces, SignalViewFragment.class);
        ScalingDefaults scaling = ScalingProviders.getInstance();
        loop.waitFor(() -> tracesWithData(tab.traceView) > 0 && scaling.hasChannelInfo(firstTraceWithData(tab.traceView).getSignalId()));
        SingleTraceView row = firstTraceWithData(tab.traceView);
        int id = row.getSignalId();

        doubleTap(tab.traceView.traceList, row);
        loop.idle();
        DialogFragment fragment = (DialogFragment) session.getSupportFragmentManager().findFragmentByTag("dialog_adjust_signal_settings");
        assertNotNull(fragment);
        TraceConfigDialog dialog = (TraceConfigDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        MetricPrefix prefix = MetricPrefix.getAll()[dialog.magnitudeSpinner.getSelectedItemPosition()];

        dialog.highEdit.setText("7");
        dialog.lowEdit.setText("-3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop.idle();
        assertEquals(prefix.scaleUp(7), scaling.getMaxValue(id), 1e-12);
        assertEquals(prefix.scaleUp(-3), scaling.getMinValue(id), 1e-12);

        // a low that is not below the high is not applied
        doubleTap(tab.traceView.traceList, row);
        loop.idle();
        dialog = (TraceConfigDialog) ((DialogFragment) session.getSupportFragmentManager()
                .findFragmentByTag("dialog_adjust_signal_settings")).getDialog();
        dialog.highEdit.setText("2");
        dialog.lowEdit.setText("2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop.idle();
        assertEquals(prefix.scaleUp(7), scaling.getMaxValue(id), 1e-12);
    }

    @Test
    public void sensorsTabShowsElectrodeStatesAfterTheImpedanceStart() throws Exception {
        SensorsFragment tab = openTab(R.id.a1session_tabcontainer_sensors, SensorsFragment.class);
        tab.startCheckButton.performClick();
        loop.waitFor(() -> (observer.state & 0x100) != 0 && impedancesMeasured());
        int electrodes = SignalRepositoryHolder.getInstance().getImpedanceReadings().length;

        // body view: the sensors get their impedance-measured flag (0x20)
        loop.waitFor(() -> impedanceFlags(tab.sensorDiagram) > 0);
        assertTrue(tab.sensorDiagram.isShown());
        screenshot("signaltabs-sensors-body.png");

        // head view: a state for each electrode
        tab.headButton.performClick();
        loop.waitFor(() -> tab.eegView.isShown() && tab.eegView.sensorStates.size() == electrodes);
        screenshot("signaltabs-sensors-head.png");

        // table: a heading, then each unipolar electrode with its impedance
        tab.listButton.performClick();
        loop.waitFor(() -> tab.sensorTable.isShown() && tab.sensorTable.getChildCount() > 1);
        TableLayout table = tab.sensorTable;
        for (int i = 1; i < table.getChildCount(); i++) {
            String value = ((TextView) table.getChildAt(i).findViewById(R.id.tablerow_value)).getText().toString();
            assertTrue(value, value.matches("\\d+\\.\\d k\u2126") && !value.startsWith("0.0") || value.equals(app.getString(R.string.disconnected)));
        }
        screenshot("signaltabs-sensors-table.png");
    }

    @Test
    public void biocalScoreEventComesBackAsMarkerAndTick() throws Exception {
        BiocalFragment tab = openTab(R.id.a1session_tabcontainer_biocal, BiocalFragment.class);
        loop.waitFor(() -> tab.biocalTemplates != null && tab.testAdapter.getCount() > 0);
        assertEquals(tab.biocalTemplates.length, tab.templateAdapter.getCount());

        tab.startRecordingButton.performClick();
        loop.waitFor(() -> tab.contentView.getVisibility() == View.VISIBLE);
        BiocalQuestion step = tab.findTemplate(session.getBiocalTemplate()).getSteps()[session.getBiocalQuestion()];
        ItemListAdapter.ListItem item = tab.testAdapter.getItemByTag(step.guid.toString());
        assertEquals(-1, item.iconRes);
        // the recorder's BIOCAL.GZ: <Action> is what the patient is asked, <Result> what the traces show
        assertEquals("Blink eyes -  5 times", tab.biocalTemplates[0].getSteps()[0].instructions);
        assertEquals(step.instructions, item.text);
        assertEquals(step.expectedResult, tab.expectedResultsText.getText().toString());

        tab.scoreEventButton.performClick();
        loop.waitFor(() -> item.iconRes == R.drawable.bluetick_small && session.getCheckedQuestions().contains(step.guid));
        loop.waitFor(() -> linesInWindow(tab.traceView.eventOverlay) > 0);
        screenshot("signaltabs-biocal.png");
    }

    private <T extends Fragment> T openTab(int tabId, Class<T> type) throws Exception {
        session.findViewById(tabId).performClick();
        loop.waitFor(() -> find(type) != null && find(type).isResumed());
        return find(type);
    }

    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment f : session.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }




    private CheckedTextView pickerRow(SignalTraceFragment tab, int signalId) {
        CheckableGroupAdapter adapter = tab.signalAdapter;
        FrameLayout parent = new FrameLayout(session);
        for (int i = 0; i < adapter.getCount(); i++) {
            CheckableGroupAdapter.Item item = (CheckableGroupAdapter.Item) adapter.getItem(i);
            if (item.parent != null && item.id == signalId) {
                return (CheckedTextView) adapter.getDropDownView(i, null, parent);
            }
        }
        throw new AssertionError("no picker row for " + signalId);
    }

    private static int tracesWithData(TraceContainer traces) {
        int n = 0;
        for (int i = 0; i < traces.traceList.getChildCount(); i++) {
            SingleTraceView row = (SingleTraceView) traces.traceList.getChildAt(i);
            if (row.signal != null && row.signal.isEnabled()) {
                n++;
            }
        }
        return n;
    }

    private static SingleTraceView firstTraceWithData(TraceContainer traces) {
        for (int i = 0; i < traces.traceList.getChildCount(); i++) {
            SingleTraceView row = (SingleTraceView) traces.traceList.getChildAt(i);
            if (row.signal != null && row.signal.isEnabled()) {
                return row;
            }
        }
        return null;
    }

    /** Two taps in quick succession on a row, as the finger gives them. */
    private static void doubleTap(View list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        long[][] steps = {{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP}, {150, MotionEvent.ACTION_DOWN}, {200, MotionEvent.ACTION_UP}};
        for (long[] step : steps) {
            MotionEvent e = MotionEvent.obtain(t, t + step[0], (int) step[1], x, y, 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** The overlay's events inside its window, as onDraw picks them. */
    private static int linesInWindow(EventOverlayView overlay) {
        int n = 0;
        for (PacketDispatcher.TimedPacket event : overlay.events) {
            if (overlay.windowStart < event.timestamp && overlay.windowEnd > event.timestamp) {
                n++;
            }
        }
        return n;
    }

    /** Every impedance signal of the recorder has values in. */
    private static boolean impedancesMeasured() {
        int n = 0;
        for (Sensor signal : SignalRepositoryHolder.getInstance().snapshotSignals()) {
            if (signal.getRange().isImpedance()) {
                if (!signal.isEnabled()) {
                    return false;
                }
                n++;
            }
        }
        return n > 0;
    }

    private static int impedanceFlags(BodySensorsView view) {
        int n = 0;
        for (Integer flags : view.sensorFlags.values()) {
            if ((flags & 0x20) != 0) {
                n++;
            }
        }
        return n;
    }


    /** One display frame: the screen laid out and drawn, as the device draws it. */
    private Bitmap frame() {
        View root = session.getWindow().getDecorView();
        int w = root.getWidth();
        int h = root.getHeight();
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void screenshot(String name) throws Exception {
        Bitmap bitmap = frame();
        File out = new File(System.getProperty("user.dir"), "target/" + name);
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
    }
}
