/*
 * Runs a six-tab screen for setting up and monitoring a recording session on a connected device.
 * Tab fragments live in a ViewPager2 and are registered with the activity under request ids, which
 * lets it route dialog results and keep-alive changes to them. On creation it binds a
 * DeviceServiceClient and requests the session files that have not yet been transferred. When the
 * FetchFileTask reports back, it parses the setup, sensor and template files, publishes channel
 * label overrides, and only then installs the pager adapter. Device state flags arriving through
 * connectionListener drive the recording, impedance-test and version-notice state, which
 * refreshActionBar mirrors in the action bar. While resumed, handler loops watch for idleness and
 * stream lag and send periodic resets; onPause stops them and onResume restarts them.
 */
package com.talrorex.mobile.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.talrorex.mobile.us.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.PutFileCommand;
import unnamed.BiocalFragment;
import unnamed.BleManagerHolder;
import unnamed.ByteUtils;
import unnamed.Charsets;
import unnamed.ChannelSpec;
import unnamed.ConfirmDialogFragment;
import unnamed.ConnectionTracker;
import unnamed.DatePickerFragment;
import unnamed.DeviceConfigFragment;
import unnamed.DeviceFragment;
import unnamed.DeviceInfoResponse;
import unnamed.DeviceServiceClient;
import unnamed.DeviceStateTracker;
import unnamed.DeviceStateTrackerHolder;
import unnamed.FetchFileTask;
import unnamed.FileCache;
import unnamed.Logger;
import unnamed.PatientConfigFragment;
import unnamed.DeviceSettings;
import unnamed.RecordingSetupFragment;
import unnamed.SensorConfig;
import unnamed.SensorsFragment;
import unnamed.Sensor;
import unnamed.CommandHandler;
import unnamed.SignalRepositoryHolder;
import unnamed.SignalViewFragment;
import unnamed.SingleChoiceDialogFragment;
import unnamed.TextInputDialogFragment2;
import unnamed.TimeDialogFragment;

/***
 * Hosts the tabs for configuring an A1 device session.
 */
@SuppressWarnings("ConstantConditions")
public class A1SessionActivity extends FragmentActivity implements
        SingleChoiceDialogFragment.PositiveClickedListener, DatePickerFragment.DateSelectedListener,
        TimeDialogFragment.TimeDialogListener, TextInputDialogFragment2.TextDialogListener, ConfirmDialogFragment.DialogButtonListener {
    /**
     * Version triple (major, minor, patch) that handleConnectionFlags hands to
     * ConnectionTracker.isVersionSupported together with the version stored in the "device.conn"
     * preferences; a failed check shows the version notice.
     */
    private static final int[] DEVICE_VERSION = new int[]{1, 1, 3};
    /**
     * Preference order used by selectBiocalTemplate; the first entry is also the template in
     * effect until one is chosen or restored from saved state.
     */
    private static final String[] BIO_CALIBRATION_TEMPLATES = new String[]{"Recommended Bio Calibration Steps [AASM 2017]", "Standard PSG"};

    /**
     * Files that onCreate asks the file cache for. onFetchFinished parses only SETUP.INI,
     * SENSORS.GZ and RECTEMP.GZ; the other names are requested but their contents are not read
     * here.
     */
    private static final String[] SESSION_FILES = new String[]{"SETUP.INI", "PATINF.NPF",
            "RECTEMP.GZ", "DEVICE.INI", "BIOCAL.GZ", "SENSORS.GZ"};

    /**
     * Index of the current tab, shared by the tab view arrays, createFragment and the fragment
     * lookups. It is -1 only until onCreate sets it to 0, 2 or the saved value.
     */
    private int selectedTab = -1;

    private View[] tabContainers;
    private View[] tabViews;
    private View[] tabHighlights;
    private View[] tabTextViews;
    private View[] tabHighlightedTextViews;
    private View[] tabHighlightBars;
    private View tabBar;
    /**
     * Overlay that refreshActionBar shows while a disconnect is pending or session files are still
     * being fetched.
     */
    private View waitingView = null;

    private ViewPager2 pager;
    private Menu menu = null;

    /**
     * Blink state objects shared with IconBlinkRunnable; their active flag lets refreshActionBar
     * start one blink loop per icon and later tell that loop to stop.
     */
    private final IconBlinkState recordIconBlink = new IconBlinkState(R.drawable.ab_rec, false);
    private final IconBlinkState impcheckIconBlink = new IconBlinkState(R.drawable.ab_impcheck, false);

    private DeviceServiceClient deviceManager;

    /**
     * Set from the device state callback whenever the recording bit changes, and read by
     * refreshActionBar to choose the record icon.
     */
    private volatile boolean recording = false;
    private boolean impedanceTesting = false;
    /**
     * Set by the neutral button of the "disconnect_confirm_recording" dialog; while true, each
     * state update without the recording bit calls disconnectDevice.
     */
    private boolean disconnectAfterRecording = false;
    /**
     * Set when a disconnect is confirmed; together with disconnectAfterRecording and fetching it
     * keeps the waiting overlay visible.
     */
    private boolean disconnectPending = false;

    private Handler uiHandler = null;
    private boolean headSensorsActive = false;
    private boolean sensorGridActive = false;
    /**
     * Biocal progress is held by the activity rather than the fragment so it survives fragment
     * recreation; these fields go through onSaveInstanceState and are restored in onCreate.
     */
    private int biocalQuestion = 0;
    private String biocalTemplate = BIO_CALIBRATION_TEMPLATES[0];
    private final Set<UUID> checkedQuestions = new HashSet<>();
    /**
     * True when the device has no SETUP.INI or after enableRecordingEdit; cleared as soon as the
     * device reports recording.
     */
    private boolean canEditExistingRecording = false;
    private boolean tabIconsEnabled = true;

    /**
     * Wall-clock time in milliseconds of the last user interaction, compared by idleCheck against
     * a five-minute limit.
     */
    private long lastInteraction = 0;
    /**
     * Three separate handlers let onPause cancel the lag and keep-alive loops independently; they
     * are created during construction, so they post to the thread that built the activity.
     */
    private final Handler idleHandler = new Handler();
    private final Handler lagHandler = new Handler();
    private final Handler keepAliveHandler = new Handler();

    /**
     * True between onResume and onPause. Each periodic runnable checks this flag before
     * rescheduling itself, and showDisconnectDialog checks it before showing a dialog.
     */
    private boolean resumed = false;

    /**
     * Current keep-alive state last pushed to KeepAliveListener fragments; onUserInteraction uses
     * it to notify only on a change back to true.
     */
    private boolean screenKeepAlive = true;
    /**
     * Latest computed stream lag in milliseconds, written by lagCheck and read through
     * getLagMillis; volatile so readers on other threads see the newest value.
     */
    private volatile long lagMillis = 0;

    public DeviceSettings deviceConfig = null;

    private boolean onlineMode = false;
    /**
     * Kept so onDestroy can cancel the fetch if it is still running.
     */
    private AsyncTask<Void, Void, byte[][]> fetchTask;
    /**
     * True between onFetchStarted and onFetchFinished. It shows the waiting overlay and makes
     * showDisconnectDialog return without a dialog.
     */
    private boolean fetching = false;

    /**
     * Each warning is shown at most once per session; both flags are saved and restored so
     * recreating the activity does not repeat them.
     */
    private boolean hasWarnedAudio = false;
    private boolean hasWarnedStreamLag = false;

    /**
     * Ensures showVersionNotice shows its dialog only once, including across recreation through
     * saved state.
     */
    private boolean firmwareUpgradeShown;

    /**
     * Keeps a list of the session's running fragments so the main class can notify them of events.
     */
    private final SparseArray<Fragment> fragments = new SparseArray<>();

    public String getDeviceModel() {
        return "A1";
    }

    /**
     * Receives the FetchFileTask results. The pager adapter is installed only in onFetchFinished,
     * so the tabs are built after the configuration and labels are known.
     */
    private final FetchFileTask.FetchFileListener fetchCallback = new FetchFileTask.FetchFileListener() {
        @Override
        public void onFetchStarted(String[] names) {
            // Setting the flag before refreshActionBar makes the waiting overlay appear while the
            // transfer runs.
            fetching = true;
            Logger.info("Fetch started");
            refreshActionBar();
        }

        @Override
        public void onFetchFinished(String[] names, byte[][] contents) {
            // Empty defaults mean a file that was not fetched, had no content or failed to parse
            // simply adds no labels.
            SensorConfig[] sensorConfig = new SensorConfig[0];
            DeviceSettings[] configs = new DeviceSettings[0];

            for (int i = 0; i < names.length; i++) {
                if ("SETUP.INI".equals(names[i])) {
                    // Missing setup content means the device has no configuration yet, so editing
                    // an existing recording is allowed and deviceConfig is cleared.
                    if (contents[i] == null) {
                        enableRecordingEdit();
                        setDeviceConfig(null);
                    } else {
                        // The raw bytes are decoded with Charsets.DEFAULT_CHARSET before
                        // DeviceSettings.parseConfig reads them as text.
                        String initName = new String(contents[i], Charsets.DEFAULT_CHARSET);
                        setDeviceConfig(DeviceSettings.parseConfig(getApplicationContext(), initName));
                        Logger.info("DeviceConfig updated");
                    }
                } else if ("SENSORS.GZ".equals(names[i])) {
                    if(contents[i] != null) {
                        try {
                            // A parse error only prints the stack trace and leaves sensorConfig
                            // empty; the fetch still completes and the tabs still load.
                            sensorConfig = SensorConfig.parseGzipXml(contents[i]);
                        } catch (IOException | XmlPullParserException e) { e.printStackTrace(); }
                    }
                } else if ("RECTEMP.GZ".equals(names[i])) {
                    byte[] templateFile = contents[i];
                    try {
                        // Template parse errors are handled the same way: configs stays empty and
                        // the remaining files are still processed.
                        configs = DeviceSettings.parseGzipTemplates(getApplicationContext(), templateFile);
                    } catch (IOException | XmlPullParserException | DeviceSettings.TemplateException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Template channel names are put in after the sensor labels, so where both map the
            // same type key, the template's channel name wins.
            Map<String,String> labelOverrides = sensorsToMap(sensorConfig);
            labelOverrides.putAll(configsToMap(configs));

            SignalRepositoryHolder.getInstance().setLabelOverrides(labelOverrides);

            // The flag is cleared before rebuildPagerAdapter so the refreshActionBar call inside
            // it hides the waiting overlay.
            fetching = false;
            rebuildPagerAdapter();
        }
    };

    /***
     * Maps the signal type of each sensor configuration to its label.
     *
     * @param sensorConfigs The complete sensor configuration map.
     * @return              The label override map.
     */
    private static Map<String,String> sensorsToMap(SensorConfig[] sensorConfigs) {
        // A new map per call; if two sensor configurations share a signal type, the later one's
        // label replaces the earlier.
        Map<String, String> map = new HashMap<>();

        for (SensorConfig config : sensorConfigs) {
            map.put(config.signalType.toString(), config.label);
        }

        return map;
    }

    /***
     * Maps the channel types of a set of Recorder Templates to their channel names.
     *
     * @param recorderConfigs   An array of recorder templates.
     * @return                  The label override map.
     */
    private static Map<String, String> configsToMap(DeviceSettings[] recorderConfigs) {
        Map<String, String> map = new HashMap<>();

        // Every channel of every template is visited. Channels with no channelType are skipped,
        // and a type seen again in a later template takes that template's name.
        for(DeviceSettings config : recorderConfigs) {
            for(Map.Entry<String, ChannelSpec> chan : config.copyChannels().entrySet()) {
                ChannelSpec spec = chan.getValue();
                if(spec.channelType != null) {
                    map.put(spec.channelType.toString(), spec.name);
                }
            }
        }

        return map;
    }

    private final Runnable idleCheck = new Runnable() {
        @Override
        public void run() {
            // 1000 * 60 * 5 is 300000 ms, five minutes without interaction. The check is skipped
            // while keep-alive is already off, so fragments are notified once per idle period.
            if (screenKeepAlive && System.currentTimeMillis() - lastInteraction > 1000 * 60 * 5) {
                applyKeepAlive(false);
            }

            if (resumed) {
                // The check reschedules itself every second only while resumed, so it ends on its
                // own after onPause.
                idleHandler.postDelayed(this, 1000);
            }
        }
    };

    private final Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            // While resumed, a reset is sent to the device every second; onPause also removes the
            // pending post so no further resets go out.
            if (resumed) {
                deviceManager.sendReset();
                keepAliveHandler.postDelayed(this, 1000);
            }
        }
    };

    private final Runnable lagCheck = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop; onResume posts it again.
            if (!resumed || isFinishing()) {
                return;
            }

            CommandHandler manager = SignalRepositoryHolder.getInstance();

            // Warn once when an audio signal is being streamed.
            if (!hasWarnedAudio && PutFileCommand.HEADER_MARK == 0xDB) {
                for (Sensor sensor : manager.snapshotSignals()) {
                    if (DeviceSettings.audioRespiratory.equals(sensor.getRange())) {
                        ConfirmDialogFragment.newInstanceWithCancel(getApplicationContext().getString(R.string.filefetch_fail_warning),
                                getApplicationContext().getString(R.string.audio_stream_lag), -1,
                                "notify_audio_on", false)
                                .show(getSupportFragmentManager(), "notify_audio_on");

                        hasWarnedAudio = true;
                        break;
                    }
                }
            }

            // Both times start at -1 so the later check can tell whether any qualifying signal was
            // found; startTimeNanos only times this calculation for the log.
            long deviceTimeMillis = -1;
            long stopTimeMicroseconds = -1;
            long startTimeNanos = System.nanoTime();

            Sensor lastSignal = null;

            for(Sensor signal : manager.snapshotSignals()) {
                // Signals with a count above 255, disabled signals, and signals whose minimum is
                // below 25.0 are skipped. NaN is skipped too, because the negated >= test is true
                // for NaN.
                if(signal.getCount() > 255 || !(signal.getMin() >= 25.0) || !signal.isEnabled()) {
                    continue;
                }

                long endTime = signal.getEndTime();
                // Keeps the largest end time among the remaining signals, so lag is measured
                // against the most advanced stream.
                if(endTime > stopTimeMicroseconds) {
                    stopTimeMicroseconds = endTime;
                    lastSignal = signal;
                }
            }

            String lastSignalName = lastSignal != null ? lastSignal.getLabel() : "nosignal";
            DeviceStateTracker stateTracker = DeviceStateTrackerHolder.getInstance();

            // Logs how long the scan took, which signal set the stop time (or "nosignal"), and the
            // tracker flag that the log labels "settled".
            Logger.info("LAG: Took %.2f ms to calculate stop time, signal: %s, settled: %b", ByteUtils.elapsedMillis(startTimeNanos), lastSignalName, stateTracker.isDeviceStateStale());

            // Lag is computed only when a signal qualified and the tracker reports
            // isDeviceStateStale as true; the current wall-clock time is converted to device time
            // first.
            if (stopTimeMicroseconds > -1 && stateTracker.isDeviceStateStale()) {
                deviceTimeMillis = stateTracker.convertToDeviceTime(System.currentTimeMillis());

                // The end time is divided by 1000 to put it in milliseconds. For example, device
                // time 120000 ms and an end time of 100000000 give 100000 ms and a lag of 20000
                // ms.
                stopTimeMicroseconds = stopTimeMicroseconds / 1000;
                lagMillis = deviceTimeMillis - stopTimeMicroseconds;
                Logger.info("Lag is %.2f seconds (deviceTimeMillis: %d, stopTimeMillis: %d)", lagMillis / 1000.0, deviceTimeMillis, stopTimeMicroseconds);

                // Bit 8 of the callback's state field is read as streaming; the lag warning is
                // raised only while that bit is set.
                boolean isStreaming  = (connectionListener.state & 8) > 0;
                // 15000 ms is a 15-second threshold. With the 20000 ms example above and streaming
                // on, the warning shows once and hasWarnedStreamLag blocks repeats.
                if(isStreaming && lagMillis > 15000 && !hasWarnedStreamLag) {
                    ConfirmDialogFragment.newInstanceWithCancel(getApplicationContext().getString(R.string.filefetch_fail_warning),
                            getApplicationContext().getString(R.string.stream_lag),
                            -1, "notify_stream_lag", false)
                            .show(getSupportFragmentManager(), "notify_stream_lag");

                    hasWarnedStreamLag = true;
                }
            }

            // Check again in 2.5 seconds.
            lagHandler.postDelayed(lagCheck, 2500);
        }
    };

    public boolean isHeadSensorsActive() {
        return headSensorsActive;
    }

    public boolean isSensorGridActive() {
        return sensorGridActive;
    }

    public long getLagMillis() {
        return lagMillis;
    }

    @MainThread
    public boolean isOnlineMode() {
        return onlineMode;
    }

    /**
     * Registered only while resumed; it is the single place that updates selectedTab and the tab
     * bar after the pager moves.
     */
    private final ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override public void onPageScrollStateChanged(int position) { }
        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageSelected(int position) {
            Logger.info("Page selected, no: %d, previous: %d", position, selectedTab);

            // Covers the case where this callback runs again because of the revert calls below,
            // which set the pager back to the current tab.
            if (position == selectedTab) {
                return;
            }

            // A tab with pending changes cannot be left. The pager is snapped back and the
            // unsaved-changes dialog carries the requested position, which onNegativeClicked uses
            // if the user discards.
            if (isCurrentTabDirty()) {
                pager.setCurrentItem(selectedTab);
                showUnsavedDialog(position);
                return;
            }

            // While the current tab reports a sync in progress, the pager is snapped back with no
            // dialog.
            if(isCurrentTabBusy()) {
                pager.setCurrentItem(selectedTab);
                return;
            }

            // Leaving any tab stops a running impedance test.
            if (impedanceTesting) {
                setImpedanceTest(false);
            }

            selectedTab = position;
            updateTabViews(selectedTab);
        }
    };

    /***
     * Selects the tab whose container was clicked.
     */
    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Views are matched by identity, so a container's index in tabContainers is the pager
            // position it selects.
            for(int i = 0; i < tabContainers.length; i++) {
                if(tabContainers[i] == view) {
                    selectTab(i);
                    break;
                }
            }
        }
    };

    /**
     * Only a RecordingSetupFragment can report being busy; any other fragment, or no fragment
     * under selectedTab, counts as not busy.
     */
    private boolean isCurrentTabBusy() {
        final Fragment frag = fragments.get(selectedTab);

        if(frag instanceof RecordingSetupFragment) {
            return ((RecordingSetupFragment)frag).isSyncInProgress();
        }

        return false;
    }

    @MainThread
    private boolean isCurrentTabDirty() {
        final Fragment frag = fragments.get(selectedTab);

        if(frag instanceof RecordingSetupFragment) {
            return ((RecordingSetupFragment)frag).hasPendingChanges();
        }

        return false;
    }

    /***
     * Renders the tab bar in a state where the tab indicated by the index is selected.
     *
     * @param selectedTab   Index of the tab to select.
     */
    private void updateTabViews(int selectedTab) {
        // The parameter shadows the field. Text views always swap between normal and highlighted,
        // while the icon views change only when icons are enabled; the unselected highlight bars
        // become INVISIBLE rather than GONE, so they keep their layout space.
        for(int i = 0; i < tabViews.length; i++) {
            tabHighlightedTextViews[i].setVisibility(i == selectedTab ? View.VISIBLE : View.GONE);
            tabTextViews[i].setVisibility(i == selectedTab ? View.GONE : View.VISIBLE);

            if(tabIconsEnabled) {
                tabHighlightBars[i].setVisibility(i == selectedTab ? View.VISIBLE : View.INVISIBLE);
                tabViews[i].setVisibility(i == selectedTab ? View.GONE : View.VISIBLE);
                tabHighlights[i].setVisibility(i == selectedTab ? View.VISIBLE : View.GONE);
            }
        }

        tabBar.invalidate();
    }

    private void selectTab(int index) {
        // Check to see if we are displaying unsaved data to the user
        if (isCurrentTabDirty()) {
            // Do not switch to the selected tab when showing the unsaved dialog.
            showUnsavedDialog(index);
        } else {
            if(isCurrentTabBusy()) {
                return;
            }

            // Moving the pager triggers pageChangeListener.onPageSelected, which updates
            // selectedTab and the tab views.
            pager.setCurrentItem(index);
        }
    }

    /***
     * Rebuilds the pager adapter once the session files have been fetched.
     */
    private void rebuildPagerAdapter() {
        // Streaming is started and a fresh adapter installed; the pager is then returned to
        // selectedTab because a new adapter would otherwise start at the first page.
        try {
            deviceManager.startStreaming();
            pager.setAdapter(new SessionPagerAdapter(this));
            pager.setCurrentItem(selectedTab);

            refreshActionBar();
        } catch(IllegalStateException exp) {
            // An IllegalStateException from the fragment machinery ends the activity instead of
            // crashing it.
            Logger.warn("Caught the fragment illegal state issue, closing activity to avoid crashing");

            finish();
        }

    }

    /**
     * Resets the idle timer and restores the screen keep-alive state on user interaction.
     */
    @Override
    public void onUserInteraction() {
        // Runs for every touch or key event and resets the five-minute idle clock used by
        // idleCheck.
        super.onUserInteraction();

        // Reset the idle state
        lastInteraction = System.currentTimeMillis();
        // Fragments are notified only when keep-alive had been switched off, not on every
        // interaction.
        if(!screenKeepAlive) {
            applyKeepAlive(true);
        }
    }

    /**
     * Sets up the tab bar, the device connection and the pager, and starts fetching the session
     * files that are still missing.
     *
     * @param savedInstanceState A bundle containing a previous instance state, will be null for
     *                           the initial launch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a1_session);

        // The display_tabicons resource decides whether tab icons are used; when false,
        // updateTabViews leaves the icon views alone.
        tabIconsEnabled = getResources().getBoolean(R.bool.display_tabicons);

        // Initialize tab fields
        tabContainers = new View[] {
            findViewById(R.id.a1session_tabcontainer_patient),
            findViewById(R.id.a1session_tabcontainer_config),
            findViewById(R.id.a1session_tabcontainer_sensors),
            findViewById(R.id.a1session_tabcontainer_biocal),
            findViewById(R.id.a1session_tabcontainer_traces),
            findViewById(R.id.a1session_tabcontainer_device)
        };

        // Every tab array follows the same order (patient, config, sensors, biocal, traces,
        // device), which matches the positions createFragment uses.
        tabViews = new View[] {
            findViewById(R.id.a1session_tab_patient),
            findViewById(R.id.a1session_tab_config),
            findViewById(R.id.a1session_tab_sensors),
            findViewById(R.id.a1session_tab_biocal),
            findViewById(R.id.a1session_tab_traces),
            findViewById(R.id.a1session_tab_device)
        };

        tabHighlights = new View[] {
            findViewById(R.id.a1session_tab_patient_highlighted),
            findViewById(R.id.a1session_tab_config_highlighted),
            findViewById(R.id.a1session_tab_sensors_highlighted),
            findViewById(R.id.a1session_tab_biocal_highlighted),
            findViewById(R.id.a1session_tab_traces_highlighted),
            findViewById(R.id.a1session_tab_device_highlighted)
        };

        tabTextViews = new View[] {
            findViewById(R.id.a1session_tab_patient_text),
            findViewById(R.id.a1session_tab_config_text),
            findViewById(R.id.a1session_tab_sensors_text),
            findViewById(R.id.a1session_tab_biocal_text),
            findViewById(R.id.a1session_tab_traces_text),
            findViewById(R.id.a1session_tab_device_text)
        };

        tabHighlightedTextViews = new View[] {
                findViewById(R.id.a1session_tab_patient_texthighlighted),
                findViewById(R.id.a1session_tab_config_texthighlighted),
                findViewById(R.id.a1session_tab_sensors_texthighlighted),
                findViewById(R.id.a1session_tab_biocal_texthighlighted),
                findViewById(R.id.a1session_tab_traces_texthighlighted),
                findViewById(R.id.a1session_tab_device_texthighlighted)
        };

        tabHighlightBars = new View[] {
            findViewById(R.id.a1session_tabhighlight_patient),
            findViewById(R.id.a1session_tabhighlight_config),
            findViewById(R.id.a1session_tabhighlight_sensors),
            findViewById(R.id.a1session_tabhighlight_biocal),
            findViewById(R.id.a1session_tabhighlight_traces),
            findViewById(R.id.a1session_tabhighlight_device)
        };

        tabBar = findViewById(R.id.a1session_tabbar);
        waitingView = findViewById(R.id.a1session_waiting);

        // Ensure that all tab fields have equal length.
        if(tabContainers.length != tabViews.length || tabContainers.length != tabHighlights.length ||
                tabContainers.length != tabTextViews.length || tabContainers.length != tabHighlightedTextViews.length ||
                tabContainers.length != tabHighlightBars.length) {
            // updateTabViews indexes every array by the length of tabViews, so differing lengths
            // are rejected at startup.
            throw new RuntimeException("All tab arrays should have equal length");
        }

        // Hide the tab icons when they are disabled.
        if(!tabIconsEnabled) {
            for(int i = 0; i < tabContainers.length; i++) {
                tabViews[i].setVisibility(View.GONE);
                tabHighlights[i].setVisibility(View.GONE);
                tabHighlightBars[i].setVisibility(View.GONE);
            }
        }

        // Register click callbacks.
        for(View view : tabContainers) {
            view.setOnClickListener(tabClickListener);
        }

        // Remove the home button.
        if (getActionBar() != null) {
            // Both the up arrow and the home button are turned off, so the action bar offers no
            // way back from this screen.
            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setHomeButtonEnabled(false);
        }

        // Read once here; isOnlineMode returns this cached value for the life of the activity.
        onlineMode = ByteUtils.readBooleanSetting(getApplicationContext(), "isinonlinemode");

        if (savedInstanceState == null) {
            // Start on the "sensors" tab in online mode, otherwise on the "patient" tab.
            if (isOnlineMode()) {
                // Index 2 is the sensors tab in the arrays and in createFragment.
                selectedTab = 2;
            } else {
                selectedTab = 0;
            }
        } else {
            // Restored with the same keys onSaveInstanceState writes; a missing key gives false, 0
            // or null.
            headSensorsActive = savedInstanceState.getBoolean("is_head_sensors_active");
            sensorGridActive = savedInstanceState.getBoolean("is_sensor_grid_active");
            selectedTab = savedInstanceState.getInt("selected_tab");

            biocalQuestion = savedInstanceState.getInt("biocal_question_no");

            // UUIDs are stored as strings. A missing array leaves checkedQuestions empty, and a
            // malformed string would make UUID.fromString throw.
            String[] uuidArray = savedInstanceState.getStringArray("biocal_checked_questions");
            if (uuidArray != null) {
                for (String uuidString : uuidArray) {
                    checkedQuestions.add(UUID.fromString(uuidString));
                }
            }

            // Bundle.getString returns null when the key is absent, which replaces the default
            // template.
            biocalTemplate = savedInstanceState.getString("biocal_test_template");

            hasWarnedAudio = savedInstanceState.getBoolean("hasWarnedAudio");
            hasWarnedStreamLag = savedInstanceState.getBoolean("hasWarnedStreamLag");
            canEditExistingRecording = savedInstanceState.getBoolean("canEditExistingRecording");

            firmwareUpgradeShown = savedInstanceState.getBoolean("hasDisplayedRecorderFirmwareUpgradePetition");
        }

        // Update the tab selection
        updateTabViews(selectedTab);

        // The handler is created on the main thread, so the icon blink runnables posted to it
        // touch menu items from that thread.
        uiHandler = new Handler();
        // The client is bound before any file is requested, because requestFile and FetchFileTask
        // go through it.
        deviceManager = new DeviceServiceClient(getApplicationContext(), connectionListener);
        deviceManager.bindToService();

        pager = findViewById(R.id.a1session_pager);

        // Only files whose cache state is NotStarted or Requested are requested again and passed
        // to the task; files already transferred are not parsed by onFetchFinished.
        final List<String> requiredAssets = new ArrayList<>();
        final FileCache files = BleManagerHolder.getInstance();

        for (String fn : SESSION_FILES) {
            FileCache.FileState.TransferState state = files.getFileState(fn).state;
            if (state == FileCache.FileState.TransferState.NotStarted || state == FileCache.FileState.TransferState.Requested) {
                requiredAssets.add(fn);
                files.requestFile(deviceManager, fn);
            }
        }

        String[] assetNames = requiredAssets.toArray(new String[0]);
        // Runs in the background and reports through fetchCallback; the handle is kept so
        // onDestroy can cancel it.
        fetchTask = new FetchFileTask(assetNames, fetchCallback, files).execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void enableRecordingEdit() {
        // Called when SETUP.INI is missing; handleConnectionFlags resets it to false when
        // recording starts.
        canEditExistingRecording = true;
    }

    /**
     * Inflates the action bar menu and refreshes its state.
     *
     * @param menu    The menu that will be created as soon as this function returns.
     *
     * @return        Always true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so refreshActionBar can update the icons; earlier calls skip the menu
        // part while it is still null.
        getMenuInflater().inflate(R.menu.main, menu);
        this.menu = menu;

        refreshActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_record) {
            toggleRecording();
            return true;
        } else if (id == R.id.action_disconnect) {
            showDisconnectDialog();
            return true;
        } else if (id == R.id.action_impcheck) {
            // The impedance-check action is shown only during a test, so selecting it stops the
            // test.
            setImpedanceTest(false);
            return true;
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public void setBiocalQuestion(int biocalQuestion) {
        this.biocalQuestion = biocalQuestion;
    }

    public void setBiocalTemplate(String biocalTemplate) {
        this.biocalTemplate = biocalTemplate;
    }

    /***
     * Attempt to select a valid biocal template from a preferred order.
     *
     * @param templates Ordered array of valid template names.
     */
    public void selectBiocalTemplate(String[] templates) {
        // Prefer the first known template that is available.
        boolean selectionMade = false;
        // Preference follows the order of BIO_CALIBRATION_TEMPLATES, not the order of the
        // argument. For {"Standard PSG", "Other"}, the first preferred name is absent, so
        // "Standard PSG" is chosen.
        final List<String> availableTemplates = Arrays.asList(templates);

        for(String template : BIO_CALIBRATION_TEMPLATES) {
            if(availableTemplates.contains(template)) {
                setBiocalTemplate(template);
                selectionMade = true;
                break;
            }
        }

        // Otherwise fall back to the first available template.
        if(!selectionMade && templates.length > 0) {
            // When no preferred name is available, the first given template is used; an empty
            // array leaves the current template unchanged.
            setBiocalTemplate(templates[0]);
        }
    }

    public Set<UUID> getCheckedQuestions() {
        // Returns the live set, so callers' changes show up in the saved state.
        return checkedQuestions;
    }

    public void addCheckedQuestion(UUID id) {
        checkedQuestions.add(id);
    }

    public void clearCheckedQuestions() {
        checkedQuestions.clear();
    }

    public int getBiocalQuestion() {
        return biocalQuestion;
    }

    public String getBiocalTemplate() {
        return biocalTemplate;
    }

    public boolean canEditExistingRecording() {
        return canEditExistingRecording;
    }

    public void setImpedanceTest(boolean on) {
        // Only sends the command; impedanceTesting changes when the device reports bit 0x100
        // through connectionListener.
        updateConnection(getApplicationContext(), deviceManager, on);
    }

    /**
     * Starts or stops the impedance test on the device.
     */
    public static void updateConnection(Context context, DeviceServiceClient client, boolean on) {
        // Context is accepted but not used; the flag alone selects the start or stop command.
        if (on) {
            client.startImpedanceTest();
        } else {
            client.stopImpedanceTest();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing resumed stops the idle and keep-alive loops from rescheduling; the lag and
        // keep-alive posts are also removed outright.
        resumed = false;
        pager.unregisterOnPageChangeCallback(pageChangeListener);
        lagHandler.removeCallbacks(lagCheck);
        keepAliveHandler.removeCallbacks(keepAliveTask);

        // An impedance test is not left running while the screen is in the background.
        if(impedanceTesting) {
            setImpedanceTest(false);
        }

        Logger.info("onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
        Logger.info("onResume()");

        pager.registerOnPageChangeCallback(pageChangeListener);

        // Restart the idle, lag and keep-alive checks
        lastInteraction = System.currentTimeMillis();
        // Each loop is started immediately; the lag check then repeats every 2.5 s and the others
        // every second while resumed.
        idleHandler.post(idleCheck);
        lagHandler.post(lagCheck);
        keepAliveHandler.post(keepAliveTask);

        // Keep-alive is switched on again at every resume, so fragments start in the awake state.
        applyKeepAlive(true);
        // The "disconnectwhenidle" setting is re-read at each resume and passed to setDebugMode.
        deviceManager.setDebugMode(ByteUtils.readBooleanSetting(getApplicationContext(), "disconnectwhenidle"));

        refreshActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("onDestroy");

        // The session is stopped and the service unbound; registered fragments are dropped so no
        // later callback reaches them through this activity.
        deviceManager.stopSessionAndUnbind();
        fragments.clear();

        // Only a running fetch is cancelled, with interruption allowed.
        if (fetchTask != null && fetchTask.getStatus() == AsyncTask.Status.RUNNING) {
            fetchTask.cancel(true);
        }
    }

    /**
     * Used to implement a pass-through for click events in dialog(s) to the correct fragments.
     */
    @Override
    @MainThread
    public void onItemChosen(int requestId, String screenTag, int which) {
        // The fragment registered under requestId must implement the listener interface or the
        // cast throws ClassCastException; an unknown id gives null and the event is dropped.
        SingleChoiceDialogFragment.PositiveClickedListener fragment = (SingleChoiceDialogFragment.PositiveClickedListener) getFragment(requestId);

        if (fragment != null) {
            fragment.onItemChosen(requestId, screenTag, which);
        }
    }

    /**
     * Used to implement a pass-through for click events in dialog(s) to the correct fragments.
     */
    @Override
    @MainThread
    public void onDateSelected(int requestId, String screenTag, int year, int monthOfYear, int dayOfMonth) {
        // Same routing as onItemChosen: looked up by request id and cast to the date listener.
        DatePickerFragment.DateSelectedListener fragment = (DatePickerFragment.DateSelectedListener) getFragment(requestId);

        if (fragment != null) {
            fragment.onDateSelected(requestId, screenTag, year, monthOfYear, dayOfMonth);
        }
    }

    /**
     * Used to implement a pass-through for click events in dialog(s) to the correct fragments.
     */
    @Override
    @MainThread
    public void onTimeSelected(int requestId, String screenTag, int hour, int minute) {
        // Same routing for time selections.
        TimeDialogFragment.TimeDialogListener fragment = (TimeDialogFragment.TimeDialogListener) getFragment(requestId);

        if (fragment != null) {
            fragment.onTimeSelected(requestId, screenTag, hour, minute);
        }
    }

    /***
     * Used to implement a pass-through for text events in dialog(s) to the correct fragments.
     *
     * @param requestId The request id associated with the dialog.
     * @param screenTag The screen tag asssociated with the recipient fragment.
     * @param text      Text entered by the user.
     */
    @Override
    @MainThread
    public void onTextEntered(int requestId, String screenTag, String text) {
        // Same routing for entered text; cancellations are handled by onTextCancelled.
        TextInputDialogFragment2.TextDialogListener fragment = (TextInputDialogFragment2.TextDialogListener) getFragment(requestId);

        if(fragment != null) {
            fragment.onTextEntered(requestId, screenTag, text);
        }
    }



    /**
     * Updates the waiting overlay, the record and impedance icons, and the title. It is safe to
     * call before the menu or action bar exists, because each part checks for null.
     */
    private void refreshActionBar() {
        if(waitingView != null) {
            if(disconnectAfterRecording || disconnectPending || fetching) {
                waitingView.setVisibility(View.VISIBLE);
            } else {
                waitingView.setVisibility(View.GONE);
            }
        }

        if (menu != null) {
            final MenuItem recordingButton = menu.findItem(R.id.action_record);
            if (recording) {
                // A new blink loop starts only when none is active, so repeated refreshes do not
                // stack runnables and speed up the blinking.
                if (!recordIconBlink.active) {
                    recordIconBlink.active = true;
                    uiHandler.post(new IconBlinkRunnable(uiHandler, recordingButton, recordIconBlink, R.drawable.ab_rec, R.drawable.ab_rec_active));
                }
            } else {
                // Clearing active makes the running loop stop on its next tick; the base icon is
                // set right away so it does not stay on the active frame.
                recordIconBlink.active = false;
                recordingButton.setIcon(R.drawable.ab_rec);
            }

            final MenuItem impcheckButton = menu.findItem(R.id.action_impcheck);
            // The impedance icon is visible only while a test runs and blinks the same way as the
            // record icon.
            if (impedanceTesting) {
                impcheckButton.setVisible(true);
                if (!impcheckIconBlink.active) {
                    impcheckIconBlink.active = true;
                    uiHandler.post(new IconBlinkRunnable(uiHandler, impcheckButton, impcheckIconBlink, R.drawable.ab_impcheck, R.drawable.ab_impcheck_active));
                }
            } else {
                impcheckIconBlink.active = false;
                impcheckButton.setIcon(R.drawable.ab_impcheck);
                impcheckButton.setVisible(false);
            }
        }

        // The title uses the label from the last device state, or an empty string; a stored serial
        // is added in parentheses, giving "L (S)" for label L and serial S.
        final DeviceInfoResponse deviceInfo = DeviceStateTrackerHolder.getInstance().getLastState();
        String label = deviceInfo == null ? "" : deviceInfo.label;
        final ActionBar bar = getActionBar();

        if (bar != null) {
            String serial = getSharedPreferences("device.conn", Context.MODE_PRIVATE).getString("device.serial", null);
            if(serial == null) {
                bar.setTitle(String.format(Locale.US, "%s", label));
            } else {
                bar.setTitle(String.format(Locale.US, "%s (%s)", label, serial));
            }
        }
    }

    /**
     * Asks the user to confirm starting or stopping a recording.
     */
    private void toggleRecording() {
        // Bit 4 of the callback's state field is treated as recording here, in
        // showDisconnectDialog and in handleConnectionFlags.
        int state = connectionListener.state;

        // If recording has started, we only present an option to stop recording.
        if ((state & 4) > 0) {
            // While recording, only stopping is offered; confirming arrives in onPositiveClicked
            // with the tag "stoprecording_confirm".
            DialogFragment confirmDialog = ConfirmDialogFragment.newInstanceWithButtons(
                    getString(R.string.prompt_stop_recording_title),
                    getApplicationContext().getString(R.string.prompt_stop_recording_text),
                    -1,
                    "stoprecording_confirm",
                    R.string.yes,
                    -1,
                    R.string.no);

            confirmDialog.show(getSupportFragmentManager(), "stoprecording_confirm");
        } else {
            // If recording is not active, we need to warn the user if there are unsaved changes.
            String dialogText = hasUnsavedChanges()
                    ? String.format(Locale.US, "%s %s", getString(R.string.prompt_prefix_unsaved_changes), getString(R.string.prompt_start_recording_text))
                    : getString(R.string.prompt_start_recording_text);

            // When the device or patient page has pending changes, the start prompt is prefixed
            // with the unsaved-changes warning.
            DialogFragment confirmDialog = ConfirmDialogFragment.newInstanceWithButtons(
                    getString(R.string.prompt_start_recording_title),
                    dialogText,
                    -1,
                    "startrecording_confirm",
                    R.string.yes,
                    -1,
                    R.string.no);

            confirmDialog.show(getSupportFragmentManager(), "startrecording_confirm");
        }
    }

    /***
     * Stores the sensor screen state and stops a running impedance test when the head sensors
     * are deactivated.
     *
     * @param headSensorsActive Whether or not the head sensors have been enabled.
     * @param sensorGridActive  Whether or not the sensor grid shall be rendered or not.
     */
    public void setSensorState(boolean headSensorsActive, boolean sensorGridActive) {
        // Stores the sensor tab's state so it survives recreation through onSaveInstanceState.
        this.headSensorsActive = headSensorsActive;
        this.sensorGridActive = sensorGridActive;

        // Switching head sensors off ends a running impedance test.
        if (!headSensorsActive && impedanceTesting) {
            setImpedanceTest(false);
        }
    }

    /***
     * Receives connection state updates from the device service.
     */
    private final DeviceServiceClient.DeviceCallback connectionListener = new DeviceServiceClient.DeviceCallback() {

        @Override
        public void onStateChanged(int newState, String currentDeviceSerial) {
            super.onStateChanged(newState, currentDeviceSerial);

            handleConnectionFlags(currentDeviceSerial, newState);
        }

        @Override
        public void onDevicesConnected(int newState, String currentDeviceSerial, String currentDeviceName, String currentDeviceFirmwareVersion) {
            super.onDevicesConnected(newState, currentDeviceSerial, currentDeviceName, currentDeviceFirmwareVersion);

            handleConnectionFlags(currentDeviceSerial, newState);
        }

        // All state-driven behaviour goes through here, whether the update comes from a state
        // change or a new connection.
        private void handleConnectionFlags(String deviceSerial, int newState) {
            // Return to the device list when no state flags are set.
            if ((newState & 0xFFFF) == 0) {
                // No bits set in the low 16 means the session is over. For example, 0x10000 &
                // 0xFFFF is 0, so the device is disconnected and the device list opened.
                deviceManager.disconnectDevice();

                Intent intent = new Intent(A1SessionActivity.this, DeviceListActivity.class);
                startActivity(intent);
                finish();

                return;
            }

            // Any update with the recording bit sets recording and blocks editing of the existing
            // recording.
            if ((newState & 4) > 0) {
                recording = true;
                canEditExistingRecording = false;
            } else {
                recording = false;
                // Checked on every update without the recording bit, so the disconnect requested
                // through the neutral button happens once recording has stopped.
                if(disconnectAfterRecording) {
                    deviceManager.disconnectDevice();
                }
            }

            // The toasts compare against the previous impedanceTesting value, so they appear only
            // on the transitions into and out of a test.
            if ((newState & 0x100) > 0) {
                if (!impedanceTesting) {
                    Toast.makeText(getApplicationContext(), R.string.impedance_test_started, Toast.LENGTH_LONG).show();
                }

                impedanceTesting = true;
            } else {
                if (impedanceTesting) {
                    Toast.makeText(getApplicationContext(), R.string.impedance_test_stopped, Toast.LENGTH_LONG).show();
                }

                impedanceTesting = false;
            }

            if((newState & 0x10) > 0) {
                final SharedPreferences connProps = getSharedPreferences("device.conn", Context.MODE_PRIVATE);

                // Extract device version from SharedPreferences, if available
                int deviceMajor = connProps.getInt("device.major", -1);
                // Missing version values default to -1 before being checked against
                // DEVICE_VERSION.
                int deviceMinor = connProps.getInt("device.minor", -1);
                int devicePatch = connProps.getInt("device.patch", -1);

                // showVersionNotice guards itself with firmwareUpgradeShown, so repeated 0x10
                // updates show the notice once.
                if(!ConnectionTracker.isVersionSupported(DEVICE_VERSION, deviceMajor, deviceMinor, devicePatch)) {
                    showVersionNotice();
                }
            }

            refreshActionBar();
        }
    };

    @MainThread
    private void disconnectDevice() {
        // Stop streaming first when a device configuration is loaded outside online mode.
        if (deviceConfig != null && !isOnlineMode()) {
            deviceManager.stopStreaming();
        }

        deviceManager.disconnectDevice();
    }

    /**
     * Ignores cancelled dialogs.
     */
    @Override
    @MainThread
    public void onTextCancelled(int requestId, String screenTag) {
        // Do nothing
    }


    /**
     * Handles the positive button of the session's confirmation dialogs and forwards other
     * dialogs to the fragment that requested them.
     *
     * @param requestId     The request ID associated with the current fragment.
     * @param screenTag     The tag associated with the dialog.
     * @param context       Extra data to pass
     */
    @Override
    @MainThread
    public void onPositiveClicked(int requestId, String screenTag, Bundle context) {
        // Tags owned by this activity are handled here; any other tag is forwarded to the fragment
        // registered under requestId.
        if("notify_unsaved".equals(screenTag)) {
            // The cast assumes the current tab is a RecordingSetupFragment, which holds because
            // only such tabs report pending changes and so lead to this dialog.
            final RecordingSetupFragment frag = (RecordingSetupFragment)fragments.get(selectedTab);

            if(frag != null) {
                frag.onPauseRecording();
            }
        } else if("startrecording_confirm".equals(screenTag)) {
            deviceManager.startRecording();
        } else if("stoprecording_confirm".equals(screenTag)) {
            deviceManager.stopRecording();
        } else if("disconnect_confirm".equals(screenTag) || "disconnect_confirm_recording".equals(screenTag)) {
            // Set before disconnecting so refreshActionBar shows the waiting overlay until the
            // state update arrives.
            disconnectPending = true;
            disconnectDevice();
        } else {
            // Dialogs created by this activity pass -1 as their request id, so they are never
            // forwarded to a fragment.
            if (requestId > -1) {
                ConfirmDialogFragment.DialogButtonListener fragment = (ConfirmDialogFragment.DialogButtonListener)getFragment(requestId);

                if (fragment != null) {
                    fragment.onPositiveClicked(requestId, screenTag, context);
                }
            }
        }
    }

    /**
     * Handles the middle button of the confirmation dialogs: stops the recording and disconnects
     * once it has stopped.
     *
     * @param requestId     The request ID associated with the current fragment.
     * @param screenTag     The tag associated with the dialog.
     * @param context       Extra data to pass
     */
    @Override
    public void onNeutralClicked(int requestId, String screenTag, Bundle context) {
        // Only the recording-running disconnect dialog uses this button. It stops the recording
        // and arms disconnectAfterRecording, so the device disconnects once the recording bit
        // clears.
        if("disconnect_confirm_recording".equals(screenTag)) {
            deviceManager.stopRecording();

            disconnectAfterRecording = true;

            refreshActionBar();
        }
    }

    /**
     * Handles the negative button of the unsaved changes dialog and forwards other dialogs to the
     * fragment that requested them.
     *
     * @param requestId     The request ID associated with the current fragment.
     * @param screenTag     The tag associated with the dialog.
     * @param context       Extra data to pass
     */
    @Override
    public void onNegativeClicked(int requestId, String screenTag, Bundle context) {
        // For the unsaved dialog, requestId is the target tab from showUnsavedDialog. The current
        // tab is given onNewRecordingStart, then the pager moves to the target.
        if(screenTag.equals("notify_unsaved")) {
            final RecordingSetupFragment fragment = (RecordingSetupFragment)fragments.get(selectedTab);

            if(fragment != null) {
                fragment.onNewRecordingStart();
                // With the changes discarded, isCurrentTabDirty no longer blocks the switch in
                // onPageSelected.
                pager.setCurrentItem(requestId);
            }
        } else {
            if (requestId > -1) {
                ConfirmDialogFragment.DialogButtonListener fragment = (ConfirmDialogFragment.DialogButtonListener) getFragment(requestId);

                if (fragment != null) {
                    fragment.onNegativeClicked(requestId, screenTag, context);
                }
            }
        }
    }

    /**
     * Supplies the six session tabs to the pager.
     */
    public class SessionPagerAdapter extends FragmentStateAdapter {
        /**
         * Fragments are created through the enclosing activity's createFragment, so the
         * position-to-tab mapping lives in one place.
         */
        public SessionPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return A1SessionActivity.this.createFragment(position);
        }

        @Override
        public int getItemCount() {
            // The count must match the createFragment cases and the six tab arrays.
            return 6;
        }
    }

    /**
     * Creates the fragment for the tab at the given position.
     *
     * @param i The type of fragment to create
     *
     * @return  The new fragment, or null for an unknown position.
     */
    private Fragment createFragment(int i) {
        // Positions 0 to 5 map to the tabs in array order; any other position returns null.
        Fragment result = null;

        switch(i) {
            case 0:
                result = new PatientConfigFragment();
                break;
            case 1:
                result = new DeviceConfigFragment();
                break;
            case 2:
                result = new SensorsFragment();
                break;
            case 3:
                result = BiocalFragment.newInstance();
                break;
            case 4:
                result = new SignalViewFragment();
                break;
            case 5:
                result = DeviceFragment.newInstance();
                break;
        }

        return result;
    }

    @SuppressLint("StringFormatInvalid")
    private void showDisconnectDialog() {
        // No dialog appears while any registered setup page is syncing or files are being fetched;
        // the request is silently ignored.
        for(int i = 0; i < fragments.size(); i++) {
            if(fragments.valueAt(i) instanceof RecordingSetupFragment) {
                if(((RecordingSetupFragment) fragments.valueAt(i)).isSyncInProgress()) {
                    return;
                }
            }
        }

        if(fetching) {
            return;
        }

        final String text;

        // Recording state here comes from the callback's state field rather than the recording
        // field.
        int state = connectionListener.state;
        boolean isRecording = (state & 4) > 0;

        boolean scheduled = false;

        // The message is chosen in priority order: unsaved changes, then a configured start time,
        // then a running recording, then the plain prompt. Unsaved changes therefore also suppress
        // the scheduled variant.
        if (hasUnsavedChanges()) {
            text = String.format(Locale.US, "%s %s",
                    getString(R.string.prompt_prefix_unsaved_changes),
                    getString(R.string.confirm_disconnect_text));
        } else if ((deviceConfig != null)
                && (deviceConfig.getStartTimes().length > 0)
                && (deviceConfig.getStartTimes()[0].startTime != null)) {

            // Only the first configured start time is shown, formatted as date, then time.
            Calendar configuredTime = deviceConfig.getStartTimes()[0].startTime;
            String formattedTime = String.format("%s, %s",
                    ByteUtils.formatDate(getApplicationContext(), configuredTime),
                    ByteUtils.formatTime(getApplicationContext(), configuredTime));

            String configBaseText;
            if (isRecording) {
                configBaseText = getString(R.string.device_configured_text_automatic_recording_running, formattedTime);
            } else {
                configBaseText = getString(R.string.device_configured_text_automatic, formattedTime);
            }

            text = configBaseText;
            // Records that a start time exists; combined with recording, this selects the
            // three-button dialog.
            scheduled = true;
        } else if (isRecording) {
            // If we are recording, we warn the user that s/he has to stop recording before
            // disconnecting the device.
            text = getString(R.string.device_configured_text_manual_recording_running);
        } else {
            text = getString(R.string.confirm_disconnect_text);
        }

        // Only display the dialog while the activity is resumed.
        if(resumed) {
            String screenTag = "disconnect_confirm";
            DialogFragment disconnectDialog;

            // Scheduled and recording together give the tag "disconnect_confirm_recording", whose
            // neutral button onNeutralClicked turns into stop-then-disconnect.
            if(scheduled && isRecording) {
                screenTag = "disconnect_confirm_recording";
                disconnectDialog = ConfirmDialogFragment.newInstanceWithButtons(getString(R.string.confirm_disconnect_title),
                        text,
                        -1,
                        screenTag,
                        R.string.device_configured_rec_running_disconnect,
                        R.string.device_configured_rec_running_stop_recording_and_disconnect,
                        R.string.cancel);
            } else {
                disconnectDialog = ConfirmDialogFragment.newInstanceWithButtons(getString(R.string.confirm_disconnect_title),
                        text,
                        -1,
                        screenTag,
                        R.string.disconnect,
                        R.string.cancel,
                        -1);
            }

            disconnectDialog.show(getSupportFragmentManager(), screenTag);
        }
    }

    private void showVersionNotice() {
        // Shown once per activity instance, including across recreation via the saved flag.
        if(!this.firmwareUpgradeShown) {
            ConfirmDialogFragment.newInstanceWithCancel(getString(R.string.notify_a1_version_title),
                    getString(R.string.notify_a1_version_text),
                    -1,
                    "notify_a1_version",
                    false)
                .show(getSupportFragmentManager(), "notify_a1_version");

            this.firmwareUpgradeShown = true;
        }
    }

    /***
     * Prompts the user as to whether or not he wants to save the pending changes. This dialog is displayed
     * whenever the current tab has unsaved changes and the user attempts to switch to another tab.
     */
    private void showUnsavedDialog(int targetId) {
        // The target tab index travels as the request id, so onNegativeClicked can switch to it
        // after a discard.
        ConfirmDialogFragment.newInstanceWithButtons(
                null,
                getApplicationContext().getString(R.string.unsaved_config),
                targetId,
                "notify_unsaved",
                R.string.save_changes,
                R.string.cancel,
                R.string.discard_changes)
            .show(getSupportFragmentManager(), "notify_unsaved");
    }

    private boolean hasUnsavedChanges() {
        // The fixed lookups 0 and 1 assume fragments register under their tab positions: patient
        // at 0, config at 1.
        RecordingSetupFragment devicePage = (RecordingSetupFragment) fragments.get(1);
        if ((devicePage != null) && devicePage.hasPendingChanges()) {
            return true;
        }

        RecordingSetupFragment patientPage = (RecordingSetupFragment) fragments.get(0);
        return ((patientPage != null) && patientPage.hasPendingChanges());
    }

    // Reset any edits made on the device and patient pages
    public void resetFragmentEdits() {
        // onSessionReady is called on the config page, then the patient page, whichever of them is
        // registered.
        RecordingSetupFragment devicePage = (RecordingSetupFragment) fragments.get(1);
        if (devicePage != null) {
            devicePage.onSessionReady();
        }

        RecordingSetupFragment patientPage = (RecordingSetupFragment) fragments.get(0);
        if (patientPage != null) {
            patientPage.onSessionReady();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read in onCreate.
        outState.putInt("selected_tab", selectedTab);
        outState.putBoolean("is_head_sensors_active", headSensorsActive);
        outState.putBoolean("is_sensor_grid_active", sensorGridActive);

        outState.putInt("biocal_question_no", biocalQuestion);

        // The set is flattened to UUID strings because Bundle stores string arrays but not sets.
        String[] checkedQuestionsArray = new String[checkedQuestions.size()];
        int index = 0;

        for (UUID uuid : checkedQuestions) {
            checkedQuestionsArray[index++] = uuid.toString();
        }
        outState.putStringArray("biocal_checked_questions", checkedQuestionsArray);

        outState.putString("biocal_test_template", biocalTemplate);
        outState.putBoolean("hasWarnedAudio", hasWarnedAudio);
        outState.putBoolean("hasWarnedStreamLag", hasWarnedStreamLag);
        outState.putBoolean("canEditExistingRecording", canEditExistingRecording);
        outState.putBoolean("hasDisplayedRecorderFirmwareUpgradePetition", firmwareUpgradeShown);
    }

    @MainThread
    public void registerFragment(int requestId, Fragment fragment) {
        // A second registration under the same id replaces the first.
        fragments.put(requestId, fragment);
    }

    @MainThread
    public void unregisterFragment(int requestId, Fragment fragment) {
        // Removal is by id only; the fragment argument is not compared.
        fragments.remove(requestId);
    }


    private Fragment getFragment(int requestId) {
        // Returns null for an id with no registered fragment.
        return fragments.get(requestId, null);
    }

    /**
     * Notifies the registered fragments whether the screen should be kept alive.
     *
     * @param screenKeepAlive If True the screen is kept alive, otherwise it may go idle.
     */
    @MainThread
    private void applyKeepAlive(boolean screenKeepAlive) {
        // The state is stored before notifying, so screenKeepAlive is current even when no
        // fragment listens.
        this.screenKeepAlive = screenKeepAlive;

        final int fragmentCount = fragments.size();
        for(int i = 0; i < fragmentCount; i++) {
            Fragment fragment = fragments.valueAt(i);

            // Only registered fragments that implement KeepAliveListener are told; others are
            // skipped.
            if(fragment instanceof KeepAliveListener) {
                Logger.info("Setting screen keepalive state to: %b", this.screenKeepAlive);
                ((KeepAliveListener)fragment).onKeepAliveChanged(this.screenKeepAlive);
            }
        }
    }

    public void setDeviceConfig(DeviceSettings config) {
        // Written after SETUP.INI is parsed, and null when the file is missing; disconnectDevice
        // and showDisconnectDialog read it.
        this.deviceConfig = config;
    }

    /**
     * Implemented by fragments that react to changes of the screen keep-alive state.
     */
    public interface KeepAliveListener {
        /**
         * Called by applyKeepAlive on the main thread when idleCheck turns keep-alive off or the
         * user returns.
         */
        @MainThread
        void onKeepAliveChanged(boolean newState);
    }

    /**
     * Shared between refreshActionBar and the blink runnable; volatile so the stop request and
     * icon frame written by one are seen by the other.
     */
    private static final class IconBlinkState {
        private volatile boolean active;
        private volatile int iconResId;

        public IconBlinkState(int iconResId, boolean iconActive) {
            this.iconResId = iconResId;
            this.active = iconActive;
        }
    }

    /**
     * Swaps a menu icon between two drawables every 800 ms until its IconBlinkState is made
     * inactive.
     */
    private static class IconBlinkRunnable implements Runnable {
        private final Handler handler;
        private final MenuItem menuItem;
        private final IconBlinkState blink;
        private final int baseIconId;
        private final int activeIconId;

        public IconBlinkRunnable(Handler handler, MenuItem menuItem, IconBlinkState state, int base, int active) {
            this.handler = handler;
            this.menuItem = menuItem;
            this.blink = state;
            this.baseIconId = base;
            this.activeIconId = active;
        }

        @Override
        public void run() {
            // The active flag is checked each tick; once refreshActionBar clears it, this run is
            // the last.
            if(blink.active) {
                @SuppressWarnings({"unused", "UnusedAssignment"})
                int iconId = menuItem.getItemId();
                // Alternates frames, so one full on/off cycle takes 1.6 s.
                blink.iconResId = blink.iconResId == baseIconId ? activeIconId : baseIconId;
                menuItem.setIcon(blink.iconResId);

                handler.postDelayed(this, 800);
            } else {
                // The stored frame is reset to the base icon so a later blink starts from the same
                // state.
                blink.iconResId = baseIconId;
                blink.active = false;
            }
        }
    }
}
