package com.talrorex.mobile.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.talrorex.mobile.AppHost;
import com.talrorex.mobile.AppLoop;
import com.talrorex.mobile.bluecomm.DeviceCommunicationService;
import com.talrorex.mobile.us.R;
import com.talrorex.mobile.views.BodySensorsView;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.AesCipherUtil;
import unnamed.BleManagerHolder;
import unnamed.ByteUtils;
import unnamed.DeviceConfigFragment;
import unnamed.DeviceServiceClient;
import unnamed.DeviceSettings;
import unnamed.FileCache;
import unnamed.SettingsAdapter;
import unnamed.SubjectInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The patient tab and the recording configuration tab of the session screen, connected to the demo
 * device through the real service.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingSetupTabsTest {
    private Application app;
    private AppLoop loop;
    private DeviceCommunicationService service;
    private DeviceServiceClient client;
    private ActivityController<A1SessionActivity> controller;
    private A1SessionActivity session;
    private final DeviceServiceClient.DeviceCallback observer = new DeviceServiceClient.DeviceCallback() {
    };

    @Before
    public void connectAndOpenTheSession() throws Exception {
        AppLoop.freshProcessState();
        app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost(app);
        service = (DeviceCommunicationService) host.services.get(DeviceCommunicationService.class.getName());
        loop = new AppLoop(host, () -> service.messageHandler).showing(() -> observer.state);
        client = loop.connectDemo(app, observer);

        // the patient the demo device holds, written to it through the app's file transfer
        SubjectInfo patient = new SubjectInfo();
        patient.setFullName("Ann Smith");
        patient.setId("P-17");
        patient.setGender(2);
        patient.setDateOfBirth(date(1980, Calendar.MAY, 17));
        patient.setHeight(1.70);
        patient.setWeight(65);
        put("PATINF.NPF", AesCipherUtil.encrypt(patient.toXmlString()).getBytes(StandardCharsets.UTF_16LE));

        controller = Robolectric.buildActivity(A1SessionActivity.class, ByteUtils.createA1Intent(app)).setup();
        session = controller.get();
        loop.waitFor(() -> session.findViewById(R.id.a1session_waiting).getVisibility() == View.GONE
                && item(R.id.patientconfigfragment_configlist, "patient_fullname") != null
                && !item(R.id.patientconfigfragment_configlist, "patient_fullname").subtitle.isEmpty());
    }

    @After
    public void closeLinks() throws Exception {
        loop.disconnect(service, () -> client);
    }

    @Test
    public void patientTabShowsThePatientOnTheDevice() {
        assertEquals("Ann Smith", subtitle(R.id.patientconfigfragment_configlist, "patient_fullname"));
        assertEquals("P-17", subtitle(R.id.patientconfigfragment_configlist, "patient_id"));
        assertEquals("Female", subtitle(R.id.patientconfigfragment_configlist, "patient_gender"));
        assertEquals(android.text.format.DateFormat.getMediumDateFormat(session).format(date(1980, Calendar.MAY, 17).getTime()),
                subtitle(R.id.patientconfigfragment_configlist, "patient_dob"));
        assertEquals("170 cm", subtitle(R.id.patientconfigfragment_configlist, "patient_height"));
        assertEquals("65 kg", subtitle(R.id.patientconfigfragment_configlist, "patient_weight"));
        assertEquals("22.5", subtitle(R.id.patientconfigfragment_configlist, "patient_bmi"));
    }

    @Test
    public void changedPatientIsWrittenToTheDevice() throws Exception {
        // the first edit asks whether to edit the existing recording; "edit existing" opens the name dialog
        clickRow(R.id.patientconfigfragment_configlist, "patient_fullname");
        click("edit_disallowed", DialogInterface.BUTTON_NEGATIVE);
        enterText("Bo Lind");
        clickRow(R.id.patientconfigfragment_configlist, "patient_gender");
        AlertDialog genders = dialog("tag_dialogfragment");
        genders.getListView().setItemChecked(1, true);
        genders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop.idle();
        clickRow(R.id.patientconfigfragment_configlist, "patient_dob");
        DatePickerDialog dob = (DatePickerDialog) dialog("tag_dialogfragment");
        dob.updateDate(1975, Calendar.MARCH, 2);
        dob.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop.idle();
        clickRow(R.id.patientconfigfragment_configlist, "patient_height");
        enterText("182");
        clickRow(R.id.patientconfigfragment_configlist, "patient_weight");
        enterText("80");
        assertEquals("24.2", subtitle(R.id.patientconfigfragment_configlist, "patient_bmi"));

        session.findViewById(R.id.patientconfigfragment_writeconfig).performClick();
        loop.waitFor(() -> session.getSupportFragmentManager().findFragmentByTag("notify_file_put_error") != null);
        assertEquals(app.getString(R.string.fileput_success_title), dialogFragment("notify_file_put_error").getArguments().getString("title"));

        SubjectInfo onDevice = new SubjectInfo(AesCipherUtil.decrypt(new String(fetch("PATINF.NPF"), StandardCharsets.UTF_16LE)));
        assertEquals("Bo Lind", onDevice.getFullName());
        assertEquals(1, onDevice.getGender());
        assertEquals("1975-03-02", SubjectInfo.dateFormat.format(onDevice.getDateOfBirth().getTime()));
        assertEquals(1.82, onDevice.getHeight(), 1e-9);
        assertEquals(80, onDevice.getWeight(), 1e-9);
        assertEquals("P-17", onDevice.getId());
    }

    @Test
    public void weightThatIsNoNumberIsRefused() throws Exception {
        clickRow(R.id.patientconfigfragment_configlist, "patient_weight");
        click("edit_disallowed", DialogInterface.BUTTON_NEGATIVE);
        enterText("heavy");
        assertEquals(app.getString(R.string.invalid_number_dialog_text, "heavy"),
                dialogFragment("dialogtag_invalid_number").getArguments().getString("prompt"));
        assertEquals("65 kg", subtitle(R.id.patientconfigfragment_configlist, "patient_weight"));
    }

    @Test
    public void configurationTabShowsTheSetupOnTheDevice() throws Exception {
        openConfigTab();
        assertTrue(subtitle(R.id.configfragment_configlist, "recording_template").startsWith("Standard PSG"));
        assertFalse(item(R.id.configfragment_configlist, "snoresound").checked);
        assertEquals(app.getString(R.string.configoverview_label_oximeter_bda_subtext, "11.11.11.11.11.11"),
                subtitle(R.id.configfragment_configlist, "oximeter_bda"));
        assertTrue(item(R.id.configfragment_configlist, "oximeter_bda").checked);
        assertEquals("M1, M2", subtitle(R.id.configfragment_configlist, "exg_references"));
        assertFalse(item(R.id.configfragment_configlist, "recording_start_automatically").checked);
        assertEquals(app.getString(R.string.not_applicable), subtitle(R.id.configfragment_configlist, "recording_start_date"));
        assertEquals(app.getString(R.string.configbattery_nimh), subtitle(R.id.configfragment_configlist, "battery_type"));
        BodySensorsView sensors = session.findViewById(R.id.configfragment_sensorsetup);
        assertEquals(1, (int) sensors.sensorFlags.get(BodySensorsView.SensorKind.EEG));
        assertEquals(1, (int) sensors.sensorFlags.get(BodySensorsView.SensorKind.Finger));
        assertEquals(0, (int) sensors.sensorFlags.get(BodySensorsView.SensorKind.Sound));
    }

    @Test
    public void changedScheduleIsWrittenToTheDevice() throws Exception {
        openConfigTab();
        clickRow(R.id.configfragment_configlist, "recording_start_automatically");
        click("edit_disallowed", DialogInterface.BUTTON_NEGATIVE);
        clickRow(R.id.configfragment_configlist, "recording_start_automatically");
        assertTrue(item(R.id.configfragment_configlist, "recording_start_automatically").checked);

        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 30);
        clickRow(R.id.configfragment_configlist, "recording_start_date");
        DatePickerDialog date = (DatePickerDialog) dialog("tag_dialogfragment");
        date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop.idle();
        clickRow(R.id.configfragment_configlist, "recording_start_time");
        TimePickerDialog time = (TimePickerDialog) dialog("tag_dialogfragment");
        time.updateTime(21, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop.idle();
        clickRow(R.id.configfragment_configlist, "recording_numberofnights");
        AlertDialog nights = dialog("tag_dialogfragment");
        nights.getListView().setItemChecked(2, true);
        nights.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop.idle();
        // another template; the schedule is kept across the switch
        DeviceSettings[] templates = configFragment().getA1Devices();
        assertTrue(templates.length > 1);
        String oldTemplate = configFragment().deviceConfig.getTemplateId();
        int other = DeviceConfigFragment.indexOfDevice(templates, oldTemplate) == 0 ? 1 : 0;
        clickRow(R.id.configfragment_configlist, "recording_template");
        AlertDialog picker = dialog("tag_dialogfragment");
        picker.getListView().setItemChecked(other, true);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop.idle();

        int logsBefore = org.robolectric.shadows.ShadowLog.getLogs().size();
        session.findViewById(R.id.configfragment_writeconfig).performClick();
        loop.waitFor(() -> session.getSupportFragmentManager().findFragmentByTag("notify_file_put_error") != null);
        assertEquals(app.getString(R.string.fileput_success_title), dialogFragment("notify_file_put_error").getArguments().getString("title"));
        // "Sync device clock" is on by default: the clock command (10) goes out after the upload, carrying local
        // time in microseconds, which the service takes as the device time (device states set that time too)
        loop.waitFor(() -> org.robolectric.shadows.ShadowLog.getLogs().stream().skip(logsBefore)
                .anyMatch(log -> log.msg.startsWith("Sent cmd 10,")));
        long localNowUs = (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) * 1000;
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().stream().skip(logsBefore)
                .filter(log -> log.msg.startsWith("LAG: Setting deviceTime as: "))
                .anyMatch(log -> Math.abs(Long.parseLong(log.msg.substring(28)) - localNowUs) <= 5_000_000));

        DeviceSettings onDevice = DeviceSettings.parseConfig(app, new String(fetch("SETUP.INI"), StandardCharsets.UTF_8));
        assertNotEquals(oldTemplate, onDevice.getTemplateId());
        assertEquals(templates[other].getTemplateId(), onDevice.getTemplateId());
        DeviceSettings.AutoRecordingSetup[] nightsOnDevice = onDevice.getStartTimes();
        assertEquals(3, nightsOnDevice.length);
        Calendar first = nightsOnDevice[0].startTime;
        assertEquals(start.get(Calendar.DAY_OF_YEAR), first.get(Calendar.DAY_OF_YEAR));
        assertEquals(21, first.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, first.get(Calendar.MINUTE));
        assertEquals(8 * 3600, nightsOnDevice[0].durationSec);
    }

    @Test
    public void longestDurationIsKeptWithoutASchedule() throws Exception {
        openConfigTab();
        clickRow(R.id.configfragment_configlist, "recording_duration");
        click("edit_disallowed", DialogInterface.BUTTON_NEGATIVE);
        clickRow(R.id.configfragment_configlist, "recording_duration");
        AlertDialog durations = dialog("tag_dialogfragment");
        durations.getListView().setItemChecked(durations.getListView().getCount() - 1, true);
        durations.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop.idle();
        int[] hours = app.getResources().getIntArray(R.array.recording_duration_hours);
        assertEquals(hours[hours.length - 1] * 3600, configFragment().deviceConfig.getStartTimes()[0].durationSec);
    }

    @Test
    public void clockIsNotSyncedWhenTheSettingIsOff() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.settingsfragment_list);
        SettingsAdapter adapter = (SettingsAdapter) list.getAdapter();
        int position = adapter.items.indexOf(adapter.findItem("sync_device_clock"));
        list.performItemClick(adapter.getView(position, null, list), position, position);
        loop.idle();
        assertFalse(ByteUtils.readBooleanSetting(app, "sync_device_clock"));
        settings.finish();

        openConfigTab();
        int logsBefore = org.robolectric.shadows.ShadowLog.getLogs().size();
        session.findViewById(R.id.configfragment_writeconfig).performClick();
        loop.waitFor(() -> session.getSupportFragmentManager().findFragmentByTag("notify_file_put_error") != null);
        fetch("SETUP.INI"); // queued behind a clock sync, had one been sent
        assertFalse(org.robolectric.shadows.ShadowLog.getLogs().stream().skip(logsBefore)
                .anyMatch(log -> log.msg.equals("Put command: 10") || log.msg.startsWith("Sent cmd 10,")));
    }

    @Test
    public void newRecordingResetsBothTabs() throws Exception {
        openConfigTab();
        DeviceConfigFragment config = configFragment();
        String oldRecordingId = config.loadedConfig.getRecordingId();
        session.findViewById(R.id.a1session_tabcontainer_patient).performClick();
        loop.idle();

        session.findViewById(R.id.patientconfigfragment_newrecording).performClick();
        click("new_recording_prompt", DialogInterface.BUTTON_POSITIVE);
        loop.waitFor(() -> session.getSupportFragmentManager().findFragmentByTag("notify_file_put_error") != null);
        assertEquals(app.getString(R.string.fileput_success_newrecording_title),
                dialogFragment("notify_file_put_error").getArguments().getString("title"));
        loop.waitFor(() -> "".equals(subtitle(R.id.patientconfigfragment_configlist, "patient_fullname")));
        assertEquals(app.getString(R.string.notset), subtitle(R.id.patientconfigfragment_configlist, "patient_weight"));

        DeviceSettings onDevice = DeviceSettings.parseConfig(app, new String(fetch("SETUP.INI"), StandardCharsets.UTF_8));
        assertNotEquals(oldRecordingId, onDevice.getRecordingId());
        SubjectInfo patientOnDevice = new SubjectInfo(AesCipherUtil.decrypt(new String(fetch("PATINF.NPF"), StandardCharsets.UTF_16LE)));
        assertEquals("", patientOnDevice.getFullName());

        session.findViewById(R.id.a1session_tabcontainer_config).performClick();
        loop.waitFor(() -> config.loadedConfig != null && onDevice.getRecordingId().equals(config.loadedConfig.getRecordingId()));
    }

    private void openConfigTab() throws Exception {
        session.findViewById(R.id.a1session_tabcontainer_config).performClick();
        loop.waitFor(() -> item(R.id.configfragment_configlist, "battery_type") != null
                && item(R.id.configfragment_configlist, "battery_type").subtitle != null
                && !item(R.id.configfragment_configlist, "battery_type").subtitle.isEmpty());
    }

    private DeviceConfigFragment configFragment() {
        return (DeviceConfigFragment) session.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DeviceConfigFragment).findFirst().get();
    }

    /** Writes a file to the demo device through the app's file transfer and drops the local copy. */
    private void put(String name, byte[] data) throws Exception {
        FileCache cache = BleManagerHolder.getInstance();
        cache.uploadFile(data, name);
        loop.waitFor(() -> cache.getOutgoingState(name).state == FileCache.FileState.TransferState.Done);
        cache.flushFile(name);
    }

    /** Reads a file from the demo device (not the local copy). */
    private byte[] fetch(String name) throws Exception {
        FileCache cache = BleManagerHolder.getInstance();
        cache.flushFile(name);
        cache.requestFile(client, name);
        loop.waitFor(() -> cache.getFileState(name).state == FileCache.FileState.TransferState.Done);
        return cache.readFile(name);
    }

    private static Calendar date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return c;
    }

    private SettingsAdapter.SettingsItem item(int listId, String key) {
        ListView list = session.findViewById(listId);
        if (list == null || !(list.getAdapter() instanceof SettingsAdapter)) {
            return null;
        }
        return ((SettingsAdapter) list.getAdapter()).findItem(key);
    }

    private String subtitle(int listId, String key) {
        SettingsAdapter.SettingsItem item = item(listId, key);
        assertNotNull(key, item);
        return item.subtitle == null ? "" : item.subtitle;
    }

    private void clickRow(int listId, String key) {
        ListView list = session.findViewById(listId);
        SettingsAdapter adapter = (SettingsAdapter) list.getAdapter();
        int position = adapter.items.indexOf(adapter.findItem(key));
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        loop.idle();
    }

    private void enterText(String text) {
        AlertDialog dialog = dialog("tag_dialogfragment");
        ((EditText) dialog.findViewById(R.id.textdialog_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loop.idle();
    }

    private DialogFragment dialogFragment(String tag) {
        loop.idle();
        DialogFragment fragment = (DialogFragment) session.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment;
    }

    private AlertDialog dialog(String tag) {
        return (AlertDialog) dialogFragment(tag).getDialog();
    }

    private void click(String tag, int button) {
        dialog(tag).getButton(button).performClick();
        loop.idle();
    }
}
