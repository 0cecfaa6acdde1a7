/*
 * Shows the live state of a recording's sensors in one of four views, chosen by the headMode and
 * listMode flags: the body diagram, the head EEG view, or a table for either of them. updateLayout
 * is the single rendering path. RefreshRunnable calls it every 200 ms while the fragment is
 * resumed, the DEVICE.INI fetch callbacks and device state changes call it, and so does setModes
 * after a button click. It reads signals and impedance readings from the shared signal repository,
 * device info from DeviceStateTracker and channels from ChannelRegistry, then writes into
 * whichever view is shown. Views are bound in onCreateView, and rendering waits for viewsCreated;
 * the modes are saved to and restored from the hosting A1SessionActivity.
 */
package unnamed;

import android.content.Context;
import androidx.core.content.ContextCompat;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrorex.mobile.activities.A1SessionActivity;
import com.talrorex.mobile.us.R;
import com.talrorex.mobile.views.BodySensorsView;
import com.talrorex.mobile.views.EEGView;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A fragment that displays sensors related to a recording.
 */
public class SensorsFragment extends ConnectDeviceFragment implements A1SessionActivity.KeepAliveListener {
    /**
     * A {@link Runnable} that refreshes the UI at fixed intervals.
     */
    public class RefreshRunnable implements Runnable {
        /**
         * onResume creates and posts one instance per call; each instance keeps reposting itself
         * through the handler created in onCreate.
         */
        public RefreshRunnable() {}

        /**
         * Each run reposts itself, so the chain ends only when isResumed() returns false.
         */
        @Override
        public void run() {
            // Keep refreshing only while the fragment is resumed.
            if (isResumed()) {
                // refreshViews only delegates to updateLayout, so each tick redraws whichever view
                // the current modes select.
                refreshViews(SensorsFragment.this);

                // Check again in a bit...
                handler.postDelayed(this, REFRESH_INTERVAL);
            }
        }
    }

    /**
     * Callback used by {@link FetchFileTask} while loading the DEVICE.INI file.
     */
    public final FetchFileTask.FetchFileListener loadCallback = new FetchFileTask.FetchFileListener() {
        // File names and contents are not used here; both the start and the end of the fetch only
        // trigger a redraw.
        @Override
        public void onFetchStarted(String[] fileNames) {
            refreshViews(SensorsFragment.this);
        }

        @Override
        public void onFetchFinished(String[] fileNames, byte[][] fileContents) {
            refreshViews(SensorsFragment.this);
        }
    };

    /**
     * Delay in milliseconds between two runs of RefreshRunnable.
     */
    private static final int REFRESH_INTERVAL = 200;

    /**
     * The head and body buttons come in inactive and active pairs; updateLayout shows exactly one
     * button of each pair, depending on headMode.
     */
    public ImageButton headButton = null;
    public ImageButton bodyButton = null;
    public ImageButton headButtonActive = null;
    public ImageButton bodyButtonActive = null;
    /**
     * listButton and illustrationButton switch listMode on and off; updateLayout shows only the
     * one that would change the mode.
     */
    public ImageButton listButton = null;
    public ImageButton illustrationButton = null;
    /**
     * Asks A1SessionActivity.updateConnection to act; it is shown with notStartedLabel while
     * canStartCheck is true, otherwise notAvailableLabel replaces both.
     */
    public Button startCheckButton = null;
    public View notStartedLabel = null;
    public View notAvailableLabel = null;
    /**
     * Shown only outside list mode, and only when the activity reports a lag above 5000 ms.
     */
    public TextView delayText = null;
    public View headHighlight = null;
    public View bodyHighlight = null;
    /**
     * Hidden outside head mode; in head mode it is shown only when device info exists and its
     * buildNumber is not 2.
     */
    public View noImpedanceOverlay = null;
    /**
     * Rebuilt from scratch on every list-mode refresh: cleared first, then headers and rows are
     * appended.
     */
    public TableLayout sensorTable;
    /**
     * The two flags pick the view. With both false the body diagram shows, with headMode true and
     * listMode false the EEG view shows, and with listMode true the table shows, with the head or
     * body legend chosen by headMode.
     */
    public boolean headMode = false;
    public boolean listMode = false;
    /**
     * Holds the application context set in onAttach, not the activity; it supplies strings, colors
     * and the layout inflater service.
     */
    public Context context = null;
    /**
     * Created in onCreate on the thread that runs it, so RefreshRunnable runs on that same thread
     * and touches the views there.
     */
    public Handler handler = null;
    /**
     * Set only at the end of onCreateView; updateLayout does nothing until then, because the fetch
     * callbacks can fire before any view field is bound.
     */
    public boolean viewsCreated = false;
    public BodySensorsView sensorDiagram = null;
    /**
     * Alias fields: diagramContainer is the same object as sensorDiagram, and eegContainer is the
     * same object as eegView.
     */
    public View diagramContainer = null;
    public View eegContainer = null;
    public View gridContainer = null;
    public View headLegendContainer = null;
    public TextView impedanceGreenLegend = null;
    public TextView impedanceOrangeLegend = null;
    public TextView impedanceRedLegend = null;
    public View manLegendContainer = null;
    public TextView bipolarGreenLegend = null;
    public TextView bipolarOrangeLegend = null;
    public TextView bipolarRedLegend = null;
    public TextView unipolarGreenLegend = null;
    public TextView unipolarOrangeLegend = null;
    public TextView unipolarRedLegend = null;
    /**
     * Legend for the table's quality column; updateLayout fills it with the fixed 0–74 red and
     * 75–100 green bands.
     */
    public TextView qualityGreenLegend = null;
    public TextView qualityRedLegend = null;
    /**
     * Public and true by default; updateLayout reads it to choose between the start button with
     * its label and the not-available label.
     */
    public boolean canStartCheck = true;

    public EEGView eegView = null;
    /**
     * Tracker whose getLastState result may be null; updateLayout checks for null before reading
     * buildNumber.
     */
    public DeviceStateTracker deviceState = null;

    /**
     * One listener is shared by all seven buttons; onButtonClick tells them apart by object
     * identity.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onButtonClick(view);
        }
    };

    /**
     * Prefers the label BodySensorsView gives for the sensor's range, and falls back to the
     * sensor's own label when that label is null or empty. addSensorRow uses the resulting name to
     * drop the "Current-Device" row.
     */
    public static String getSensorName(Context context, Sensor s) {
        final String sensorName = BodySensorsView.getSensorLabelFor(context, s.getRange());
        return TextUtils.isEmpty(sensorName) ? s.getLabel() : sensorName;
    }

    /**
     * Static entry point for the inner callbacks; it only calls updateLayout on the given
     * fragment.
     */
    public static void refreshViews(SensorsFragment fragment) {
        fragment.updateLayout();
    }

    /**
     * The head and body buttons leave list mode, while the list and illustration buttons keep the
     * current headMode. For example, pressing a body button in the head table gives
     * setModes(false, false), the body diagram. The start-check button changes no mode and only
     * asks the activity to update the connection.
     */
    private void onButtonClick(View btn) {
        if (btn == headButton || btn == headButtonActive) {
            setModes(true, false);
        } else if (btn == bodyButton || btn == bodyButtonActive) {
            setModes(false, false);
        } else if (btn == listButton) {
            setModes(headMode, true);
        } else if (btn == illustrationButton) {
            setModes(headMode, false);
        } else if (btn == startCheckButton) {
            A1SessionActivity.updateConnection(context, bleScanner, true);
        }
    }

    /**
     * The handler must be created here, before onResume posts RefreshRunnable. The DEVICE.INI
     * request and the fetch task also start here, before any view exists.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        handler = new Handler();

        // Get the device state, to query whether impedance test is possible.
        deviceState = DeviceStateTrackerHolder.getInstance();

        // Trigger reading of device config
        BleManagerHolder.getInstance().requestFile(bleScanner, "DEVICE.INI");
        // Both fetch callbacks refresh the layout. Since they may fire before onCreateView, updateLayout has
        // to tolerate views that do not exist yet.
        commandTask = new FetchFileTask(new String[]{"DEVICE.INI"}, loadCallback, BleManagerHolder.getInstance()).execute();
    }

    /**
     * Binds every view field and attaches the shared click listener. There are no null checks, so
     * the layout must contain every ID looked up here, or setOnClickListener throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get views.
        final View v = inflater.inflate(R.layout.fragment_sensors, container, false);

        headButtonActive = v.findViewById(R.id.sensors_headbutton_active);
        headButton = v.findViewById(R.id.sensors_headbutton);
        bodyButtonActive = v.findViewById(R.id.sensors_bodybutton_active);
        bodyButton = v.findViewById(R.id.sensors_bodybutton);
        listButton = v.findViewById(R.id.sensors_listbutton);
        illustrationButton = v.findViewById(R.id.sensors_illustrationbutton);
        startCheckButton = v.findViewById(R.id.sensors_btn_impedancecheck_start_check);
        notAvailableLabel = v.findViewById(R.id.sensors_impedancecheck_notavailable_label);
        notStartedLabel = v.findViewById(R.id.sensors_impedancecheck_notstarted_label);
        headLegendContainer = v.findViewById(R.id.sensorgrid_head_legend_container);
        impedanceGreenLegend = v.findViewById(R.id.sensorgrid_impedance_legend_green);
        impedanceOrangeLegend = v.findViewById(R.id.sensorgrid_impedance_legend_orange);
        impedanceRedLegend = v.findViewById(R.id.sensorgrid_impedance_legend_red);

        manLegendContainer = v.findViewById(R.id.sensorgrid_man_legend_container);
        unipolarGreenLegend = v.findViewById(R.id.sensorgrid_man_unipolar_impedance_legend_green);
        unipolarOrangeLegend = v.findViewById(R.id.sensorgrid_man_unipolar_impedance_legend_orange);
        unipolarRedLegend = v.findViewById(R.id.sensorgrid_man_unipolar_impedance_legend_red);
        bipolarGreenLegend = v.findViewById(R.id.sensorgrid_bipolar_impedance_legend_green);
        bipolarOrangeLegend = v.findViewById(R.id.sensorgrid_bipolar_impedance_legend_orange);
		bipolarRedLegend = v.findViewById(R.id.sensorgrid_bipolar_impedance_legend_red);

        qualityRedLegend = v.findViewById(R.id.sensorgrid_quality_legend_red);
        qualityGreenLegend = v.findViewById(R.id.sensorgrid_quality_legend_green);
        delayText = v.findViewById(R.id.impedancecheck_delay);

        // Associate click handler.
        startCheckButton.setOnClickListener(clickListener);
        headButtonActive.setOnClickListener(clickListener);
        bodyButtonActive.setOnClickListener(clickListener);
        headButton.setOnClickListener(clickListener);
        bodyButton.setOnClickListener(clickListener);
        listButton.setOnClickListener(clickListener);
        illustrationButton.setOnClickListener(clickListener);

        // Save references to views and containers that need to change.
        bodyHighlight = v.findViewById(R.id.sensors_body_tabhighlight);
        headHighlight = v.findViewById(R.id.sensors_head_tabhighlight);
        noImpedanceOverlay = v.findViewById(R.id.sensors_no_impedancetest_overlay);
        // Get reference to sensor diagram and preset values.
        sensorDiagram = v.findViewById(R.id.sensors_setup_diagram);
        sensorDiagram.setCalculateOverallQuality(true);
        // Because diagramContainer aliases sensorDiagram, the visibility changes in updateLayout
        // act on the diagram view itself.
        diagramContainer = sensorDiagram;
        gridContainer = v.findViewById(R.id.sensors_gridcontainer);
        // The chained assignment makes eegContainer and eegView the same view, so hiding the
        // container hides the EEG view.
        eegContainer = eegView = v.findViewById(R.id.impedancecheck_eegview);
        sensorTable = v.findViewById(R.id.sensorgrid_table);

        // And set the live flag after we've set up the sensors.
        viewsCreated = true;

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both views are marked as not needed here, and onResume marks them as needed again.
        if (eegView != null)
            eegView.setIsNeeded(false);
        if (sensorDiagram != null)
            sensorDiagram.setIsNeeded(false);
    }

    /**
     * Lets the superclass handle each state change first, then redraws; the filename is only
     * passed on to super.
     */
    @Override
    public DeviceServiceClient.DeviceCallback createScanListener() {
        return new DeviceServiceClient.DeviceCallback() {
            @Override
            public void onStateChanged(int state, final String filename) {
                super.onStateChanged(state, filename);
                refreshViews(SensorsFragment.this);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // Go and get the views ready again.
        if (eegView != null) {
            // Each view is marked as needed and its per-sensor state is cleared, so colors from
            // before the pause are not drawn; updateLayout then refills the state and sets
            // isNeeded again to match the current mode.
            eegView.setIsNeeded(true);
            eegView.clearSensorStates();
            eegView.setIsNeeded(true);
        }
        if (sensorDiagram != null) {
            sensorDiagram.setIsNeeded(true);
            sensorDiagram.clearSensorFlags();
            sensorDiagram.setIsNeeded(true);
        }

        // Start refresh runnable.

        updateLayout();

        // Screen keep-on is requested each time this runs, and getUserVisibleHint() still decides
        // whether it applies.
        onKeepAliveChanged(true);

        // The first run is posted without delay, and later runs come every REFRESH_INTERVAL ms
        // through the runnable's own reposting.
        handler.post(new RefreshRunnable());
    }

    /**
     * Removes every child row, headers included; callers check that sensorTable is not null first.
     */
    public final void clearTable() {
        sensorTable.removeViews(0, sensorTable.getChildCount());
    }

    /**
     * The quality starts as sensor.getIndex(). The three raw pressure ranges, compared as strings,
     * are forced to 100 and green. A RIP abdomen or thorax range becomes 100 and green when its
     * belt is active, else 0 with the caller's color. Clearing isDC10Sensor in the forced cases
     * means the disconnected text cannot appear for them. For example, an inactive thorax belt
     * passed with isDC10Sensor true reaches addQualityRow as 0 with disconnected set, so it shows
     * the disconnected string.
     */
    public final void addSensorRow(LayoutInflater inflater, Sensor sensor, int colorId, int valueColorId, boolean isDC10Sensor) {
        int quality = sensor.getIndex();
        if (sensor.getRange().toString().equals(DeviceSettings.respPressureRaw.toString()) || sensor.getRange().toString().equals(DeviceSettings.respPressureRawMask.toString()) ||
                sensor.getRange().toString().equals(DeviceSettings.respPressureRawNasal.toString())) {
            // Make sure pressure sensor signals are always OK.
            quality = 100;
            valueColorId = R.color.indicator_text_green;
            isDC10Sensor = false;
        } else if (sensor.getRange().toString().startsWith("Resp.RIPRaw-Abdomen")) {

            if (RipSignalProcessor.isAbdomenActive()) {
                quality = 100;
                valueColorId = R.color.indicator_text_green;
                isDC10Sensor = false;
            } else {
                quality = 0;
            }
        } else if (sensor.getRange().toString().startsWith("Resp.RIPRaw-Thorax")) {
            if (RipSignalProcessor.isThoraxActive()) {
                quality = 100;
                valueColorId = R.color.indicator_text_green;
                isDC10Sensor = false;
            } else {
                quality = 0;
            }
        }

        // The name check runs after the quality overrides, and a matching sensor adds no row at
        // all.
        if (getSensorName(context, sensor).equals("Current-Device")) return;
        addQualityRow(inflater, getSensorName(context, sensor), quality, colorId, valueColorId, isDC10Sensor);
    }

    /**
     * colorId and valueColorId are resource IDs resolved through getResources(), so the fragment
     * must be attached. A quality of -1 or less shows the acquiring text. A quality of 0 with
     * disconnected set shows the disconnected text. Any other value shows as a percent, for
     * example 87 becomes "87 %"; Locale.US keeps the digits ASCII, and "%%" yields a literal
     * percent sign.
     */
    public final void addQualityRow(LayoutInflater inflater, String description, int quality, int colorId, int valueColorId, boolean disconnected) {
        final TableRow tableRow = (TableRow) inflater.inflate(R.layout.tablerow_template, sensorTable, false);
        tableRow.setBackgroundColor(getResources().getColor(colorId));
        final TextView sensorName = tableRow.findViewById(R.id.tablerow_name);
        final TextView sensorValue = tableRow.findViewById(R.id.tablerow_value);

        final String textString;
        if (quality > -1) {
            if (quality == 0 && disconnected) {
                textString = context.getString(R.string.disconnected);
            } else {
                textString = String.format(Locale.US, "%d %%", quality);
            }
        } else {
            textString = context.getString(R.string.quality_acquiring);
        }

        sensorName.setTextColor(getResources().getColor(valueColorId));
        sensorName.setText(description);
        sensorValue.setText(textString);
        sensorValue.setTextColor(getResources().getColor(valueColorId));
        sensorTable.addView(tableRow);
    }

    /**
     * Headers get no background color from the caller, and callers do not count them when they
     * alternate row colors.
     */
    public final void addHeader(LayoutInflater inflater, String headerText) {
        final TableRow tableRow = (TableRow) inflater.inflate(R.layout.tablerow_heading_template, sensorTable, false);
        final TextView sensorValue = tableRow.findViewById(R.id.tablerow_header_template_header_sensorvalue);
        sensorValue.setText(headerText);
        sensorTable.addView(tableRow);
    }

    /**
     * Unlike addQualityRow, bgColor and textColor are already resolved color values. A negative
     * impedance adds no row. When isDC10Sensor is set, the acquiring text appears whatever the
     * value is. A value of 250000 or more shows as disconnected. Otherwise the value is shown in
     * kilo-ohms to one decimal, for example 12345 → 123.45 → rounded 123 → 12.3 → "12.3 kΩ". The
     * bipolar flag chooses between the mapped sensor name and the raw label.
     */
    public final void addImpedanceRow(LayoutInflater inflater, Sensor sensor, double impedance, int bgColor, int textColor, boolean bipolar, boolean isDC10Sensor) {
        if (impedance < 0) {
            return;
        }

        final TableRow tableRow = (TableRow) inflater.inflate(R.layout.tablerow_template, sensorTable, false);

        tableRow.setBackgroundColor(bgColor);

        final TextView sensorName = tableRow.findViewById(R.id.tablerow_name);
        final TextView sensorValue = tableRow.findViewById(R.id.tablerow_value);

        sensorName.setText(bipolar ? getSensorName(context, sensor) : sensor.getLabel());
        sensorName.setTextColor(textColor);
        if (isDC10Sensor) {
            sensorValue.setText(context.getString(R.string.acquiring));
        } else {
            if (impedance >= 250000) {
                sensorValue.setText(context.getString(R.string.disconnected));
            } else {
                // Round to a number with one digit after the decimal point.
                double impedance_kohm = Math.round(impedance / 100.0) / 10.0;
                sensorValue.setText(String.format(Locale.US, "%.1f k\u2126", impedance_kohm));
            }
        }
        sensorValue.setTextColor(textColor);

        sensorTable.addView(tableRow);
    }


    /**
     * The flags are stored first and the redraw comes last, so updateLayout sees the new modes.
     * The activity keeps a copy when attached, which onActivityCreated reads back; the cast needs
     * the host to be an A1SessionActivity.
     */
    public final void setModes(boolean headModeActive, boolean listModeActive) {
        headMode = headModeActive;
        listMode = listModeActive;
        // When isAdded() is false, the modes still apply here but are not stored in the activity.
        if (isAdded()) {
            // Store states across tab changes.
            ((A1SessionActivity) getActivity()).setSensorState(headModeActive, listModeActive);
        }
        updateLayout();
    }

    /**
     * Runs on every refresh tick and on every mode or device change, so each branch rebuilds its
     * view completely rather than updating it in place.
     */
    public final void updateLayout() {
        if (viewsCreated) {
            // Visibility follows from the two flags alone. For example, headMode true with
            // listMode false shows the head highlight, the active head button, the inactive body
            // button and the EEG container, and hides the diagram, the grid and both legends.
            bodyHighlight.setVisibility(headMode ? View.INVISIBLE : View.VISIBLE);
            headHighlight.setVisibility(headMode ? View.VISIBLE : View.INVISIBLE);
            headButton.setVisibility(headMode ? View.INVISIBLE : View.VISIBLE);
            headButtonActive.setVisibility(headMode ? View.VISIBLE : View.INVISIBLE);
            bodyButton.setVisibility(headMode ? View.VISIBLE : View.INVISIBLE);
            bodyButtonActive.setVisibility(headMode ? View.INVISIBLE : View.VISIBLE);
            listButton.setVisibility(listMode ? View.INVISIBLE : View.VISIBLE);
            illustrationButton.setVisibility(listMode ? View.VISIBLE : View.INVISIBLE);
            // Legends appear only in list mode: the head legend for the head table, the body
            // ("man") legend for the body table.
            headLegendContainer.setVisibility(listMode && headMode ? View.VISIBLE : View.GONE);
            manLegendContainer.setVisibility(listMode && !headMode ? View.VISIBLE : View.GONE);
            diagramContainer.setVisibility(listMode || headMode ? View.GONE : View.VISIBLE);
            eegContainer.setVisibility(listMode || !headMode ? View.GONE : View.VISIBLE);
            gridContainer.setVisibility(listMode ? View.VISIBLE : View.GONE);

            // getActivity() is only read while isAdded() is true; when detached, the delay text
            // keeps its last state.
            if (isAdded()) {
                // Update delay text.
                final long lagMillis = ((A1SessionActivity) getActivity()).getLagMillis();
                // The lag is shown in whole seconds, truncated toward zero, so 7900 ms shows as 7
                // seconds, and 5000 ms or less hides the text.
                if (!listMode && lagMillis > 5000L) {
                    delayText.setVisibility(View.VISIBLE);
                    final int seconds = (int) (lagMillis / 1000);
                    delayText.setText(context.getString(R.string.delay_x_seconds, seconds));
                } else
                    delayText.setVisibility(View.GONE);
            }

            // Only the view that is actually shown is marked as needed, which matches the
            // visibility set above.
            sensorDiagram.setIsNeeded(!headMode && !listMode);
            eegView.setIsNeeded(headMode && !listMode);

            CommandHandler signal = SignalRepositoryHolder.getInstance();

            // This local shadows the deviceState field and holds the last reported device info,
            // which may be null.
            final DeviceInfoResponse deviceState = this.deviceState.getLastState();

            // The overlay is only visible in head mode.
            if (headMode) {
                noImpedanceOverlay.setVisibility(View.GONE);

                // Without device info the overlay stays hidden in head mode; once info arrives,
                // any buildNumber other than 2 shows it.
                if (deviceState != null) {
                    if (deviceState.buildNumber == 2) {
                        noImpedanceOverlay.setVisibility(View.GONE);
                    } else {
                        noImpedanceOverlay.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                noImpedanceOverlay.setVisibility(View.INVISIBLE);
            }

            // Update impedance check button.
            if (canStartCheck) {
                startCheckButton.setVisibility(View.VISIBLE);
                notStartedLabel.setVisibility(View.VISIBLE);
                notAvailableLabel.setVisibility(View.GONE);
            } else {
                startCheckButton.setVisibility(View.GONE);
                notStartedLabel.setVisibility(View.GONE);
                notAvailableLabel.setVisibility(View.VISIBLE);
            }

            // Readings are keyed by signal range and ordered by SignalTypeComparator; a later
            // reading for the same range replaces an earlier one. The map serves both as the
            // ordered source of table rows and as the set used to leave out sensors that have
            // impedance readings.
            final TreeMap<SignalType, CommandHandler.ImpedanceReading> bipolarReadings = new TreeMap<>(new SignalType.SignalTypeComparator());
			for (CommandHandler.ImpedanceReading reading : signal.getImpedanceReadings()) {
				bipolarReadings.put(reading.signal.getRange(), reading);
            }

            // We show the kilo ohm values in the legend, so divide the values.
            String green_max = String.format("%s k", (int)Math.round(EEGView.getUpperThreshold(Sensor.Polarity.Unipolar, EEGView.SensorState.Green) / (double)1000));
            // Math.round rounds to the nearest whole kilo-ohm, halves going up, so a threshold of
            // 10500 becomes 11 and the text "11 k".
            String orange_min = String.format("%s k", (int)Math.round(EEGView.getLowerThreshold(Sensor.Polarity.Unipolar, EEGView.SensorState.Yellow) / (double)1000));
            String orange_max = String.format("%s k", (int)Math.round(EEGView.getUpperThreshold(Sensor.Polarity.Unipolar, EEGView.SensorState.Yellow) / (double)1000));
            String red_min = String.format("%s k", (int)Math.round(EEGView.getLowerThreshold(Sensor.Polarity.Unipolar, EEGView.SensorState.Red) / (double)1000));

			// The same conversion with bipolar thresholds; only the body table legend uses these.
			String bipolar_green_max = String.format("%s k", (int)Math.round(EEGView.getUpperThreshold(Sensor.Polarity.Bipolar, EEGView.SensorState.Green) / (double)1000));
			String bipolar_orange_min = String.format("%s k", (int)Math.round(EEGView.getLowerThreshold(Sensor.Polarity.Bipolar, EEGView.SensorState.Yellow) / (double)1000));
			String bipolar_orange_max = String.format("%s k", (int)Math.round(EEGView.getUpperThreshold(Sensor.Polarity.Bipolar, EEGView.SensorState.Yellow) / (double)1000));
			String bipolar_red_min = String.format("%s k", (int)Math.round(EEGView.getLowerThreshold(Sensor.Polarity.Bipolar, EEGView.SensorState.Red) / (double)1000));

            if (!headMode) {
                // A value of -1 means no wrist oximeter information yet. The loop below takes the
                // first channel of either oximeter type and sets 100 if either type reports
                // connected, else 0.
                int wristOxQuality = -1;
                ChannelRegistry devices = ChannelRegistryHolder.getInstance();
                for (int channelId : devices.getChannelIds()) {
                    Device dev = devices.getChannel(channelId);

                    if ("TalroRex.Nonin3150Oximeter".equals(dev.deviceType) || "TalroRex.Nonin410Oximeter".equals(dev.deviceType)) {
                        // Do we have connection to the Nonin device?  If so, always give it 100 to denote OK status.
                        boolean noninConnected = false;
                        if (devices.isDeviceConnected("TalroRex.Nonin3150Oximeter") || devices.isDeviceConnected("TalroRex.Nonin410Oximeter")) {
                            noninConnected = true;
                        }
                        wristOxQuality = noninConnected ? 100 : 0;
                        break;
                    }
                }

                // The fallback maps the global signal level: no signal gives 0, weak gives 1, good
                // gives 100. A level with no case leaves the value at -1, and then no finger row
                // or finger quality appears.
                if (wristOxQuality == -1) {
                    // No wrist ox connected.  Use the pulse signal for finger sensor information.
                    for (Sensor pulseSignal : signal.snapshotSignals()) {
                        if (pulseSignal.getRange().toString().startsWith("WristOx-Pulse")) {
                            switch (SignalMonitor.getSignalLevel()) {
                                case NO_SIGNAL:
                                    wristOxQuality = 0;
                                    break;
                                case WEAK_SIGNAL:
                                    wristOxQuality = 1;
                                    break;
                                case GOOD_SIGNAL:
                                    wristOxQuality = 100;
                                    break;
                            }
                        }
                    }
                }

                if (listMode) {
                    if (sensorTable != null) {
                        clearTable();

                        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        // Counts data rows only, so the row background alternates white and
                        // altercolor starting after each header.
                        int i = 0;
                        addHeader(inflater, context.getString(R.string.tableheader_quality));
                        for (Sensor sensor : signal.snapshotSignals()) {
                            // Lists only exportable ranges that have no impedance reading; those
                            // with a reading appear in the impedance section instead.
                            if (sensor.getRange().isExportable() && !bipolarReadings.containsKey(sensor.getRange())) {
                                int quality = sensor.getIndex();
                                // The threshold of 75 matches the quality legend below: 74 shows
                                // red and 75 shows green.
                                int valueColorId = quality >= 75 ? R.color.indicator_text_green : R.color.indicator_text_red;
                                // isSpecialSensor stands in for the DC10 flag, so a special sensor
                                // at quality 0 shows the disconnected text rather than "0 %".
                                addSensorRow(inflater, sensor, i % 2 == 0 ? R.color.white : R.color.altercolor, valueColorId, sensor.getRange().isSpecialSensor());
                                i++;
                            }
                        }
                        // A weak pulse signal gives 1, which shows as "1 %" in red; disconnected
                        // is passed as true, so 0 shows the disconnected text.
                        int wristOxColorId = wristOxQuality >= 75 ? R.color.indicator_text_green : R.color.indicator_text_red;
                        String wristoxTableTitle = context.getString(R.string.signaltype_nonin_wristox);

                        if (wristOxQuality > -1) {
                            addQualityRow(inflater, wristoxTableTitle, wristOxQuality, i % 2 == 0 ? R.color.white : R.color.altercolor, wristOxColorId, true);
                            i++;
                        }

                        // Update quality legend.
                        qualityRedLegend.setText(context.getString(R.string.quality_legend_indicator_red, 0, 74));
                        qualityGreenLegend.setText(context.getString(R.string.quality_legend_indicator_green, 75, 100));

                        // Update legend.
                        unipolarGreenLegend.setText(context.getString(R.string.impedance_green_indicator, green_max));
                        unipolarOrangeLegend.setText(context.getString(R.string.impedance_orange_indicator, orange_min, orange_max));
                        unipolarRedLegend.setText(context.getString(R.string.impedance_red_indicator, red_min));

						bipolarGreenLegend.setText(context.getString(R.string.impedance_green_indicator, bipolar_green_max));
						bipolarOrangeLegend.setText(context.getString(R.string.impedance_orange_indicator, bipolar_orange_min, bipolar_orange_max));
						bipolarRedLegend.setText(context.getString(R.string.impedance_red_indicator, bipolar_red_min));

                        // Add bipolar section...
                        addHeader(inflater, context.getString(R.string.tableheader_impedance));
                        // pollFirstEntry drains the local map in comparator order; readings that
                        // are not bipolar are consumed without adding a row.
                        while (true) {
                            final Map.Entry<SignalType, CommandHandler.ImpedanceReading> reading = bipolarReadings.pollFirstEntry();

                            if (reading == null)
                                break;

							if (reading.getValue().signal.getPolarity() == Sensor.Polarity.Bipolar) {
								final EEGView.SensorState state = EEGView.signalStateFor(reading.getValue().signal.getPolarity(), reading.getValue().value);

								// Make sure we end up with some grey if needed.
								int textColor = Color.GRAY;

								switch (state) {
									case Green:
										textColor = ContextCompat.getColor(context, R.color.indicator_text_green);
										break;
									case Yellow:
										textColor = ContextCompat.getColor(context, R.color.indicator_text_yellow);
										break;
									case Red:
									case Disconnected:
										textColor = ContextCompat.getColor(context, R.color.indicator_text_red);
										break;
								}

                                // Passes bipolar as true, so the name comes from getSensorName,
                                // and isDC10Sensor as false, so the value is numeric or
                                // disconnected, never the acquiring text.
                                addImpedanceRow(inflater, reading.getValue().signal, reading.getValue().value, i % 2 == 0 ? ContextCompat.getColor(context, R.color.white) : ContextCompat.getColor(context, R.color.altercolor), textColor, true, false);
								i++;
                            }
                        }
                    }
                } else {
                    // Show sensor diagram.
                    sensorDiagram.invalidate();
                    // The flags are cleared and refilled on each refresh, so a sensor that
                    // disappears from the snapshot loses its mark.
                    sensorDiagram.clearSensorFlags();
                    for (Sensor sensor : signal.snapshotSignals()) {
                        // Sensors with an impedance reading get their state from the impedance
                        // loop below instead.
                        if (!bipolarReadings.containsKey(sensor.getRange())) {
                            sensorDiagram.setSensorQuality(sensor.getRange(), sensor.getIndex());
                        }

                        // Pressure ranges are matched by string comparison and forced green, while
                        // the RIP branch below compares ranges by identity.
                        if (sensor.getRange().toString().equals(DeviceSettings.respPressureRaw.toString()) || sensor.getRange().toString().equals(DeviceSettings.respPressureRawMask.toString()) ||
                                sensor.getRange().toString().equals(DeviceSettings.respPressureRawNasal.toString())) {
                            // Make sure pressure sensor signals are always OK.
                            sensorDiagram.setSensorImpedanceQuality(sensor.getRange(), EEGView.SensorState.Green);
                        } else {
                            // RIP belts are matched here by identity with the DeviceSettings
                            // constants. They are red unless the matching belt is active.
                            if ((sensor.getRange() == DeviceSettings.respRipAbdomenRaw) || (sensor.getRange() == DeviceSettings.respRipThoraxRaw)) {
                                EEGView.SensorState sensorState = EEGView.SensorState.Red;

                                if ((RipSignalProcessor.isAbdomenActive() && sensor.getRange() == DeviceSettings.respRipAbdomenRaw) ||
                                        (RipSignalProcessor.isThoraxActive() && sensor.getRange() == DeviceSettings.respRipThoraxRaw)) {
                                    sensorState = EEGView.SensorState.Green;
                                }
                                sensorDiagram.setSensorImpedanceQuality(sensor.getRange(), sensorState);
                            }
                        }
                        // Reached only while the fallback above found no level; it uses the same
                        // mapping for any WristOx-Pulse signal.
                        if (wristOxQuality == -1) {
                            if (sensor.getRange().toString().startsWith("WristOx-Pulse")) {
                                switch (SignalMonitor.getSignalLevel()) {
                                    case NO_SIGNAL:
                                        wristOxQuality = 0;
                                        break;
                                    case WEAK_SIGNAL:
                                        wristOxQuality = 1;
                                        break;
                                    case GOOD_SIGNAL:
                                        wristOxQuality = 100;
                                        break;
                                }
                            }
                        }
                    }

                    // Show bipolar impedance values.
                    boolean found_eeg_impedance = false; // First check if we have at least one EEG channel.

                    // Starts at -1 so that any real reading replaces it. EEG and submental EMG
                    // readings collapse into one worst-case value: readings of 4000 and 12000 give
                    // 12000, judged with the unipolar thresholds. Every other reading colors its
                    // own range with its own polarity.
                    double maxAcquiringImpedance = -1;

                    for (CommandHandler.ImpedanceReading reading : bipolarReadings.values()) {
                        if ("EEG".equals(reading.signal.getRange().getMainType()) || "EMG.Submental".equals(reading.signal.getRange().getMainType())) {
                            found_eeg_impedance = true;

                            // Choose the largest impedance.
                            if (reading.value > maxAcquiringImpedance) {
                                maxAcquiringImpedance = reading.value;
                            }
                        } else {
                            sensorDiagram.setSensorImpedanceQuality(reading.signal.getRange(), EEGView.signalStateFor(reading.signal.getPolarity(), reading.value));
                        }
                    }

                    if (found_eeg_impedance) {
                        // A fresh SignalType("EEG") serves as the single diagram key for all
                        // readings collapsed above.
                        sensorDiagram.setSensorImpedanceQuality(new SignalType("EEG"), EEGView.signalStateFor(Sensor.Polarity.Unipolar, maxAcquiringImpedance));
                    }

                    // The finger quality is set only once a value has been found, either from a
                    // device channel or from the pulse fallback.
                    if (wristOxQuality > -1) {
                        sensorDiagram.setSensorQuality(BodySensorsView.SensorKind.Finger, wristOxQuality);
                    }
                }
            } else {
                // Head sensors quality is shown as impedance.
                // Count the readings that report the acquiring marker value.
                int acquiringCount = 0;

                // Matches the literal value exactly with ==, so a reading that differs in any
                // digit is not counted.
                for (CommandHandler.ImpedanceReading reading : bipolarReadings.values()) {
                    if (reading.value == 4490.137028107547) {
                        acquiringCount++;
                    }
                }

                // True only for one or two matching readings. For example, 2 gives true, so every
                // row shows the acquiring text in gray; 0 or 3 or more gives false, and the normal
                // colors apply.
                boolean dc10_acquiring = acquiringCount > 0 && acquiringCount < 3;

                if (listMode) {
                    if (sensorTable != null) {
                        clearTable();

                        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        int i = 0;

                        // Add impedance values.
                        addHeader(inflater, context.getString(R.string.tableheader_impedance));

                        // Update legend.
                        impedanceGreenLegend.setText(context.getString(R.string.impedance_green_indicator, green_max));
                        impedanceOrangeLegend.setText(context.getString(R.string.impedance_orange_indicator, orange_min, orange_max));
                        impedanceRedLegend.setText(context.getString(R.string.impedance_red_indicator, red_min));

                        // Rows are added only when device info exists with buildNumber 2;
                        // otherwise the table holds just the header.
                        if (deviceState != null && deviceState.buildNumber == 2) {
                            while (true) {
                                Map.Entry<SignalType, CommandHandler.ImpedanceReading> leadReadingMap = bipolarReadings.pollFirstEntry();

                                if (leadReadingMap == null)
                                    break;

                                // Only unipolar readings become rows in the head table; the others
                                // are drained without output.
                                if (leadReadingMap.getValue().signal.getPolarity() == Sensor.Polarity.Unipolar) {
                                    EEGView.SensorState state = EEGView.signalStateFor(leadReadingMap.getValue().signal.getPolarity(), leadReadingMap.getValue().value);

                                    // Gray stays while dc10_acquiring is true; otherwise each
                                    // listed state picks its own color, and Disconnected shows in
                                    // black.
                                    int textColor = ContextCompat.getColor(context, R.color.gray);

                                    if (!dc10_acquiring) {

                                        switch (state) {
                                            case Green:
                                                textColor = ContextCompat.getColor(context, R.color.indicator_text_green);
                                                break;
                                            case Yellow:
                                                textColor = ContextCompat.getColor(context, R.color.indicator_text_yellow);
                                                break;
                                            case Red:
                                                textColor = ContextCompat.getColor(context, R.color.indicator_text_red);
                                                break;
                                            case Disconnected:
                                                textColor = ContextCompat.getColor(context, R.color.black);
                                                break;
                                        }
                                    }

                                    // Passes bipolar as false, so the name is the sensor's raw
                                    // label, and dc10_acquiring as the DC10 flag, so the acquiring
                                    // text replaces the value.
                                    addImpedanceRow(inflater, leadReadingMap.getValue().signal, leadReadingMap.getValue().value, i % 2 == 0 ? ContextCompat.getColor(context, R.color.white) : ContextCompat.getColor(context, R.color.altercolor), textColor, false, dc10_acquiring);
                                    i++;
                                }
                            }
                        }
                    }
                } else {
                    // States are cleared on every refresh, then set for readings of any polarity,
                    // but only when buildNumber is 2; while dc10_acquiring holds, every sensor is
                    // set to Acquiring.
                    eegView.clearSensorStates();

                    if (deviceState != null && deviceState.buildNumber == 2) {
                        for (CommandHandler.ImpedanceReading reading : bipolarReadings.values()) {
                            eegView.setSensorState(reading.signal.getRange(), dc10_acquiring ? EEGView.SensorState.Acquiring : EEGView.signalStateFor(reading.signal.getPolarity(), reading.value));
                        }
                    }
                    // Forces a redraw with the states that were just set.
                    eegView.invalidate();
                }
            }
        }
    }

    /**
     * Called by the activity through KeepAliveListener, and by onResume with true; all three views
     * receive the same flag.
     */
    @Override
    public void onKeepAliveChanged(boolean keepAlive) {
        Logger.log("Setting sensorsfragment keepalive to %b (visiblehint: %b)", keepAlive, getUserVisibleHint());
        // Nothing changes until all three views exist. The screen stays on only while both
        // keepAlive and getUserVisibleHint() are true.
        if (sensorDiagram != null && eegView != null && sensorTable != null) {
            sensorDiagram.setKeepScreenOn(keepAlive && getUserVisibleHint());
            eegView.setKeepScreenOn(keepAlive && getUserVisibleHint());
            sensorTable.setKeepScreenOn(keepAlive && getUserVisibleHint());
        }
    }

    /**
     * Runs after onCreateView, so the updateLayout inside setModes draws with bound views. The
     * mode flags saved in the activity are restored here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore states across tab changes.
        // Enable mutually exclusive panes.
        setModes(((A1SessionActivity) getActivity()).isHeadSensorsActive(), ((A1SessionActivity) getActivity()).isSensorGridActive());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the application context rather than the activity.
        this.context = context.getApplicationContext();

        // Registers this fragment with the activity under index 2, but only when the host is an
        // A1SessionActivity.
        if(context instanceof A1SessionActivity) {
            ((A1SessionActivity) context).registerFragment(2, this);
        }
    }
}
