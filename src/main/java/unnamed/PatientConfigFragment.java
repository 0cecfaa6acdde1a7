/*
 * Shows a subject's name, id, gender, date of birth, height, weight, BMI and notes as a settings
 * list, lets the user edit them through dialogs, and writes them to the connected device as an
 * encrypted file. Two SubjectInfo objects are kept: loadedConfig mirrors what was last fetched
 * from or saved to the device, and patientConfig holds the edits, so hasPendingChanges is a
 * comparison of the two. The file arrives through FetchFileTask into fileFetchListener, where it
 * is decrypted and parsed, and the write button sends patientConfig back through onPauseRecording.
 * Dialog results come back through the listener interfaces keyed by item tag; each one updates
 * patientConfig and then calls onStateChanged, which redraws subtitles, buttons, overlay and
 * waiting view. Lifecycle order matters: onAttach sets the context, onCreateView the views, and
 * onActivityCreated the adapter and rows, and only after that can onStateChanged fill in
 * subtitles.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talrorex.mobile.activities.A1SessionActivity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.SettingsAdapter.SettingsItem;
import unnamed.SettingsAdapter.ItemEventListener;

/**
 * The hosting activity has to be an A1SessionActivity, since onAttach, onDetach and
 * onActivityCreated cast to it and would throw ClassCastException otherwise.
 */
public class PatientConfigFragment extends RecordingSetupFragment implements
        SingleChoiceDialogFragment.PositiveClickedListener,
        DatePickerFragment.DateSelectedListener,
        TextInputDialogFragment2.TextDialogListener,
        ConfirmDialogFragment.DialogButtonListener{
    /**
     * Application context stored in onAttach; strings, preferences and dialogs read through it, so
     * those paths rely on the fragment having been attached.
     */
    private Context appContext = null;
    private SettingsAdapter settingsAdapter = null;
    /**
     * Locale-dependent medium date format from onAttach, used only for the date-of-birth subtitle.
     */
    private java.text.DateFormat dateFormat = null;

    /**
     * Working copy that the dialogs edit; it is replaced by a copy of loadedConfig when editing
     * starts, when a new recording starts and on every refresh while the device is recording.
     */
    private SubjectInfo patientConfig = null;
    /**
     * State last read from or written to the device file; it stays null until a fetch, and
     * onResetRequired fetches while either config is null.
     */
    private SubjectInfo loadedConfig = null;
    /**
     * Labels indexed by the gender value stored in SubjectInfo, filled in populateConfigList;
     * onStateChanged skips the list refresh while this is null.
     */
    private String[] genderOptions = null;
    /**
     * Date held back while the date-of-birth checkbox is off: either the date cleared by
     * unchecking it or one parsed from an entered id, applied when the box is checked again.
     */
    private Calendar pendingDob = null;
    /**
     * Read from the "settings" preferences in onStart; with "metric" the dialogs use centimetres
     * for height, and other values are passed to UnitConverter.
     */
    private String unitsType = "metric";
    /**
     * True while the device file is awaited; onStateChanged then hides the list content behind the
     * waiting view.
     */
    private boolean loading = false;
    /**
     * Read from the activity in onActivityCreated; when true the edit overlay stays up and both
     * buttons are hidden.
     */
    private boolean isOnlineSession = false;


    private ListView configList = null;
    private ImageButton writeButton = null;
    private ImageButton newRecordingButton = null;
    private View contentView = null;
    private View waitingView = null;
    private View disableConfigOverlay = null;
    private TextView statusText = null;


    //used to store real settings items when asking for permission to edit them
    private SettingsAdapter.SettingsItem pendingItem = null;
    /**
     * Checkbox state and kind of the deferred event, replayed together with pendingItem in
     * onEditFinished.
     */
    private boolean pendingValue = false;
    private SettingsEvent pendingAction = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null
                && savedInstanceState.containsKey("patientConfig")
                &&  savedInstanceState.containsKey("loadedConfig")) {
            try {
                patientConfig = new SubjectInfo(savedInstanceState.getString("patientConfig"));
                loadedConfig = new SubjectInfo(savedInstanceState.getString("loadedConfig"));
            } catch (XmlPullParserException | IOException e) {
                // corrupt state, replaced by empty configs below
            }

            // If either parse failed, both are replaced, so the pair never mixes restored and
            // empty data.
            if(patientConfig == null || loadedConfig == null){
                try {
                    patientConfig = new SubjectInfo();
                    loadedConfig = new SubjectInfo();
                } catch (XmlPullParserException | IOException e) {
                    // ignored
                }
            }
        } else {
            //no saved state, the config has to be fetched first
            loading = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);

        View fragmentView = inflater.inflate(com.talrorex.mobile.us.R.layout.fragment_patientconfig, container, false);
        configList = (ListView) fragmentView.findViewById(com.talrorex.mobile.us.R.id.patientconfigfragment_configlist);
        writeButton = (ImageButton) fragmentView.findViewById(com.talrorex.mobile.us.R.id.patientconfigfragment_writeconfig);
        writeButton.setOnClickListener(clickListener);
        newRecordingButton = (ImageButton) fragmentView.findViewById(com.talrorex.mobile.us.R.id.patientconfigfragment_newrecording);
        newRecordingButton.setOnClickListener(clickListener);

        contentView = fragmentView.findViewById(com.talrorex.mobile.us.R.id.patientconfigfragment_content);
        waitingView = fragmentView.findViewById(com.talrorex.mobile.us.R.id.patientconfigfragment_waiting);
        disableConfigOverlay = fragmentView.findViewById(com.talrorex.mobile.us.R.id.patientconfigfragment_disable_config_overlay);
        statusText = fragmentView.findViewById(com.talrorex.mobile.us.R.id.patientconfigfragment_disable_config_text);
        onStateChanged();

        return fragmentView;
    }

    /**
     * Starting date for the picker and for checking the date-of-birth box when no other date is
     * known.
     */
    private static Calendar getDefaultDob(){
        return createEpochCalendar();
    }

    private static Calendar createEpochCalendar(){
        // Only the date fields change to 1 January 1970 (Calendar months start at 0), so the time
        // of day stays the current one.
        Calendar current = Calendar.getInstance();
        current.set(Calendar.YEAR, 1970);
        current.set(Calendar.MONTH,0);
        current.set(Calendar.DAY_OF_MONTH,1);
        return current;
    }

    /**
     * Builds the fixed rows with empty subtitles; onStateChanged fills them in later. Does nothing
     * when the fragment is not added.
     */
    private void populateConfigList(){
        if(!isAdded()){
            return;
        }

        genderOptions = SubjectInfo.getGenderLabels(appContext, SubjectInfo.LabelType.Gender);

        // These keys must match the ones read back with findItem in onStateChanged and in the
        // click and value handlers.
        List<SettingsItem> items = new ArrayList<>();
        // The header row takes only a title and a key.
        items.add(new SettingsItem(appContext.getString(com.talrorex.mobile.us.R.string.configname_patient),
                "patient_header"));
        items.add(new SettingsItem(appContext.getString(com.talrorex.mobile.us.R.string.configpatient_fullname),
                "",
                "patient_fullname"));
        items.add(new SettingsItem(appContext.getString(com.talrorex.mobile.us.R.string.configpatient_id),
                "",
                "patient_id"));
        items.add(new SettingsItem(appContext.getString(com.talrorex.mobile.us.R.string.configpatient_gender),
                "",
                "patient_gender"));
        // The date-of-birth row uses the constructor with two extra booleans; onStateChanged sets
        // its checked flag to whether a date exists, and toggling it reaches onItemCheckedChanged.
        items.add(new SettingsItem(appContext.getString(com.talrorex.mobile.us.R.string.configpatient_dob),
                "",
                false,
                "patient_dob",
                false));
        items.add(new SettingsItem(appContext.getString(com.talrorex.mobile.us.R.string.configpatient_height),
                "",
                "patient_height"));
        items.add(new SettingsItem(appContext.getString(com.talrorex.mobile.us.R.string.configpatient_weight),
                "",
                "patient_weight"));
        items.add(new SettingsItem(appContext.getString(com.talrorex.mobile.us.R.string.configpatient_bmi),
                "",
                "patient_bmi"));
        items.add(new SettingsItem(appContext.getString(com.talrorex.mobile.us.R.string.configpatient_comment),
                "",
                "patient_comment"));

        this.settingsAdapter.setItems(items);
    }

    @Override
    public void onDetach(){
        // Undoes the registerFragment call from onAttach, using the same slot 0.
        super.onDetach();
        ((A1SessionActivity)requireActivity()).unregisterFragment(0, this);
    }

    @Override
    public void onResume(){
        // onResetRequired fetches only while a config is missing, so resuming with data already
        // loaded does not fetch again.
        super.onResume();
        if(bleScanner != null){
            onResetRequired();
        }
        onStateChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);

        if(patientConfig != null && loadedConfig != null){
            bundle.putString("patientConfig", patientConfig.toXmlString());
            bundle.putString("loadedConfig", loadedConfig.toXmlString());
        }
    }

    @Override
    public void onStart(){
        // Units are read again on each start, so a change made in settings shows up on return once
        // onStateChanged reformats height and weight.
        super.onStart();
        SharedPreferences settings = appContext.getSharedPreferences("settings", 0);
        unitsType = settings.getString("units_type", "metric");
        onStateChanged();
    }

    @Override
    public void onSessionReady(){
        patientConfig = null;
        loadedConfig = null;
        pendingDob = null;
        loading = true;
        onStateChanged();
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public void onTextEntered(int requestCode, String tag, String text){
        if("patient_fullname".equals(tag)){
            patientConfig.setFullName(text);
        }else if("patient_id".equals(tag)){
            patientConfig.setId(text);
            // An id is parsed as a date only while no birth date is set, and a parsed date goes to
            // pendingDob instead of the config, so it takes effect once the date-of-birth box is
            // checked.
            if(patientConfig.getDateOfBirth() == null) {
                Calendar dob = ByteUtils.parseCalendar(text);
                if (dob != null) {
                    pendingDob = dob;
                }
            }
        }else if("patient_height".equals(tag)){
            try {
                double heightMeters = Double.parseDouble(text);
                // The value is first converted from the display unit to metric, before the
                // centimetre step below.
                heightMeters = UnitConverter.convertLength(heightMeters, unitsType, "metric");

                // metric input is given in centimeters
                if ("metric".equals(unitsType)) {
                    // For example an entered 175 becomes 1.75 here; values in other unit types
                    // skip this division.
                    heightMeters = heightMeters / 100;
                }

                patientConfig.setHeight(heightMeters);
            } catch (NumberFormatException e) {
                if (isAdded()) {
                    ConfirmDialogFragment errorCallout = ConfirmDialogFragment.newInstanceWithCancel(
                            appContext.getString(com.talrorex.mobile.us.R.string.invalid_input_title),
                            appContext.getString(com.talrorex.mobile.us.R.string.invalid_number_dialog_text, text),
                            -1,
                            "dialogtag_invalid_number",
                            false
                    );
                    errorCallout.show(requireActivity().getSupportFragmentManager(), "dialogtag_invalid_number");
                }
                Logger.w("Invalid number: %s", text);
            }
        }else if("patient_weight".equals(tag)){
            try {
                double weightInKilos = Double.parseDouble(text);
                // Unlike height, no extra scaling follows the conversion, so metric input is
                // stored as entered.
                weightInKilos = UnitConverter.convertWeight(weightInKilos, unitsType, "metric");
                patientConfig.setWeight(weightInKilos);
            } catch (NumberFormatException e) {
                if (isAdded()) {
                    ConfirmDialogFragment errorCallout = ConfirmDialogFragment.newInstanceWithCancel(
                            appContext.getString(com.talrorex.mobile.us.R.string.invalid_input_title),
                            appContext.getString(com.talrorex.mobile.us.R.string.invalid_number_dialog_text, text),
                            -1,
                            "dialogtag_invalid_number",
                            false
                    );
                    errorCallout.show(requireActivity().getSupportFragmentManager(), "dialogtag_invalid_number");
                }
                Logger.w("Invalid number: %s", text);
            }
        }else if("patient_comment".equals(tag)){
            patientConfig.setNotes(text);
        }
        // Runs after every branch, invalid numbers included, so the list always shows the stored
        // values.
        onStateChanged();
    }

    @Override
    public void onItemChosen(int requestCode, String tag, int which){
        if("patient_gender".equals(tag)){
            patientConfig.setGender(which);
        }
        onStateChanged();
    }

    @Override
    public void onTextCancelled(int requestCode, String tag){

    }

    @Override
    public void onDateSelected(int requestCode, String tag, int year, int monthOfYear, int day){
        if("patient_dob".equals(tag)){
            Calendar newDob = createEpochCalendar();
            newDob.set(Calendar.DAY_OF_MONTH, day);
            newDob.set(Calendar.MONTH, monthOfYear-1);
            newDob.set(Calendar.YEAR, year);
            patientConfig.setDateOfBirth(newDob);
        }
        onStateChanged();
    }

    @Override
    public void onStateChanged(){
        // The view part runs only once onCreateView has found the views; newRecordingButton is set
        // in the same place as the checked ones.
        if(disableConfigOverlay != null && statusText != null && writeButton != null) {
            // flag 4 of the service state marks a running recording
            boolean isDeviceRecording = (sessionListener.state & 4) > 0;
            Logger.d("patient config service state: " + sessionListener.state + " config editable: " + isReadyToRecord() + " recording: " + isDeviceRecording);
            disableConfigOverlay.setVisibility((!isOnlineSession && isReadyToRecord()) ? View.GONE : View.VISIBLE);
            statusText.setVisibility((isOnlineSession || isReadyToRecord()) ? View.GONE : View.VISIBLE);
            String statusMsg = isDeviceRecording ? appContext.getString(com.talrorex.mobile.us.R.string.config_disabled_during_recording) : appContext.getString(com.talrorex.mobile.us.R.string.config_disabled_after_recording_start);
            statusText.setText(statusMsg);
            writeButton.setVisibility((!isOnlineSession && isReadyToRecord()) ? View.VISIBLE : View.INVISIBLE);
            newRecordingButton.setVisibility((!isOnlineSession && !isDeviceRecording) ? View.VISIBLE : View.INVISIBLE);

            // While recording, every refresh overwrites edits with an XML copy of loadedConfig, so
            // the list shows what the device holds.
            if (isDeviceRecording && loadedConfig != null) {
                try {
                    patientConfig = new SubjectInfo(loadedConfig.toXmlString());
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The list part needs the adapter from onActivityCreated, a config from a fetch or
        // restore, and the labels from populateConfigList.
        if(this.settingsAdapter != null && patientConfig != null && genderOptions != null){
            this.settingsAdapter.findItem("patient_fullname").subtitle = patientConfig.getFullName();
            this.settingsAdapter.findItem("patient_id").subtitle = patientConfig.getId();
            this.settingsAdapter.findItem("patient_gender").subtitle = genderOptions[patientConfig.getGender()];
            this.settingsAdapter.findItem("patient_dob").subtitle = patientConfig.getDateOfBirth() == null ? appContext.getString(com.talrorex.mobile.us.R.string.notset) : dateFormat.format(new Date(patientConfig.getDateOfBirth().getTimeInMillis()));
            this.settingsAdapter.findItem("patient_dob").checked = patientConfig.getDateOfBirth() != null;
            // Negative height, weight or BMI stands for not set. BMI is shown with one decimal and
            // Locale.US, so the separator is a point, e.g. 22.9.
            this.settingsAdapter.findItem("patient_height").subtitle = patientConfig.getHeight() < 0 ? appContext.getString(com.talrorex.mobile.us.R.string.notset) : UnitConverter.formatHeight(appContext, patientConfig.getHeight(), unitsType);
            this.settingsAdapter.findItem("patient_weight").subtitle = patientConfig.getWeight() < 0 ? appContext.getString(com.talrorex.mobile.us.R.string.notset) : UnitConverter.formatWeight(appContext, patientConfig.getWeight(), unitsType);
            this.settingsAdapter.findItem("patient_bmi").subtitle = patientConfig.calculateBmi() < 0 ? appContext.getString(com.talrorex.mobile.us.R.string.configpatient_bminotset) : String.format(Locale.US, "%.1f", patientConfig.calculateBmi());
            this.settingsAdapter.findItem("patient_comment").subtitle = patientConfig.getNotes();

            this.settingsAdapter.notifyDataSetChanged();
        }

        // The waiting view shows while loading or syncing; content is hidden only while loading,
        // so during a sync it stays visible underneath.
        if(waitingView != null && contentView != null) {
            if (!loading && !isSyncInProgress()) {
                waitingView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
            } else {
                waitingView.setVisibility(View.VISIBLE);
                if (loading) {
                    contentView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onEditStarted(){
        try {
            if (loadedConfig != null) {
                patientConfig = new SubjectInfo(loadedConfig.toXmlString());
            } else {
                patientConfig = new SubjectInfo();
                loadedConfig = new SubjectInfo(patientConfig.toXmlString());
            }
            onStateChanged();
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasPendingChanges(){
        return loadedConfig != null && !loadedConfig.sameDataAs(patientConfig);
    }

    @Override
    public void onNewRecordingStart(){
        // Discards unsaved edits: patientConfig becomes a copy of loadedConfig again.
        onEditStarted();
    }

    @Override
    public void onResetRequired(){
        if(patientConfig == null || loadedConfig == null){
            BleManagerHolder.getInstance().requestFile(bleScanner, "PATINF.NPF");
            commandTask = new FetchFileTask( new String[]{"PATINF.NPF"}, fileFetchListener, BleManagerHolder.getInstance()).execute();
        }
    }

    @Override
    public void onPauseRecording(){
        if(patientConfig != null) {
            // without a name or an id we don't want to allow saving the object
            if (TextUtils.isEmpty(patientConfig.getFullName()) && TextUtils.isEmpty(patientConfig.getId())) {


                ConfirmDialogFragment errorCallout = ConfirmDialogFragment.newInstanceWithCancel(
                        appContext.getString(com.talrorex.mobile.us.R.string.patientconfig_save_error),
                        appContext.getString(com.talrorex.mobile.us.R.string.patientconfig_missing_name_and_id),
                        -1,
                        "invalid_config_error",
                        false);
                errorCallout.show(requireActivity().getSupportFragmentManager(), "invalid_config_error");
            } else {
                // The plaintext XML is kept for loadedConfig; only the encrypted form goes to the
                // device.
                String xml = patientConfig.toXmlString();

                try {
                    String encryptedXml = AesCipherUtil.encrypt(xml);
                    try {
                        bleScanner.syncClock();
                        // onFetchFinished decodes the file with the same UTF-16LE charset before
                        // decrypting, so both sides have to agree.
                        byte[] xmlBytes = encryptedXml.getBytes(Charsets.Utf16Le);
                        BleManagerHolder.getInstance().uploadFile(xmlBytes, "PATINF.NPF");
                        // loadedConfig follows the saved XML, which makes hasPendingChanges false
                        // and lets a later onEditStarted copy the saved values; if an earlier call
                        // in this block throws, loadedConfig keeps its old value.
                        loadedConfig = new SubjectInfo(xml);
                        startUpload(new String[]{"PATINF.NPF"}, false);
                        onStateChanged();
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                    }


                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }

                Logger.d("Patient config saved!");
            }
        }
    }

    @Override
    public void onEditFinished(){
        if(pendingAction != null && pendingItem != null){
            switch(pendingAction){
                case SettingsChanged:
                    settingsListener.onItemCheckedChanged(pendingItem, pendingValue);
                    break;
                case SettingsClicked:
                    settingsListener.onItemClicked(pendingItem);
                    break;
            }
        }
    }

    /**
     * Receives the results of the FetchFileTask started in onResetRequired.
     */
    private final FetchFileTask.FetchFileListener fileFetchListener = new FetchFileTask.FetchFileListener(){
        @Override
        public void onFetchStarted( String[] filenames){
            loading = true;
            onStateChanged();
        }

        @Override
        public void onFetchFinished( String[] filenames, byte[][] fileDatas){
            patientConfig = null;
            loadedConfig = null;

            if(fileDatas[0] != null){
                try{
                    String encryptedXml = new String(fileDatas[0], Charsets.Utf16Le);
                    String decrypted = AesCipherUtil.decrypt(encryptedXml);
                    loadedConfig = new SubjectInfo(decrypted);
                    patientConfig = new SubjectInfo(decrypted);
                } catch (GeneralSecurityException | XmlPullParserException | IOException | IllegalArgumentException  e) {
                    e.printStackTrace();
                }
            }

            // Falls back to an empty pair, with loadedConfig an XML copy so the two compare equal
            // and no changes appear pending; the error dialog is shown only while resumed.
            if(loadedConfig == null || patientConfig == null){
                try {
                    patientConfig = new SubjectInfo();
                    loadedConfig = new SubjectInfo(patientConfig.toXmlString());
                } catch (XmlPullParserException | IOException e) {
                    // ignored
                }

                if(isResumed()){
                    int errorTitle = com.talrorex.mobile.us.R.string.filefetch_fail_title;
                    int errorText = com.talrorex.mobile.us.R.string.filefetch_fail_text;
                    FileCache.FileState failState = BleManagerHolder.getInstance().getFileState("PATINF.NPF");
                    // Requested means no answer came, so the timeout text is used; Failed is shown
                    // as a missing file with a warning title; any other state keeps the generic
                    // texts.
                    switch (failState.state) {
                        case Requested:
                            errorText = com.talrorex.mobile.us.R.string.filefetch_timeout_text;
                            break;
                        case Failed:
                            errorText =  com.talrorex.mobile.us.R.string.filefetch_patientconfig_not_exists;
                            errorTitle = com.talrorex.mobile.us.R.string.filefetch_fail_warning;
                            break;
                    }
                    Context ctx = requireActivity().getApplicationContext();
                    ConfirmDialogFragment fetchTimeoutError = ConfirmDialogFragment.newInstanceWithCancel(
                            ctx.getString(errorTitle),
                            ctx.getString(errorText),
                            -1,
                            "notify_file_fetch_error",
                            false
                    );
                    fetchTimeoutError.show(getActivity().getSupportFragmentManager().beginTransaction(), "notify_file_fetch_error");
                }
            }

            // Cleared on every path, so the waiting view goes away after failures too.
            loading = false;
            onStateChanged();
        }
    };

    /**
     * The write button saves through onPauseRecording; the other button asks for a new recording
     * with request code 0.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            if(v == writeButton){
                onPauseRecording();
            }else if (v == newRecordingButton) {
                promptNewRecording(0);
            }
        }
    };

    private final ItemEventListener settingsListener = new ItemEventListener(){
        @Override
        public boolean onItemClicked(SettingsItem clickedItem){
            if (!isReadyToRecord()) {
                return true;
            }
            if(!checkEditAllowed(0)){
                pendingAction = SettingsEvent.SettingsClicked;
                pendingItem = clickedItem;
                return true;
            }
            pendingAction = null;
            pendingItem = null;
            FragmentManager fm = requireActivity().getSupportFragmentManager();
            DialogFragment dialog = null;
            String key = clickedItem.key;
            if("patient_fullname".equals(key)) {
                dialog = TextInputDialogFragment2.create(
                        appContext.getString(com.talrorex.mobile.us.R.string.configpatient_fullname),
                        patientConfig.getFullName(),
                        InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,

                        0,
                        key);
            }else if("patient_id".equals(key)){
                dialog = TextInputDialogFragment2.create(
                        appContext.getString(com.talrorex.mobile.us.R.string.configpatient_id),
                        patientConfig.getId(),
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                        0,
                        key);
            }else if("patient_gender".equals(key)){
                dialog = SingleChoiceDialogFragment.newInstance(
                        appContext.getString(com.talrorex.mobile.us.R.string.configpatient_gender),
                        patientConfig.getGender(),
                        genderOptions,
                        0,
                        key);
            }else if("patient_height".equals(key)){
                // Metres are converted to the display unit, multiplied by 100 for metric and
                // rounded: 1.754 becomes 175.4 and shows as "175". A negative, unset height leaves
                // the field empty.
                double heightInMeters = UnitConverter.convertLength(patientConfig.getHeight(), "metric", unitsType);

                if ("metric".equals(unitsType)) {
                    heightInMeters = heightInMeters * 100;
                }

                dialog = TextInputDialogFragment2.create(
                        appContext.getString(com.talrorex.mobile.us.R.string.configpatient_height_with_units, UnitConverter.getHeightUnitLabel(appContext, unitsType)),
                        patientConfig.getHeight() < 0 ? "" : String.valueOf((int)Math.round(heightInMeters)),
                        InputType.TYPE_CLASS_PHONE,
                        0,
                        key);
            }else if("patient_weight".equals(key)){
                // Weight is converted and rounded to a whole number, so 72.6 kilograms shows as
                // "73".
                double weightKilos = patientConfig.getWeight();
                weightKilos = UnitConverter.convertWeight(weightKilos, "metric", unitsType);
                dialog = TextInputDialogFragment2.create(
                        appContext.getString(com.talrorex.mobile.us.R.string.configpatient_weight_with_units, UnitConverter.getWeightUnitLabel(appContext, unitsType)),
                        patientConfig.getWeight() < 0 ? "" : String.valueOf((int)Math.round(weightKilos)),
                        InputType.TYPE_CLASS_PHONE,
                        0,
                        key);
            }else if("patient_comment".equals(key)){
                dialog = TextInputDialogFragment2.create(
                        appContext.getString(com.talrorex.mobile.us.R.string.configpatient_comment),
                        String.valueOf(patientConfig.getNotes()),
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                        0,
                        key);
            }else if("patient_dob".equals(key)){
                // The picker gets a 1-based month, e.g. Calendar month 0 becomes 1; onDateSelected
                // subtracts it again.
                Calendar currentDob = patientConfig.getDateOfBirth() != null ? patientConfig.getDateOfBirth() : getDefaultDob();
                int initYear, initMonth, initDay;
                initYear = currentDob.get(Calendar.YEAR);
                initMonth = currentDob.get(Calendar.MONTH)+1;
                initDay = currentDob.get(Calendar.DAY_OF_MONTH);
                dialog = DatePickerFragment.newInstance(
                        appContext.getString(com.talrorex.mobile.us.R.string.configpatient_dob),
                        initYear,
                        initMonth,
                        initDay,
                        0,
                        key);
            }else if("patient_edit".equals(key)){
                dialog = ConfirmDialogFragment.newInstance(appContext.getString(com.talrorex.mobile.us.R.string.configoverview_label_patientinfo),
                        appContext.getString(com.talrorex.mobile.us.R.string.configoverview_edit_patient_prompt),
                        0,
                        key);
            }
            // An unknown key is only logged, and the method still reports false.
            if(dialog != null){
                dialog.show(fm, "tag_dialogfragment");
            }else{
                Logger.w("Missing dialog implementation for %s", key);
            }
            return false;
        }
        @Override
        public boolean onItemCheckedChanged(SettingsItem changedItem, boolean value){
            if (!isReadyToRecord()) {
                return false;
            }
            if(!checkEditAllowed(0)){
                pendingAction = SettingsEvent.SettingsChanged;
                pendingItem = changedItem;
                pendingValue = value;
                return false;
            }

            pendingValue = false;
            pendingAction = null;
            pendingItem = null;

            if("patient_dob".equals(changedItem.key)){
                // Checking restores pendingDob (a date cleared earlier or parsed from the id) or
                // else 1 January 1970; unchecking moves the current date into pendingDob so
                // checking again brings it back.
                if(value){
                    if(pendingDob == null){
                        pendingDob = getDefaultDob();
                    }
                    patientConfig.setDateOfBirth(pendingDob);
                    pendingDob = null;
                }else{
                    pendingDob = patientConfig.getDateOfBirth();
                    patientConfig.setDateOfBirth(null);
                }
            }
            onStateChanged();
            return true;
        }
    };

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.appContext = context.getApplicationContext();
        ((A1SessionActivity)context).registerFragment(0, this);
        this.dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
    }

    @Override
    public void onActivityCreated(Bundle savedState){
        super.onActivityCreated(savedState);

        this.settingsAdapter = new SettingsAdapter(
                getActivity(),
                com.talrorex.mobile.us.R.layout.cell_settingsitem,
                com.talrorex.mobile.us.R.id.cell_settings_text,
                com.talrorex.mobile.us.R.id.cell_settings_subtext,
                com.talrorex.mobile.us.R.id.cell_settings_img,
                com.talrorex.mobile.us.R.id.cell_settings_checkbox,
                com.talrorex.mobile.us.R.layout.cell_settingsheader,
                com.talrorex.mobile.us.R.id.cell_settingsheader_text,
                settingsListener);
        this.configList.setAdapter(this.settingsAdapter);
        this.configList.setOnItemClickListener(settingsAdapter.itemClickListener);
        isOnlineSession = ((A1SessionActivity)requireActivity()).isOnlineMode();
        populateConfigList();
        onStateChanged();
    }
}
