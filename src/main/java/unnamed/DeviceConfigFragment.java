/*
 * Shows and edits a recording device's configuration as a settings list, with a body diagram of
 * the sensors that are switched on. Once the fragment is attached, onResetRequired asks for
 * SETUP.INI, RECTEMP.GZ and SENSORS.GZ through a FetchFileTask. fetchCallback parses them into the
 * working deviceConfig, a separate loadedConfig baseline, the recording templates and the bipolar
 * sensors, then calls populateLists and onStateChanged. A tap on a row goes to
 * settingsClickListener, which opens a dialog; the dialog result comes back through onItemChosen,
 * onTimeSelected, onDateSelected or onTextEntered, each of which changes deviceConfig and calls
 * onStateChanged to redraw the list and the diagram from it. The write button serializes
 * deviceConfig, uploads it as SETUP.INI and makes that text the new baseline, which
 * hasPendingChanges compares against. A toggle refused by checkEditAllowed is kept in the pending
 * fields so that onEditStarted can replay it.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.talrorex.mobile.NoxApplication;
import com.talrorex.mobile.activities.A1SessionActivity;
import com.talrorex.mobile.us.R;
import com.talrorex.mobile.views.BodySensorsView;
import com.talrorex.mobile.views.BodySensorsView.SensorKind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.FileCache.FileState;
import unnamed.FileCache.FileState.TransferState;
import unnamed.DeviceSettings.AutoRecordingSetup;
import unnamed.SettingsAdapter.SettingsItem;

/**
 * Implements the four dialog listener interfaces, so each dialog opened from the list reports back
 * to this fragment. Every dialog is created with the row's key as its tag, and the callbacks
 * branch on that tag.
 */
public class DeviceConfigFragment extends RecordingSetupFragment
        implements SingleChoiceDialogFragment.PositiveClickedListener, DatePickerFragment.DateSelectedListener,
        TimeDialogFragment.TimeDialogListener, TextInputDialogFragment2.TextDialogListener {


    /**
     * The working copy the user edits, and the object every row subtitle and the sensor diagram
     * are drawn from. It is null until a fetch or a saved state supplies it, and onSessionReady
     * sets it back to null.
     */
    public DeviceSettings deviceConfig;

    /**
     * Parallel arrays filled by populateLists from getA1Devices in the same order, so the index
     * picked in the template list dialog is also an index into getA1Devices().
     */
    public String[] deviceNames = null;
    public String[] deviceIds = null;

    /**
     * Parsed templates, kept next to the gzip bytes they came from; onSaveInstanceState stores the
     * bytes and onCreate parses them again.
     */
    public DeviceSettings[] recordingTemplates;
    public byte[] recordingTemplatesBytes;

    /**
     * Sensors offered for the BP1 channel. The choice dialog puts a "none" entry first, so dialog
     * index i stands for bipolarSensors[i - 1].
     */
    public SensorConfig[] bipolarSensors;
    public byte[] bipolarSensorsBytes;

    /**
     * Display labels for the choice dialogs and subtitles. They stay null until populateLists
     * runs, and onStateChanged indexes into them directly.
     */
    public String[] bipolarSensorNames = null;
    public String[] pressureSensorNames = null;
    public String[] numberOfNightsLabels = null;
    public String[] eegReferenceNames = null;
    public String[] durationLabels = null;
    public String[] batteryTypeNames = null;

    /**
     * Hour values from a resource array. durationLabels holds one label per value here, plus one
     * open-ended label at the end when openEndedRecording is true.
     */
    public int[] recordingDurationHours;
    /**
     * Night counts from a resource array. A count n is shown as label n - numberOfNightsValues[0];
     * if the values start at 1, a 3-night schedule shows label index 2.
     */
    public int[] numberOfNightsValues;
    /**
     * Read in onAttach from the "conn.meta.isble" preference, false when the preference is not
     * set.
     */
    public boolean isBle;

    public ListView configList = null;
    public BodySensorsView sensorsView = null;
    public ImageButton writeConfigButton = null;
    public TextView disableConfigText;
    /**
     * The write button goes straight to onPauseRecording, which uploads the working config.
     */
    public final View.OnClickListener writeClickListener = v -> onWriteClicked(v);

    /**
     * Remembers the night count while automatic start is switched off, so switching it on again
     * can rebuild the same schedule. Its starting value is 1.
     */
    public int numberOfNights = 1;
    /**
     * First start time of the schedule that was in place before automatic start was switched off.
     * While it is null, switching back on builds a single night.
     */
    public Calendar recordingStartDate = null;
    /**
     * Keeps the oximeter address while the oximeter row is switched off; switching it back on
     * writes this value back into the config and clears the field.
     */
    public String oximeterBDA = null;

    public View contentView;
    public View waitingView;
    public View disableConfigOverlay;

    /**
     * Set true by onCreate when there is no saved state, and by onFetchStarted. While true,
     * onStateChanged shows the spinner and hides the content.
     */
    public boolean loading = false;
    /**
     * Baseline copy of the configuration the device holds. It is compared with deviceConfig for
     * pending changes, copied back into deviceConfig by onNewRecordingStart and while recording,
     * and replaced after each write.
     */
    public DeviceSettings loadedConfig;

    /**
     * Application context taken in onAttach. All label lookups and config parsing use it, so none
     * of them can run before the fragment is attached.
     */
    public Context appContext2 = null;
    public SettingsAdapter settingsAdapter = null;

    /**
     * Receives row taps and checkbox changes from the settings adapter. For a tap it builds the
     * dialog for the row's key; for a checkbox change it edits deviceConfig directly.
     */
    public final SettingsAdapter.ItemEventListener settingsClickListener = new SettingsAdapter.ItemEventListener() {

        @SuppressLint("StringFormatMatches")
        @Override
        public boolean onItemClicked(SettingsItem item) {
            // When the session is not ready to record, the tap is reported as handled and no
            // dialog opens.
            if (!isReadyToRecord()) {
                return true;
            }
            // If editing is not allowed, the tap is also reported as handled, but unlike a
            // checkbox change it is not queued for replay.
            if (!checkEditAllowed(1)) {
                return true;
            }

            // These two keys are checkbox rows, so no dialog is opened. The tap is stored as a
            // pending click for onEditStarted, and false is returned.
            if ("recording_start_automatically".equals(item.key)
                    || "snoresound".equals(item.key)) {

                pendingAction = SettingsEvent.SettingsClicked;
                pendingSetting = item;
                return false;
            }

            // Any earlier queued action is dropped once a dialog row is handled. fragment stays
            // null for keys that have no dialog.
            DialogFragment fragment = null;
            pendingAction = null;
            pendingSetting = null;
            Calendar startDateTime;

            // The current schedule; the date, time and nights rows read their starting values from
            // its first entry.
            final AutoRecordingSetup[] nights = deviceConfig.getStartTimes();

            // The sensor type number is passed as the preselected index into pressureSensorNames,
            // so the type numbers and label order must match.
            if ("pressuresensor".equals(item.key)) {
                fragment = SingleChoiceDialogFragment.newInstance(
                        appContext2.getString(R.string.configoverview_label_pressure),
                        deviceConfig.getPressureSensorType(), pressureSensorNames, 1, item.key);
            }

            else if ("gp_sensor".equals(item.key)) {

                // Preselection starts at 0, the "none" entry, and stays there when the config has
                // no BP1 channel.
                ChannelSpec bp1 = deviceConfig.getChannel("BP1");
                int bp1selected = 0;

                if (bp1 != null) {

                    // Each candidate channel is given BP1's own extras before matches is called,
                    // so differences in extras are ignored. The loop does not break, so the last
                    // matching sensor wins; with sensors 0 and 2 both matching, bp1selected ends
                    // as 3.
                    for (int i = 0; i < bipolarSensors.length; i++) {
                        SensorConfig sensor = bipolarSensors[i];
                        ChannelSpec sensorInfo = sensor.createSensorInfo();

                        // Compare the sensor's channel with the extras of the current channel
                        ChannelSpec tmp = new ChannelSpec(sensorInfo.name, sensorInfo.channelType,
                                sensorInfo.sampleRate, sensorInfo.label, bp1.extras);
                        if (tmp.matches(bp1))
                            bp1selected = i + 1;
                    }
                }
                fragment = SingleChoiceDialogFragment.newInstance(
                        appContext2.getString(R.string.configoverview_label_gp_sensor),
                        bp1selected, bipolarSensorNames, 1, item.key);
            }

            else if ("oximeter_bda".equals(item.key)) {

                // The stored id is stripped to its bare address and shown with "." separators as
                // the editable text; onTextEntered parses the edited text back.
                String btAddr = deviceConfig.getOximeterDeviceId();
                fragment = TextInputDialogFragment2.create(
                        appContext2.getString(R.string.configoverview_label_oximeter_bda_dialog),
                        ByteUtils.formatAddress(ByteUtils.toBareAddress(btAddr), "."), 1, 1, item.key);

            }
            else if ("exg_references".equals(item.key)) {
                // The references are compared as sets, so key order does not matter. Each
                // reference pair is resolved to channel keys of this config, and the first pair
                // whose keys equal the current ones is preselected, or index 0 when none match.
                HashSet<String> curReference = new HashSet<String>(
                        Arrays.asList(deviceConfig.getExgReferenceKeys()));
                int foundReference = 0;
                for (int i = 0; i < eegReferenceNames.length; i++) {
                    String[] reference = DeviceSettings.getEegReferencePair(i);
                    HashSet<String> ref = new HashSet<String>(
                            Arrays.asList(deviceConfig.findChannelKeys(reference)));

                    if (ref.equals(curReference)) {
                        foundReference = i;
                        break;
                    }
                }
                fragment = SingleChoiceDialogFragment.newInstance(
                        appContext2.getString(R.string.configoverview_label_eeg_references),
                        foundReference, eegReferenceNames, 1, item.key);
            }
            else if ("recording_template".equals(item.key)) {
                // Preselects the template whose id matches the config's, or the first entry when
                // none matches; indexOfDevice returns 0 in both cases.
                fragment = ListDialogFragment.newInstance(
                        appContext2.getString(R.string.configoverview_label_recording_template),
                        indexOfDevice(getA1Devices(), deviceConfig.getTemplateId()), deviceNames, deviceIds, 1, item.key);

            }  else if ("recording_start_date".equals(item.key)) {
                // The date, time and nights rows open their picker only while automatic start is
                // checked. Otherwise a confirm dialog explains that no schedule is set.
                final SettingsItem startTime = settingsAdapter.findItem("recording_start_automatically");
                if (startTime.checked) {
                    // The picker starts from the first night's start time, or today at 22:00 when
                    // the schedule is empty or its first entry has no date.
                    startDateTime = nights.length > 0 ? nights[0].startTime : null;
                    if (startDateTime == null) {
                        startDateTime = defaultStartTime();
                    }
                    // Calendar months count from 0, so 1 is added here; onDateSelected subtracts
                    // it again.
                    fragment = DatePickerFragment.newInstance(
                            appContext2.getString(R.string.configoverview_label_recording_start_date),
                            startDateTime.get(Calendar.YEAR),
                            startDateTime.get(Calendar.MONTH) + 1,
                            startDateTime.get(Calendar.DAY_OF_MONTH),
                            1, item.key);
                }
                else {
                    // Add a confirm dialog informing that scheduled recording is Off
                    fragment = ConfirmDialogFragment.newInstanceWithCancel(
                            appContext2.getString(R.string.configoverview_scheduled_recording_not_set_title),
                            appContext2.getString(R.string.configoverview_scheduled_recording_not_set_text),
                            -1, "dialogtag_scheduled_rec_off", false);
                }

            }  else if ("recording_start_time".equals(item.key)) {
                final SettingsItem startTime = settingsAdapter.findItem("recording_start_automatically");
                if (startTime.checked) {
                    startDateTime = nights.length > 0 ? nights[0].startTime : null;
                    if (startDateTime == null) {
                        startDateTime = defaultStartTime();
                    }
                    fragment = TimeDialogFragment.newInstance(
                            appContext2.getString(R.string.configoverview_label_recording_start_time),
                            startDateTime.get(Calendar.HOUR_OF_DAY),
                            startDateTime.get(Calendar.MINUTE),
                            1, item.key);
                }
                else {
                    // Add a confirm dialog informing that scheduled recording is Off
                    fragment = ConfirmDialogFragment.newInstanceWithCancel(
                            appContext2.getString(R.string.configoverview_scheduled_recording_not_set_title),
                            appContext2.getString(R.string.configoverview_scheduled_recording_not_set_text),
                            -1, "dialogtag_scheduled_rec_off", false);
                }

            }  else if ("recording_numberofnights".equals(item.key)) {
                // Same rule as the date and time rows: a picker only while automatic start is
                // checked, a confirm dialog otherwise.
                final SettingsItem schedule = settingsAdapter.findItem("recording_start_automatically");
                if (schedule.checked) {
                    // The current night count becomes a label index by subtracting the first
                    // resource value; 3 nights with values starting at 1 gives index 2.
                    int nightIndex = nights.length - numberOfNightsValues[0];
                    fragment = SingleChoiceDialogFragment.newInstance(
                            appContext2.getString(R.string.configoverview_label_recording_number_of_nights),
                            nightIndex, numberOfNightsLabels, 1, item.key);
                }
                else {
                    // Add a confirm dialog informing that scheduled recording is Off
                    fragment = ConfirmDialogFragment.newInstanceWithCancel(
                            appContext2.getString(R.string.configoverview_scheduled_recording_not_set_title),
                            appContext2.getString(R.string.configoverview_scheduled_recording_not_set_text),
                            -1, "dialogtag_scheduled_rec_off", false);
                }

            } else if ("recording_duration".equals(item.key)) {
                // The current duration, or the default first entry, is turned back into a list
                // index for preselection.
                int duration = getRecordingDurationSeconds();

                fragment = SingleChoiceDialogFragment.newInstance(
                        appContext2.getString(R.string.configoverview_label_recording_duration),
                        getDurationIndexFromSeconds(duration),
                        durationLabels, 1, item.key);
            } else if ("battery_type".equals(item.key)) {
                // The battery type is looked up in batteryTypesA1, and its position there is used
                // as the preselected entry of batteryTypeNames.
                fragment = SingleChoiceDialogFragment.newInstance(
                        appContext2.getString(R.string.configoverview_label_battery_type),
                        ByteUtils.indexOfValue(DeviceSettings.batteryTypesA1, deviceConfig.getBatteryType()),
                        batteryTypeNames, 1, item.key);
            }

            // Every dialog uses the same fragment tag on the activity's fragment manager.
            if (fragment != null) {
                fragment.show(getActivity().getSupportFragmentManager(), "tag_dialogfragment");
            }
            else {
                // Reached for any key that has no dialog branch above.
                Logger.warn("Missing dialog implementation for %s", item.key);
            }

            // false is returned once the tap has been handled here and a dialog has been shown.
            return false;
        }

        // Returns true when the change was applied to deviceConfig. Returns false when it was
        // rejected, or queued because editing is not allowed.
        @Override
        public boolean onItemCheckedChanged(SettingsItem item, boolean value) {
            int duration;

            // A checkbox change is rejected outright when the session is not ready to record.
            if (!isReadyToRecord()) {
                return false;
            }
            // The change is kept with its new value so that onEditStarted can call this method
            // again with the same arguments once editing starts.
            if (!checkEditAllowed(1)) {

                pendingAction = SettingsEvent.SettingsChanged;
                pendingSetting = item;
                pendingValue = value;

                return false;
            }
            // Applying a change clears the queue, so a replayed change is not applied twice.
            pendingAction = null;
            pendingSetting = null;
            pendingValue = false;

            if ("recording_start_automatically".equals(item.key)) {

                // Handle recording duration
                duration = getRecordingDurationSeconds();
                // Switching on: with nothing remembered, or no remembered date, the schedule
                // becomes one night starting at the current first start time or at 22:00 today.
                // Otherwise the remembered date and night count are used. Either way the current
                // duration is kept.
                if (value) {
                    int numberOfDays = numberOfNights;
                    Calendar startDateTime2 = deviceConfig.getStartTimes().length > 0 ?
                            deviceConfig.getStartTimes()[0].startTime : null;

                    if (numberOfNights==-1 || recordingStartDate == null) {

                        startDateTime2 = startDateTime2 != null ? startDateTime2 : defaultStartTime();
                        numberOfDays = 1;
                    } else {
                        startDateTime2 = recordingStartDate;
                    }

                    deviceConfig.setStartTimes(buildNights(startDateTime2,numberOfDays, duration));
                } else {
                    // Remember settings and clear calendar
                    AutoRecordingSetup[] oldNights = deviceConfig.getStartTimes();
                    // Switching off: the night count and first date are remembered, and the
                    // schedule shrinks to one undated entry that carries only the duration. With a
                    // duration of 0 (open-ended) the schedule is set to null instead.
                    numberOfNights = oldNights.length;
                    recordingStartDate = oldNights.length > 0 ? oldNights[0].startTime : null;
                    // Keep or set a single recording duration setting
                    AutoRecordingSetup[] newNights = duration > 0 ? new AutoRecordingSetup[] {
                            new AutoRecordingSetup(null, duration)
                    } : null;
                    deviceConfig.setStartTimes(newNights);
                }
            }
            else if ("snoresound".equals(item.key)) {

                // The snore sound row only adds or removes the audio channel.
                deviceConfig.setAudioChannel(appContext2, value);
            }
            else if ("oximeter_bda".equals(item.key)) {

                // Switching the oximeter off keeps its id in oximeterBDA before removing it.
                // Switching it back on restores that id and clears the field.
                if (value) {
                    // Restore
                    deviceConfig.setOximeterDevice(ByteUtils.toBareAddress(oximeterBDA));
                    oximeterBDA = null;
                } else {
                    // Remove BDA & store
                    oximeterBDA = deviceConfig.getOximeterDeviceId();
                    deviceConfig.removeOximeter();
                }
            }
            // Redraws the list after the config has changed.
            onStateChanged();
            return true;
        }
    };
    /**
     * A refused edit waiting for onEditStarted: which kind of event it was, on which row, and the
     * checkbox value for a change.
     */
    public SettingsEvent pendingAction = null;
    public SettingsItem pendingSetting = null;
    public boolean pendingValue = false;
    /**
     * Set in onActivityCreated from the activity's online mode. When true, the recording rows are
     * left out, an open-ended duration label is added, and onStateChanged keeps the overlay shown
     * and the write button hidden.
     */
    public boolean openEndedRecording = false;
    /**
     * Receives the results of the FetchFileTask started by onResetRequired.
     */
    public final FetchFileTask.FetchFileListener fetchCallback = new FetchFileTask.FetchFileListener() {

        @Override
        public void onFetchStarted(String[] paths) {
            // Shows the spinner and hides the content while the files are fetched.
            loading = true;
            onStateChanged();
        }

        @Override
        public void onFetchFinished(String[] paths, byte[][] data) {

            // paths and data are paired by index. Each file is recognised by its name, and the two
            // gzip files are handled first and skipped with continue.
            final Context appContext = NoxApplication.getAppContext();
            boolean requiresDeviceLookup = false;
            FileState deviceFileState = null;
            for (int i = 0; i < paths.length; i++) {

                if ("RECTEMP.GZ".equals(paths[i])) {

                    TemplatesResult result = loadTemplates(appContext, data[i]);
                    // The template and sensor files are also kept as raw bytes, because
                    // onSaveInstanceState stores the bytes and onCreate parses them again.
                    recordingTemplatesBytes = result.rawBytes;
                    recordingTemplates = result.templates;
                    continue;
                }

                if ("SENSORS.GZ".equals(paths[i])) {

                    SensorsResult result = loadSensors(appContext, data[i]);
                    bipolarSensorsBytes = result.rawBytes;
                    bipolarSensors = result.sensors;
                    continue;
                }

                // For SETUP.INI, missing data leaves deviceConfig as it was. A device lookup is
                // needed only if no config exists after parsing.
                String config=null;
                if ("SETUP.INI".equals(paths[i])) {

                    config = data[i] != null ? new String(data[i], Charsets.Utf8) : null;
                    if (config != null) {
                        deviceConfig = DeviceSettings.parseConfig(appContext, config);
                    }
                    if (deviceConfig == null) {

                        requiresDeviceLookup = true;
                    }

                    if (requiresDeviceLookup) {
                        // The cached file state is read only to choose the error message shown
                        // further down.
                        deviceFileState = BleManagerHolder.getInstance().getFileState(paths[i]);
                    }

                }
            }

            // Without a usable SETUP.INI the screen falls back to a default config, so the UI
            // always has something to draw.
            if (deviceConfig == null) {
                 deviceConfig = new DeviceSettings(appContext);
                 deviceConfig.resetToDefaults(appContext);
            }

            // The baseline is rebuilt from serialized text, so it is a separate object from
            // deviceConfig. When defaults were used, the baseline equals the defaults and no
            // changes show as pending.
            loadedConfig = DeviceSettings.parseConfig(appContext, deviceConfig.serialize());

            // The error dialog is shown only while the fragment is resumed. A file still in the
            // Requested state is reported as a timeout, a Failed one as a missing config with a
            // warning title, and any other state with the generic text.
            if (requiresDeviceLookup && deviceFileState != null) {
                if (isResumed()) {
                    int title = R.string.filefetch_fail_title;
                    int text;

                    switch (deviceFileState.state) {

                        case Requested:
                            text = R.string.filefetch_timeout_text;
                            break;
                        case Failed:
                            text = R.string.filefetch_deviceconfig_not_exists;
                            title = R.string.filefetch_fail_warning;
                            break;
                        default:
                            text = R.string.filefetch_fail_text;
                            break;
                    }

                    ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstanceWithCancel(
                            appContext.getString(title),
                            appContext.getString(text),
                            -1, "notify_file_fetch_error", false);

                    dialog.show(getActivity().getSupportFragmentManager(), "notify_file_fetch_error");
                }

            }

            // loading is cleared only after the lists are built, so onStateChanged shows the
            // content with its labels in place.
            loading = false;
            populateLists();
            onStateChanged();
        }
    };

    /**
     * Returns the template name alone, or the name followed by a type label in parentheses for the
     * two device type strings it recognises.
     */
    public static String describeDevice(Context context, DeviceSettings config, boolean match) {
        String templateName = config.getName();

        String typeName = null;
        if ("TalroRex.A1Device".equals(config.getDeviceType())) {
            typeName = context.getString(R.string.ambulatory);
        }
        else if ("TalroRex.A1OnlineDevice".equals(config.getDeviceType())) {
            typeName = context.getString(R.string.online);
        }
        // Template name, followed by the device type if it is known
        return typeName == null ? templateName : String.format("%s (%s)", templateName, typeName);
    }

    /**
     * Builds one schedule entry per night, each on the next day at the same time of day with the
     * same duration. For example, 22:00 on day D with 3 nights gives D, D+1 and D+2 at 22:00. A
     * null start gives one undated entry whatever the night count, and 0 nights gives an empty
     * array.
     */
    public static DeviceSettings.AutoRecordingSetup[] buildNights(Calendar startDateTime, int nights, int duration) {

        AutoRecordingSetup[] newNights;
        if (startDateTime != null) {
            // Rebuild calendar
            newNights = new AutoRecordingSetup[nights];
            // The start is cloned, so the caller's Calendar is never moved forward by the loop.
            Calendar curDate = (Calendar) startDateTime.clone();
            for (int i = 0; i < nights; i++) {

                newNights[i] = new AutoRecordingSetup(curDate, duration);
                // Cloning before adding a day gives each entry its own Calendar. If they shared
                // one object, every entry would show the last date.
                curDate = (Calendar) curDate.clone();
                curDate.add(Calendar.DATE, 1);
            }
        } else {

            newNights = new AutoRecordingSetup[] {
                    new AutoRecordingSetup(null, duration)
            };
        }
        return newNights;
    }

    /** Returns the index of the config with the given template id,
     * or 0 if not found
     */
    public static int indexOfDevice(DeviceSettings[] configs, String guid) {
        // A null guid, an empty array or an unknown id all give 0, so callers must check the array
        // length before indexing with the result.
        if (guid != null) {
            for (int i = 0; i < configs.length; i++) {
                if (guid.equals(configs[i].getTemplateId()))
                    return i;
            }
        }
        // Default to first if not previously set
        return 0;
    }


    /**
     * The write button calls onPauseRecording, which does the upload.
     */
    private void onWriteClicked(View a1ConfigFlow) {

        onPauseRecording();
    }

    /**
     * Today at 22:00:00 in the device's default time zone. Milliseconds are left as they are.
     */
    public static Calendar defaultStartTime() {

        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 22);
        return c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // State is restored only when all four keys are present, the same condition under which
        // onSaveInstanceState writes them.
        if (savedInstanceState != null
            && savedInstanceState.containsKey("deviceConfig")
            && savedInstanceState.containsKey("loadedConfig")
            && savedInstanceState.containsKey("recordingTemplates")
            && savedInstanceState.containsKey("bipolar_sensors")) {

            // appContext2 is already set here because onAttach runs before onCreate.
            deviceConfig = DeviceSettings.parseConfig(appContext2, savedInstanceState.getString("deviceConfig"));
            loadedConfig = DeviceSettings.parseConfig(appContext2, savedInstanceState.getString("loadedConfig"));
            try {
                recordingTemplatesBytes = savedInstanceState.getByteArray("recordingTemplates");
                recordingTemplates = DeviceSettings.parseGzipTemplates(appContext2, recordingTemplatesBytes);
                bipolarSensorsBytes = savedInstanceState.getByteArray("bipolar_sensors");
                bipolarSensors = SensorConfig.parseGzipXml(bipolarSensorsBytes);
            }

            catch (IOException | XmlPullParserException | DeviceSettings.TemplateException e) {
                e.printStackTrace();
            }
            finally {
                if (recordingTemplates == null) {
                    recordingTemplates = new DeviceSettings[0];
                    recordingTemplatesBytes = new byte[0];
                }
                if (bipolarSensors == null) {
                    bipolarSensors = new SensorConfig[0];
                    bipolarSensorsBytes = new byte[0];
                }
            }

            // The views do not exist yet, so onStateChanged only updates what is available at this
            // point.
            populateLists();
            onStateChanged();
        }
        else {
            // Without saved state the screen waits for the fetch that onResetRequired starts.
            loading = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_deviceconfig, container, false);

        configList = (ListView) root.findViewById(R.id.configfragment_configlist);
        sensorsView = (BodySensorsView) root.findViewById(R.id.configfragment_sensorsetup);
        // The sensor diagram starts needed only if the fragment is visible to the user. onPause
        // and onResume switch it off and on afterwards.
        sensorsView.setIsNeeded(getUserVisibleHint());
        writeConfigButton = (ImageButton) root.findViewById(R.id.configfragment_writeconfig);
        // Each new view gets the same write listener.
        writeConfigButton.setOnClickListener(writeClickListener);
        contentView = root.findViewById(R.id.configfragment_content);
        waitingView = root.findViewById(R.id.configfragment_waiting);
        disableConfigOverlay = root.findViewById(R.id.configfragment_disable_config_overlay);
        disableConfigText = root.findViewById(R.id.configfragment_disable_config_text);

        // Runs before the adapter exists; onStateChanged skips the settings part until onActivityCreated creates
        // it.
        onStateChanged();

        return root;
    }

    @Override
    public void onDetach() {
        // Removes the registration made in onAttach under the same slot number, 1.
        super.onDetach();
        A1SessionActivity sessionActivity = (A1SessionActivity)getActivity();
        sessionActivity.unregisterFragment(1, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The diagram is marked not needed while the fragment is paused.
        if (sensorsView != null) {
            sensorsView.setIsNeeded(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (sensorsView != null) {
            sensorsView.setIsNeeded(true);
        }

        // When a scanner is present, onResetRequired fetches the files again, but only if the
        // config or the baseline is missing.
        if (bleScanner != null) {
            onResetRequired();
        }

        onStateChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only as a complete set, matching the four-key check in onCreate. The raw file bytes are
        // stored rather than the parsed objects.
        if (deviceConfig != null && loadedConfig != null
                && recordingTemplatesBytes != null && bipolarSensorsBytes != null) {

            outState.putString("deviceConfig", deviceConfig.serialize());
            outState.putString("loadedConfig", loadedConfig.serialize());
            outState.putByteArray("recordingTemplates", recordingTemplatesBytes);
            outState.putByteArray("bipolar_sensors", bipolarSensorsBytes);
        }
    }

    @SuppressLint("StringFormatMatches")
    public final void populateLists() {

        // Rebuilds every label array from resources and from the current templates and sensors. It
        // must run again whenever those change, because the dialogs and subtitles index into these
        // arrays.
        pressureSensorNames = DeviceSettings.getOptionLabels(appContext2, DeviceSettings.ConfigOption.PressureSensor);
        batteryTypeNames = DeviceSettings.getOptionLabels(appContext2, DeviceSettings.ConfigOption.BatteryTypeA1);
        eegReferenceNames = DeviceSettings.getOptionLabels(appContext2, DeviceSettings.ConfigOption.EegReferences);

        Resources res = getResources();
        List<String> labels = new ArrayList<>();

        // Each hour value is formatted with the x_hours string. The extra open-ended label makes
        // durationLabels one longer than recordingDurationHours, and its last index stands for a
        // duration of 0.
        recordingDurationHours = res.getIntArray(R.array.recording_duration_hours);

        for (int hour : recordingDurationHours) {

            labels.add(appContext2.getString(R.string.x_hours, hour));
        }

        if (openEndedRecording) {

            labels.add(appContext2.getString(R.string.undefined_hours));
        }

        durationLabels = labels.toArray(new String[0]);

        List<String> nights = new ArrayList<String>();
        // Night labels are the plain numbers, in the order of the resource array.
        numberOfNightsValues = res.getIntArray(R.array.recording_number_of_nights);
        for(int n : numberOfNightsValues) {
            nights.add(String.valueOf(n));
        }
        numberOfNightsLabels = nights.toArray(new String[0]);


        // Only templates of the ambulatory device type are listed. A template with no description
        // gets an empty string, so the list dialog never receives null.
        DeviceSettings[] configs = getA1Devices();
        deviceNames = new String[configs.length];
        deviceIds = new String[configs.length];
        for (int i = 0 ; i < deviceNames.length ; i++){

            deviceNames[i] = describeDevice(appContext2, configs[i], false);
            deviceIds[i] = configs[i].getDescription();

            if (deviceIds[i] == null)
                deviceIds[i] = "";
        }

        // One more name than there are sensors, with "none" at index 0; for example, 3 sensors
        // give 4 names.
        bipolarSensorNames = new String[bipolarSensors.length + 1];
        for (int i = 0; i < bipolarSensorNames.length; i++) {
            if (i == 0) {
                bipolarSensorNames[i] = appContext2.getString(R.string.none);
            }
            else {
                bipolarSensorNames[i] = bipolarSensors[i - 1].label;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Redraws whenever the fragment becomes visible again.
        onStateChanged();
    }

    /**
     * Rebuilds the rows; findItem later locates each row by the key given here. In open-ended mode
     * the whole recording section is left out, so findItem cannot find those keys, and
     * onStateChanged checks those rows for null.
     */
    @SuppressLint("StringFormatMatches")
    public final void buildSettingsItems() {

        ArrayList<SettingsItem> settings = new ArrayList<>();

        settings.add(new SettingsItem(appContext2.getString(R.string.configname_device), "device_header"));

        settings.add(new SettingsItem(appContext2.getString(R.string.configoverview_label_recording_template), "", "recording_template"));
        settings.add(new SettingsItem(appContext2.getString(R.string.configoverview_label_snoresound), "", false, "snoresound"));

        settings.add(new SettingsItem(appContext2.getString(R.string.configoverview_label_pressure), "", "pressuresensor"));
        settings.add(new SettingsItem(appContext2.getString(R.string.configoverview_label_oximeter_bda), "", false, "oximeter_bda", false));
        settings.add(new SettingsItem(appContext2.getString(R.string.configoverview_label_gp_sensor), "", "gp_sensor"));

        settings.add(new SettingsItem(appContext2.getString(R.string.configoverview_label_eeg_references), "", "exg_references"));

        if (!openEndedRecording) {
            settings.add(new SettingsItem(appContext2.getString(R.string.configname_recording), "recording_header"));

            settings.add(new SettingsItem(appContext2.getString(R.string.configoverview_label_recording_start), "", false, "recording_start_automatically"));
            settings.add(new SettingsItem(appContext2.getString(R.string.configoverview_label_recording_number_of_nights), "", "recording_numberofnights"));
            settings.add(new SettingsItem(appContext2.getString(R.string.configoverview_label_recording_start_date), "", "recording_start_date"));
            settings.add(new SettingsItem(appContext2.getString(R.string.configoverview_label_recording_start_time), "", "recording_start_time"));

            settings.add(new SettingsItem(appContext2.getString(R.string.configoverview_label_recording_duration), "", "recording_duration"));
        }

        settings.add(new SettingsItem(appContext2.getString(R.string.configname_battery), "battery_header"));

        settings.add(new SettingsItem(appContext2.getString(R.string.configoverview_label_battery_type), "", "battery_type"));

        // Replaces the adapter's whole row list.
        settingsAdapter.setItems(settings);
    }

    @Override
    public void onSessionReady(){
        // Clearing both copies makes the next onResetRequired fetch the files again instead of
        // using the cache.
        deviceConfig = null;
        loadedConfig = null;

        onStateChanged();
    }

    @Override
    public void onItemChosen(int reqCode, String tag, int selectedIndex) {

        // Branches on the dialog tag, which is the row key that opened the dialog.
        if ("pressuresensor".equals(tag)) {

            deviceConfig.setPressureChannels(appContext2, selectedIndex);
        }
        else if ("recording_template".equals(tag)) {
            // Switching template keeps three things from the current config: the recording id, the
            // schedule and the addresses of its SPP channels. Everything else comes from the
            // selected template.
            if (selectedIndex > -1) {
                // Keep the recording id of the current config
                String selectedRecordingId = deviceConfig.getRecordingId();
                // Remember the current SPP channels so their addresses can be re-applied
                String[] sppKeys = deviceConfig.getSppKeys();
                SppConfig[] bluetoothDevices = new SppConfig[sppKeys.length];
                for (int i = 0; i < sppKeys.length; i++) {
                    bluetoothDevices[i] = deviceConfig.getSppChannel(sppKeys[i]);
                }
                // selectedIndex indexes getA1Devices(), in the same order as deviceNames.
                DeviceSettings selected = getA1Devices()[selectedIndex];
                AutoRecordingSetup[] schedules = deviceConfig.getStartTimes();

                deviceConfig = selected.roundTrip(appContext2);
                deviceConfig.setRecordingId(selectedRecordingId);

                // Re-apply schedules
                deviceConfig.setStartTimes(schedules);

                // Re-apply the SPP addresses
                String oldTemplateId = deviceConfig.getTemplateId();
                // Each old SPP channel is looked up in the new config by device name. When found,
                // the new channel keeps its own name, mode, items, extra data and timeout but
                // takes the old primary and secondary addresses. Old channels with no match are
                // not carried over.
                for (int i = 0 ; i < bluetoothDevices.length; i++) {
                    SppConfig old = bluetoothDevices[i];
                    String sppKey = deviceConfig.findSppKeyByDevice(old.getName());
                    if (sppKey != null) {
                        SppConfig fresh = deviceConfig.getSppChannel(sppKey);
                        SppConfig updated = new SppConfig(fresh.getName(),
                                old.getPrimaryAddress(), old.getSecondaryAddress(),
                                fresh.mode, fresh.primaryItems, fresh.secondaryItems,
                                fresh.extra, fresh.timeoutMs);
                        // Update it
                        deviceConfig.setSppChannel(sppKey, updated);
                    }
                }

                Logger.info(oldTemplateId);
            }
        } else if ("gp_sensor".equals(tag)) {
            // BP1 and its impedance channel are both cleared first, so picking "none" (index 0)
            // leaves neither. A sensor with an impedance check also gets the impedance channel
            // back.
            String bipolarKey = DeviceSettings.impedanceKey("BP1");
            SensorConfig selectedSensor = selectedIndex == 0 ? null : bipolarSensors[selectedIndex - 1];

            // Turn off
            deviceConfig.setChannel("BP1", null);
            deviceConfig.setChannel(bipolarKey, null);

            // Reapply
            if (selectedSensor != null) {
                ChannelSpec selected = selectedSensor.createSensorInfo();
                deviceConfig.setChannel("BP1", selected);

                if (selectedSensor.hasImpedanceCheck()) {

                    ChannelSpec impedance = selectedSensor.createImpedanceInfo(appContext2);
                    deviceConfig.setChannel(bipolarKey, impedance);
                }
            }
        } else if ("recording_numberofnights".equals(tag)) {

            // The night count is changed only when a schedule exists; the first start time and the
            // current duration are kept.
            AutoRecordingSetup[] nights = deviceConfig.getStartTimes();

            if (nights.length > 0) {

                int duration = getRecordingDurationSeconds();
                Calendar startTime = nights[0].startTime;
                deviceConfig.setStartTimes(buildNights(startTime,numberOfNightsValues[selectedIndex], duration));

            }
        } else if ("exg_references".equals(tag)) {
            // The chosen pair is resolved to this config's channel keys before it is stored.
            String[] reference = DeviceSettings.getEegReferencePair(selectedIndex);
            deviceConfig.setExgReferences(deviceConfig.findChannelKeys(reference));
        } else if ("recording_duration".equals(tag)) {

            // With a schedule, the same start time and night count are rebuilt with the new
            // duration; choosing 8 hours gives 8 * 3600 = 28800 seconds per night.
            AutoRecordingSetup[] nights = deviceConfig.getStartTimes();

            if (nights.length > 0) {

                int numberOfNights = nights.length;
                // "Never End" is always last in list
                int duration = recordingDurationHours[selectedIndex] * 60 * 60;
                Calendar nowTime = nights[0].startTime;
                deviceConfig.setStartTimes(buildNights(nowTime, numberOfNights, duration));
            }
            else {
                // With no schedule at all, any choice except the open-ended entry stores one undated
                // entry that carries only the duration. The open-ended entry leaves the schedule empty.
                if (!openEndedRecording || selectedIndex != durationLabels.length -1) {

                    int duration = openEndedRecording && selectedIndex == durationLabels.length -1 ? 0 :
                            recordingDurationHours[selectedIndex] * 60 * 60;

                    deviceConfig.setStartTimes(buildNights(null, 1, duration));
                }
            }

        } else if ("battery_type".equals(tag)) {

            // A selection of -1 leaves the battery type unchanged.
            if (selectedIndex > -1) {
                deviceConfig.setBatteryType(DeviceSettings.batteryTypesA1[selectedIndex]);
            }
        }

        onStateChanged();
    }

    /**
     * Returns the label of the first sensor whose signal type equals the given one, or the
     * "unknown" string when none does.
     */
    public final String getSensorLabel(SignalType in) {
        for (SensorConfig sensor : bipolarSensors) {
            if (sensor.signalType.equals(in))
                return sensor.label;
        }
        return appContext2.getString(R.string.unknown);
    }

    @Override
    public void onTextEntered(int reqCode, String tag, String text) {

        // The entered text is parsed back into an address before it is stored.
        if ("oximeter_bda".equals(tag)) {
            deviceConfig.setOximeterDevice(ByteUtils.parseAddress(text));
        }

        onStateChanged();
    }

    /**
     * Cancelling leaves the config unchanged.
     */
    @Override
    public void onTextCancelled(int requestCode, String tag) {

    }

    /**
     * A duration of 0 maps to the last label, the open-ended entry. Any other value is cut to
     * whole hours and matched against the hour list, giving the first match or 0. For example,
     * 28800 seconds is 8 hours, and 5400 seconds is cut to 1 hour.
     */
    public final int getDurationIndexFromSeconds(int inSeconds) {

        int foundIndex = 0;

        if (inSeconds == 0) {
            // Open-ended duration is the last entry
            return durationLabels.length - 1;
        }

        for (int h = 0; h < recordingDurationHours.length; h++) {

            int hours = inSeconds / 60 / 60;
            if (recordingDurationHours[h] == hours) {
                foundIndex = h;
                break;
            }
        }

        return foundIndex;
    }

    @Override
    public void onNewRecordingStart() {
        // Throws away the edits by rebuilding the working copy from the baseline.
        deviceConfig = DeviceSettings.parseConfig(appContext2, loadedConfig.serialize());
        onStateChanged();
    }

    /**
     * Duration of the first schedule entry, or 0 when the schedule is empty. Outside open-ended
     * mode a 0 becomes the first resource value in seconds, so 8 becomes 28800; in open-ended mode
     * 0 is returned and means no set end.
     */
    public int getRecordingDurationSeconds() {
        AutoRecordingSetup[] nights = deviceConfig.getStartTimes();
        int duration = nights.length > 0 ? nights[0].durationSec : 0;

        if (!openEndedRecording && duration == 0) {

            duration = recordingDurationHours[0]*60*60;
        }

        return duration;
    }

    /**
     * Keeps only the templates of the ambulatory device type string, in their original order.
     */
    public final DeviceSettings[] getA1Devices() {
        List<DeviceSettings> filtered = new ArrayList<>();

        for (DeviceSettings config : recordingTemplates) {

            if ("TalroRex.A1Device".equals(config.getDeviceType())) {

                    filtered.add(config);
            }
        }

        DeviceSettings[] result = new DeviceSettings[filtered.size()];
        filtered.toArray(result);
        return result;
    }



    @Override
    public void onTimeSelected(int code, String tag, int hour, int minute) {

        // The first start time is cloned before the new hour and minute are set, so the stored
        // schedule does not change until the new time passes the check.
        if ("recording_start_time".equals(tag)) {

            AutoRecordingSetup[] nights = deviceConfig.getStartTimes();

            Calendar startTime = nights.length > 0 ? (Calendar) nights[0].startTime.clone() : null;
            if (startTime == null) {
                startTime = defaultStartTime();
            }
            startTime.set(Calendar.HOUR_OF_DAY,hour);
            startTime.set(Calendar.MINUTE, minute);

            // The current time is converted to device time, so the check uses the device's clock.
            Calendar now = ByteUtils.toCalendar((DeviceStateTrackerHolder.getInstance().convertToDeviceTime(System.currentTimeMillis())));

            // A start time already past is refused with a dialog, shown only while resumed. With
            // no schedule at all, nothing is stored.
            if (nights.length > 0 && startTime.before(now)) {
                if (isResumed()) {
                    Context appCtx = getActivity().getApplicationContext();
                    ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstanceWithCancel(
                            appCtx.getString(R.string.configoverview_invalid_start_time_title),
                            appCtx.getString(R.string.configoverview_invalid_start_time),
                            -1, "error_invalid_start_time", false);

                    dialog.show(getActivity().getSupportFragmentManager(), "error_invalid_start_time");

                    Logger.info("Adding dialog");
                }
            } else if (nights.length > 0){

                // The schedule is rebuilt from the new time with the same night count and the
                // first entry's duration.
                int numberOfNights = nights.length;
                int duration = nights[0].durationSec;
                deviceConfig.setStartTimes(buildNights(startTime, numberOfNights, duration));
            }
        }

        onStateChanged();
    }

    @Override
    public boolean hasPendingChanges(){
        // False while no baseline exists. Otherwise the working copy is compared with the
        // baseline.
        return loadedConfig != null && !loadedConfig.isSameAs(deviceConfig);
    }

    @Override
    public void onResetRequired() {

        // Use cache if we can
        if (deviceConfig == null || loadedConfig == null) {

            BleManagerHolder.getInstance().requestFile(bleScanner, "SETUP.INI");
            BleManagerHolder.getInstance().requestFile(bleScanner, "RECTEMP.GZ");
            BleManagerHolder.getInstance().requestFile(bleScanner, "SENSORS.GZ");
            commandTask = new FetchFileTask(new String[] { "SETUP.INI", "RECTEMP.GZ", "SENSORS.GZ" },
                    fetchCallback, BleManagerHolder.getInstance()).execute();
        }
    }

    @Override
    public void onSyncComplete(String[] path, TransferState[] state) {
        // After a sync the files are fetched again if needed, and the activity gets the baseline
        // only while this fragment is resumed.
        super.onSyncComplete(path, state);
        onResetRequired();

        if (isResumed() && loadedConfig != null) {
            ((A1SessionActivity)getActivity()).setDeviceConfig(loadedConfig);
        }
    }

    @Override
    public void onPauseRecording(){

        // Uploads the working copy as SETUP.INI. The baseline is then parsed from the same text
        // that was sent, so hasPendingChanges turns false right after a write. Without a config
        // nothing is written.
        if (deviceConfig != null) {
            Logger.info("Attempting to save config..");
            BleManagerHolder.getInstance().flushAll();
            String serialized = deviceConfig.serialize();
            byte[] content = serialized.getBytes(Charsets.Utf8);
            BleManagerHolder.getInstance().uploadFile(content, "SETUP.INI");

            loadedConfig = DeviceSettings.parseConfig(appContext2, serialized);
            startUpload(new String[] { "SETUP.INI" }, false);
            onStateChanged();

            Logger.info("Device config saved! > GUID" + deviceConfig.getRecordingId());
        }
    }

    @Override
    public void onEditStarted() {
        // Replays a queued edit through the same listener, with the stored row and value.
        if (pendingAction != null && pendingSetting != null) {

            switch (pendingAction) {
                case SettingsChanged:
                    settingsClickListener.onItemCheckedChanged(pendingSetting, pendingValue);
                    break;
                case SettingsClicked:
                    settingsClickListener.onItemClicked(pendingSetting);
                    break;
            }
        }
    }

    @Override
    public void onStateChanged() {
        // Don't crash if this was executed while off-screen, or early
        if (disableConfigOverlay != null && disableConfigText != null && writeConfigButton != null) {

            // Bit value 4 of the session state marks a recording in progress.
            boolean isRecording = (sessionListener.state & 4) > 0 ;
            // The overlay is hidden, and the write button shown, only when the mode is not
            // open-ended and the session is ready to record. The explaining text is hidden in
            // open-ended mode or when ready.
            disableConfigOverlay.setVisibility(!openEndedRecording && isReadyToRecord() ? View.GONE
                                                                                        : View.VISIBLE);
            disableConfigText.setVisibility(openEndedRecording || isReadyToRecord() ? View.GONE
                                                                                    : View.VISIBLE);
            String disableConfigString = isRecording
                    ? appContext2.getString(R.string.config_disabled_during_recording)
                    : appContext2.getString(R.string.config_disabled_after_recording_start);

            disableConfigText.setText(disableConfigString);
            writeConfigButton.setVisibility(!openEndedRecording && isReadyToRecord() ? View.VISIBLE
                                                                                     : View.INVISIBLE);

            // While recording, the working copy is rebuilt from the baseline on every redraw, so
            // any edit is thrown away and the screen shows what the device holds.
            if (isRecording) {
                // Sync pre-arm back up
                if (loadedConfig != null) {
                    deviceConfig = loadedConfig.roundTrip(appContext2);
                }
            }
        }

        // This part needs the adapter, created in onActivityCreated, and a config. Until both
        // exist only the overlay and spinner parts run.
        if (settingsAdapter != null && deviceConfig != null) {
            String templateName = appContext2.getString(R.string.no_recording_templates_found);
            // The template row shows the "no templates" text unless a template exists at the
            // matched index, which is 0 when the id is not found.
            int foundTemplateIndex = indexOfDevice(recordingTemplates, deviceConfig.getTemplateId());

            if (recordingTemplates != null && recordingTemplates.length > foundTemplateIndex) {
                // Clone, don't keep AND modify the same object
                DeviceSettings clone = DeviceSettings.parseConfig(appContext2, deviceConfig.serialize());
                // Schedules are removed and the template's recording id is copied in, so only real
                // setting differences make the comparison report a change.
                clone.clearSchedules();
                clone.setRecordingId(recordingTemplates[foundTemplateIndex].getRecordingId());
                boolean changed = !clone.isSameAs(recordingTemplates[foundTemplateIndex]);
                templateName = describeDevice(appContext2, recordingTemplates[foundTemplateIndex], changed);
            }
            settingsAdapter.findItem("recording_template").subtitle = templateName;
            // Apply the setting
            settingsAdapter.findItem("snoresound").checked = deviceConfig.hasAudio();

            // The sensor type number indexes the pressure labels directly.
            settingsAdapter.findItem("pressuresensor").subtitle = pressureSensorNames[deviceConfig.getPressureSensorType()];

            // The address is shown with "." separators. An invalid one gets an "[...]" suffix from
            // the INVALID label, formatted with Locale.US.
            String oxiBT = ByteUtils.toBareAddress(deviceConfig.getOximeterDeviceId());
            String oxiBTStr = ByteUtils.formatAddress(oxiBT, ".");
            if (!ByteUtils.isValidAddress(oxiBT)) {
                oxiBTStr = String.format(Locale.US, "%s [%s]", oxiBTStr, appContext2.getString(R.string.configoverview_label_INVALID));
            }

            SettingsItem oxiItem = settingsAdapter.findItem("oximeter_bda");
            // The row can be used when there is no oximeter or its address is valid. Its subtitle
            // shows the address, a no-address text, or the disabled text.
            oxiItem.setEnabled(!deviceConfig.hasOximeter() || ByteUtils.isValidAddress(oxiBT));
            oxiItem.subtitle = deviceConfig.hasOximeter() ?
                    !TextUtils.isEmpty(oxiBT) ?
                        appContext2.getString(R.string.configoverview_label_oximeter_bda_subtext, oxiBTStr) :
                        appContext2.getString(R.string.configoverview_label_oximeter_bda_subtext_nobda) :
                    appContext2.getString(R.string.configoverview_label_oximeter_disabled);
            oxiItem.checked = deviceConfig.hasOximeter();

            // The BP1 channel's signal type is mapped to a sensor label; with no BP1 channel the
            // row shows "none".
            ChannelSpec currentBipolar = deviceConfig.getChannel("BP1");
            // Safe lookup for UI
            String sensorLabel = currentBipolar == null ? appContext2.getString(R.string.none) :
                    getSensorLabel(currentBipolar.channelType);
            settingsAdapter.findItem("gp_sensor").subtitle = sensorLabel;

            // Reference keys that have no channel in this config are skipped, so the list can be
            // empty even when keys are set.
            List<String> eegChannelNames = new ArrayList<>();
            String[] extrefChannels = deviceConfig.getExgReferenceKeys();
            for (String key : extrefChannels) {
                ChannelSpec spec = deviceConfig.getChannel(key);
                if (spec != null) {
                    eegChannelNames.add(spec.name);
                }
            }
            // Give user some feedback that we will use adaptive ref, only when no channel is listed!
            String eegReferences = eegChannelNames.size() == 0 ?
                    appContext2.getString(R.string.eeg_reference_adaptive) :
                    TextUtils.join(", ", eegChannelNames);
            settingsAdapter.findItem("exg_references").subtitle = eegReferences;

            AutoRecordingSetup[] nightList = deviceConfig.getStartTimes();
            // Only a first entry with a start date counts as scheduled. The undated entry that
            // carries only a duration shows the rows as not applicable.
            boolean valid = nightList.length > 0 && nightList[0].startTime != null;

            int numberOfNights = nightList.length;

            Calendar startDateTime = defaultStartTime();

            if (valid) {

                // Snap to available range
                if (nightList.length < numberOfNightsValues[0] || nightList.length > numberOfNightsValues[numberOfNightsValues.length - 1]) {
                    // For example, with values 1 to 7, a 10-night schedule is shown as 1 night,
                    // which keeps the label index below in range.
                    numberOfNights = numberOfNightsValues[0];
                }

                startDateTime = nightList[0].startTime;

            }
            int duration = getRecordingDurationSeconds();

            // These rows do not exist in open-ended mode, so each lookup is checked for null.
            final SettingsItem startAutomatically = settingsAdapter.findItem("recording_start_automatically");
            if(startAutomatically!=null) {
                startAutomatically.checked = valid;
            }

            final SettingsItem recordingDuration = settingsAdapter.findItem("recording_duration");
            final SettingsItem recordingStartDate = settingsAdapter.findItem("recording_start_date");
            final SettingsItem recordingStartTime = settingsAdapter.findItem("recording_start_time");
            final SettingsItem numberOfNights2 = settingsAdapter.findItem("recording_numberofnights");
            if(recordingDuration!=null ) {

                // A duration of 0 shows the open-ended label instead of a formatted duration.
                recordingDuration.subtitle=duration == 0 ? appContext2.getString(R.string.undefined_hours) :
                        ByteUtils.formatDuration(appContext2,duration);
            }


            if(recordingStartDate !=null && recordingStartTime !=null && numberOfNights2 !=null) {

                if (!valid) {
                    recordingStartDate.subtitle = appContext2.getString(R.string.not_applicable);
                    recordingStartTime.subtitle = appContext2.getString(R.string.not_applicable);
                    numberOfNights2.subtitle = appContext2.getString(R.string.not_applicable);
                } else{
                    recordingStartDate.subtitle = ByteUtils.formatDate(appContext2, startDateTime);
                    recordingStartTime.subtitle = ByteUtils.formatTime(appContext2, startDateTime);
                    // The label index follows the same count-minus-first-value rule as the nights
                    // dialog.
                    numberOfNights2.subtitle = numberOfNightsLabels[numberOfNights - numberOfNightsValues[0]];
                }
            }

            // A battery type that is not in the list shows the "not set" text.
            int batteryIndex = ByteUtils.indexOfValue(DeviceSettings.batteryTypesA1, deviceConfig.getBatteryType());
            settingsAdapter.findItem("battery_type").subtitle = batteryIndex == -1 ?
                    appContext2.getString(R.string.notset) : batteryTypeNames[batteryIndex];

            // Sync back the sensor setup
            sensorsView.setSensorVisible(SensorKind.EEG, deviceConfig.getEegChannels().length > 0);
            // Each body region is shown only when the config has channels for it. Thorax and
            // abdomen both follow the same RIP check.
            sensorsView.setSensorVisible(SensorKind.EMGSubmentalFront, deviceConfig.getEmgSubmentalChannels().length > 0);
            sensorsView.setSensorVisible(DeviceSettings.respMovementThorax, deviceConfig.hasRipChannels());
            sensorsView.setSensorVisible(DeviceSettings.respMovementAbdomen, deviceConfig.hasRipChannels());
            sensorsView.setSensorVisible(DeviceSettings.audioRespiratory, deviceConfig.hasAudio());

            // Mask mode decides which pair of pressure signal types is drawn. Sensor type 2 shows
            // the first, type 1 the second, type 3 both, and any other value neither.
            boolean maskMode = ByteUtils.isMaskMode(appContext2);
            SignalType pressureType = maskMode ? DeviceSettings.respPressureRawMask : DeviceSettings.respPressureMask;
            SignalType greyPressureType = maskMode ? DeviceSettings.respPressureRawNasal
                    : DeviceSettings.respPressureNasalCannula;

            sensorsView.setSensorVisible(pressureType, deviceConfig.getPressureSensorType() == 2 ||
                    deviceConfig.getPressureSensorType() == 3);
            sensorsView.setSensorVisible(greyPressureType, deviceConfig.getPressureSensorType() == 1 ||
                    deviceConfig.getPressureSensorType() == 3);

            sensorsView.setSensorVisible(SensorKind.Finger, deviceConfig.hasOximeter());
            sensorsView.setSensorVisible(DeviceSettings.ecg, deviceConfig.hasBpChannel());
            sensorsView.setSensorVisible(DeviceSettings.emgTibialisLeftLeg, deviceConfig.hasLeftLegBp());
            sensorsView.setSensorVisible(DeviceSettings.emgTibialisRightLeg, deviceConfig.hasRightLegBp());

            // Redraws the diagram and refreshes the list after the subtitles and checks have
            // changed.
            sensorsView.invalidate();

            settingsAdapter.notifyDataSetChanged();
        }

        // Show spinner if loading or uploading
        if (waitingView != null && contentView != null) {
            // While loading, the spinner replaces the content. During a sync the spinner is shown
            // and the content stays visible underneath.
            if (loading || isSyncInProgress()) {
                waitingView.setVisibility(View.VISIBLE);
                if (loading) {
                    contentView.setVisibility(View.GONE);
                }
            } else {
                waitingView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDateSelected (int requestCode, String tag, int year, int month, int day) {

        // The first start time is cloned before the new date is set, so the stored schedule does
        // not change until the date passes the check.
        if ("recording_start_date".equals(tag)) {
            AutoRecordingSetup[] nights = deviceConfig.getStartTimes();
            Calendar startTime = nights.length > 0 ? (Calendar) nights[0].startTime.clone() : null;
            if (startTime == null) {
                startTime = defaultStartTime();
            }

            startTime.set(Calendar.DATE, day);
            // January = month 0
            startTime.set(Calendar.MONTH, month - 1);
            startTime.set(Calendar.YEAR, year);

            Calendar now = ByteUtils.toCalendar((DeviceStateTrackerHolder.getInstance().convertToDeviceTime(System.currentTimeMillis())));

            // The comparison uses the full date and time, so today is refused when its start time
            // has already passed. The dialog is shown only while resumed.
            if (startTime.before(now)) {
                if (isResumed()) {

                    Context appCtx = getActivity().getApplicationContext();
                    ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstanceWithCancel(
                            appCtx.getString(R.string.configoverview_invalid_start_time_title),
                            appCtx.getString(R.string.configoverview_invalid_start_time),
                            -1, "error_invalid_start_time", false);

                    dialog.show(getActivity().getSupportFragmentManager(), "error_invalid_start_time");

                    Logger.info("Adding dialog");
                }
            } else {
                // The schedule is rebuilt from the new date with the same night count and the
                // first entry's duration.
                int numberOfNights = nights.length;
                int duration = nights[0].durationSec;
                deviceConfig.setStartTimes(buildNights(startTime, numberOfNights, duration));
            }
        }

        onStateChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here because it needs the activity. Row taps reach
        // settingsClickListener through the adapter's item click listener.
        settingsAdapter = new SettingsAdapter(getActivity(),
                R.layout.cell_settingsitem,
                R.id.cell_settings_text,
                R.id.cell_settings_subtext,
                R.id.cell_settings_img,
                R.id.cell_settings_checkbox,
                R.layout.cell_settingsheader,
                R.id.cell_settingsheader_text,
                settingsClickListener);

        configList.setAdapter(settingsAdapter);
        configList.setOnItemClickListener(settingsAdapter.itemClickListener);
        // The mode is read before the rows are built, because it decides whether the recording
        // section exists.
        openEndedRecording = ((A1SessionActivity)getActivity()).isOnlineMode();

        buildSettingsItems();
        onStateChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // appContext2 is set here and used by onCreate and every label lookup, so those need the
        // fragment attached first.
        appContext2 = context.getApplicationContext();

        // Registration happens only when the host is the session activity, under slot 1, the same
        // slot onDetach removes.
        if (context instanceof A1SessionActivity) {

            A1SessionActivity sessionActivity = (A1SessionActivity)context;
            sessionActivity.registerFragment(1, this);
        }

        // Reads the connection flag from the "conn.meta" preferences, defaulting to false.
        SharedPreferences metaPrefs = appContext2.getSharedPreferences("conn.meta", Context.MODE_PRIVATE);
        isBle = metaPrefs.getBoolean("conn.meta.isble", false);
    }
}
