/*
 * Drives a biocalibration screen. It fetches a list of calibration procedures from the device,
 * falling back to a bundled raw resource, and fills a template spinner and a step spinner. It then
 * shows the current step's instructions and expected result. The selected template name and step
 * index live in the hosting A1SessionActivity, so methods re-read them and look the template up
 * with findTemplate. Spinner selections and next/previous clicks go through setBiocalQuestion,
 * which stores the index and checks the step's signals. Device state changes and incoming packets
 * post back to handler2 and end in updateUi.
 */
package unnamed;

import android.content.Context;
import androidx.core.content.ContextCompat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrorex.mobile.activities.A1SessionActivity;
import com.talrorex.mobile.us.R;
import com.talrorex.mobile.views.TraceContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class BiocalFragment extends SignalTraceFragment {
    /**
     * Handler bound to the looper of the thread that constructs the fragment; deferred spinner
     * wiring, status checks, question retries and packet-driven UI refreshes are all posted here.
     */
    public Handler handler2 = new Handler();
    /**
     * Application context captured in onAttach; onCreateView builds both adapters and the spinner
     * colour from it, so it must be set before the view is created, which the fragment lifecycle
     * order ensures.
     */
    public Context appContext2 = null;
    public TextView instructionsText;
    public TextView instructionsLabel;
    public TextView expectedResultsText;
    public TextView expectedResultsLabel;
    public Spinner testSpinner;
    public Spinner templateSpinner;
    public View waitingView;
    public View contentView;
    public View notStartedView;
    public View nextButton;
    public View previousButton;
    public Button startRecordingButton;
    public Button scoreEventButton;
    /**
     * Set in onCreate; messageListener is added to it in onResume and removed in onPause.
     */
    public PacketDispatcher socketClient = null;
    public ItemListAdapter testAdapter;
    public MultiFieldArrayAdapter<String> templateAdapter;
    /**
     * Size of the activity's checked-question set last applied to testAdapter.
     * markConnectedDevices redraws only when the size differs, and populateSpinners resets it to 0
     * so freshly replaced items get their ticks again.
     */
    public int checkedDeviceCount = 0;

    /**
     * Null until a fetch finishes with parseable data; while null, updateUi shows only the waiting
     * view and the lookups in this class return early.
     */
    public Procedure[] biocalTemplates = null;

    public final FetchFileTask.FetchFileListener templateListener = new FetchFileTask.FetchFileListener() {
        @Override
        public void onFetchStarted(String[] requestedFiles) {
            // A fetch only starts while biocalTemplates is null, so updateUi keeps the waiting
            // view up here.
            updateUi();
        }

        @Override
        public void onFetchFinished(String[] loadedFiles, byte[][] fileContents) {
            // Only the "BIOCAL.GZ" entry is used. populateSpinners still runs afterwards, and it
            // returns early while biocalTemplates is null.
            for (int i = 0; i < loadedFiles.length; i++) {
                if ("BIOCAL.GZ".equals(loadedFiles[i])) {
                    byte[] content = fileContents[i];

                    Procedure[] loadedBiocalTemplates = null;
                    try {
                        // Parse failures are logged and leave loadedBiocalTemplates null, which
                        // sends control into the bundled-resource fallback below.
                        loadedBiocalTemplates = Procedure.parse(content);
                    } catch (XmlPullParserException | IOException e) {
                        Logger.warn("Error when parsing incoming biocal templates");
                        e.printStackTrace();
                    }

                    if (loadedBiocalTemplates == null) {
                        Logger.notice("Did not get biocal templates from device, using default instead");
                        try {
                            // The fallback reads the raw biocal resource as UTF-8 text and parses
                            // it with parseProcedures; if this also fails, biocalTemplates keeps
                            // its previous value.
                            String biocalXml = ByteUtils.readText(getResources().openRawResource(R.raw.biocal), Charsets.Utf8);
                            loadedBiocalTemplates = Procedure.parseProcedures(biocalXml);
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                        }
                    }

                    if (loadedBiocalTemplates != null) {
                        Logger.info("setting curBiocalTemplates: %s", loadedBiocalTemplates.length);
                        biocalTemplates = loadedBiocalTemplates;

                        // selectBiocalTemplate is given every template name, in the same order as
                        // biocalTemplates.
                        String[] templateNames = new String[biocalTemplates.length];
                        for (int j = 0; j < templateNames.length; j++) {
                            templateNames[j] = biocalTemplates[j].getName();
                        }

                        ((A1SessionActivity) getActivity()).selectBiocalTemplate(templateNames);
                    }
                }
            }

            populateSpinners();
        }
    };

    /**
     * handleBloMessage runs on whichever thread delivers the packet and posts its UI refresh to
     * handler2.
     */
    public final PacketDispatcher.PacketListener messageListener = message -> {
        handleBloMessage(message);
    };

    public final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (parent == testSpinner) {
                // The spinner already shows pos, so changeSpinner is false and the test spinner
                // isn't reselected.
                setBiocalQuestion(pos, 0, false);
            } else if (parent == templateSpinner) {
                if (getActivity() == null) {
                    return;
                }

                Logger.info("biocalTemplate: Setting spinner position to %d", pos);

                // pos indexes biocalTemplates directly, so the template adapter must list the same
                // names in the same order; populateSpinners fills it straight from
                // biocalTemplates to keep them aligned.
                Procedure curBiocalTemplateWithIndex = biocalTemplates[pos];
                final String template = curBiocalTemplateWithIndex.getName();

                // Reselecting the current template only leads to updateUi; a different one is
                // stored in the activity, resets the step to 0 and rebuilds both spinners for the
                // new template's steps.
                if (!template.equals(((A1SessionActivity) getActivity()).getBiocalTemplate())) {
                    Logger.info("biocalTemplate: Changed template");
                    ((A1SessionActivity) getActivity()).setBiocalTemplate(template);
                    setBiocalQuestion(0, 0, false);
                    populateSpinners();
                }
            }

            updateUi();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public final View.OnClickListener clickListener2 = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final A1SessionActivity parentActivity = (A1SessionActivity) getActivity();

            if (parentActivity == null) {
                Logger.info("clickListener: parentActivity was null");
                return;
            }

            // Clicks are ignored until templates are loaded and the activity's template name
            // matches one of them.
            final Procedure curBiocalTemplateWithIndex = findTemplate(parentActivity.getBiocalTemplate());
            if (curBiocalTemplateWithIndex == null) {
                Logger.info("clickListener: curbiocalTemplateWithIndex() was null, biocal name: %s", parentActivity.getBiocalTemplate());
                return;
            }

            final int curBiocalQuestionIndex = parentActivity.getBiocalQuestion();
            final BiocalQuestion[] curBiocalQuestions = curBiocalTemplateWithIndex.getSteps();

            // Next and previous pass changeSpinner true so the test spinner follows. Indices past
            // either end are ignored by setBiocalQuestion apart from button states.
            if (v == getNextView()) {
                setBiocalQuestion(curBiocalQuestionIndex + 1, 0, true);
                updateUi();
            } else if (v == getPreviousView()) {
                setBiocalQuestion(curBiocalQuestionIndex - 1, 0, true);
                updateUi();
            } else if (v == getStartRecordingButton()) {
                bleScanner.startRecording();
            } else if (v == getScoreEventButton()) {
                // Scoring sends the current step serialized by toTruncatedBytes with a limit of
                // 256; the index is taken straight from the activity.
                byte[] bytes = curBiocalQuestions[curBiocalQuestionIndex].toTruncatedBytes(256);
                bleScanner.sendMessageBytes(bytes);
            }

            updateUi();
        }
    };

    @Override
    public DeviceServiceClient.DeviceCallback createScanListener() {
        // The same sessionListener instance is returned on every call; updateUi reads its state
        // field to choose between the content and not-started views.
        return sessionListener;
    }

    public final DeviceServiceClient.DeviceCallback sessionListener = new DeviceServiceClient.DeviceCallback() {
        @Override
        public void onStateChanged(int state, String serial) {
            super.onStateChanged(state, serial);
            // The flag check and the view work are posted to handler2 rather than done inside the
            // callback.
            postStatusCheck(state);
        }

        @Override
        public void onDevicesConnected(int state, String label, String type, String serial) {
            super.onDevicesConnected(state, label, type, serial);
            postStatusCheck(state);
        }
    };

    /**
     * Creates the fragment with an empty arguments Bundle; no arguments are read back in this
     * class.
     */
    public static BiocalFragment newInstance() {
        final BiocalFragment fragment = new BiocalFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        socketClient = ManagerHolder.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_biocalibration, container, false);

        // Fields inherited from SignalTraceFragment are bound here alongside this class's own
        // views.
        timeSpinner = (Spinner) v.findViewById(R.id.biocal_timespinner);
        signalSpinner = (Spinner) v.findViewById(R.id.biocal_signalspinner);
        traceView = (TraceContainer) v.findViewById(R.id.biocal_signalview);
        btnAutofit = (ImageButton) v.findViewById(R.id.biocal_autofit);
        btnDefaultfit = (ImageButton) v.findViewById(R.id.biocal_defaultfit);
        waitingView = v.findViewById(R.id.biocal_waiting);
        contentView = v.findViewById(R.id.biocal_content);
        notStartedView = v.findViewById(R.id.biocal_recording_not_started);
        instructionsText = (TextView)v.findViewById(R.id.biocal_instructions);
        instructionsLabel = (TextView)v.findViewById(R.id.biocal_label_instructions);
        expectedResultsText = (TextView)v.findViewById(R.id.biocal_expectedresults);
        expectedResultsLabel = (TextView)v.findViewById(R.id.biocal_label_expectedresults);
        nextButton = v.findViewById(R.id.biocal_button_next);
        previousButton = v.findViewById(R.id.biocal_button_previous);
        startRecordingButton = (Button)v.findViewById(R.id.biocal_start_recording);
        scoreEventButton = (Button)v.findViewById(R.id.biocal_scoreevent_button);
        testSpinner = (Spinner)v.findViewById(R.id.biocal_spinner_whichtest);
        templateSpinner = (Spinner)v.findViewById(R.id.biocal_spinner_which_testtemplate);

        nextButton.setOnClickListener(clickListener2);
        // Starts disabled; setBiocalQuestion enables it once a position above zero is set.
        previousButton.setEnabled(false);
        previousButton.setOnClickListener(clickListener2);
        startRecordingButton.setOnClickListener(clickListener2);
        scoreEventButton.setOnClickListener(clickListener2);

        // testAdapter rows carry a text view and a tick icon; populateSpinners supplies the items
        // later through replaceItems.
        testAdapter = new ItemListAdapter(appContext2, R.layout.cell_biocalitem_dropdown, R.id.cell_biocal_text, R.id.cell_biocal_tick, R.layout.cell_biocalitem, R.id.cell_biocal_text, R.id.cell_biocal_tick);
        testSpinner.setAdapter(testAdapter);

        templateAdapter = new MultiFieldArrayAdapter<String>(appContext2, R.layout.simplespinner, R.id.simplespinner_textview, R.layout.spinnerfront_biocaltemplate, new int[]{R.id.spinnerfront_biocaltemplate_text}, R.id.spinnerfront_biocaltemplate_image);
        templateSpinner.setBackgroundColor(ContextCompat.getColor(appContext2, R.color.transparent));
        templateSpinner.setAdapter(templateAdapter);

        // Before templates load, this shows the waiting view.
        updateUi();

        // Spinner listeners are attached in a later handler2 message rather than during inflation,
        // after both adapters are set.
        handler2.post(() -> attachSpinnerListeners());

        return v;
    }

    /**
     * Linear scan by exact name. Returns null when templates aren't loaded or nothing matches.
     * With duplicate names the last match wins, because the loop doesn't stop early.
     */
    public final Procedure findTemplate(final String name) {
        Procedure result = null;
        if (biocalTemplates == null) {
            return null;
        }

        for (Procedure template: biocalTemplates) {
            if (template.getName().equals(name)) {
                result = template;
            }
        }

        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        ((A1SessionActivity) getActivity()).unregisterFragment(3, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addListener in onResume, so packets aren't handled while the fragment is
        // paused.
        socketClient.removeListener(messageListener);
    }

    /**
     * The first call requests BIOCAL.GZ from the device and starts a FetchFileTask whose result
     * arrives in templateListener. Later calls, with templates already held, only rebuild the
     * spinners.
     */
    public final void loadBiocalTemplates() {
        if (biocalTemplates == null) {
            BleManagerHolder.getInstance().requestFile(bleScanner, "BIOCAL.GZ");

            commandTask = new FetchFileTask(new String[]{ "BIOCAL.GZ" }, templateListener, BleManagerHolder.getInstance()).execute();
        } else {
            populateSpinners();
        }
    }

    /**
     * Rebuilds both spinners from biocalTemplates and the activity's stored template name and
     * step. The template spinner is filled even when the stored name matches nothing; the step
     * spinner is only rebuilt when it does.
     */
    public final void populateSpinners() {
        if (biocalTemplates == null) {
            Logger.info("populateSpinners(): biocalTemplates was null");
            return;
        }

        A1SessionActivity parentActivity = (A1SessionActivity)getActivity();

        if (parentActivity == null) {
            Logger.info("populateSpinners(): getActivity() returned null");
            return;
        }

        final String biocalTemplate = parentActivity.getBiocalTemplate();
        Procedure curBiocalTemplateWithIndex = findTemplate(biocalTemplate);
        // Stays 0 when the stored name isn't found, so the first template is shown selected.
        int selectedIndex = 0;

        // Listeners are removed while adapters and selections change and are restored near the
        // end, because itemSelectedListener, on a template change, calls setBiocalQuestion and
        // populateSpinners itself.
        testSpinner.setOnItemSelectedListener(null);
        templateSpinner.setOnItemSelectedListener(null);

        Logger.info("biocalTemplate: populating adapter");

        // populateSpinners adapter for which-biocalTemplate spinner
        templateAdapter.clear();
        for (int i = 0; i < biocalTemplates.length; i++) {
            Procedure biocalTemplateWithIndex = biocalTemplates[i];
            templateAdapter.add(biocalTemplateWithIndex.getName());

            if (biocalTemplateWithIndex.getName().equals(biocalTemplate)) {
                selectedIndex = i;
            }
        }

        Logger.info("biocalTemplate: Added %d items to which-template spinner", biocalTemplates.length);

        if (curBiocalTemplateWithIndex == null) {
            Logger.info("Could not find biocal template, name: %s", biocalTemplate);
            return;
        }

        // populateSpinners adapter for which-test spinner
        final BiocalQuestion[] curBiocalQuestions = curBiocalTemplateWithIndex.getSteps();
        final ArrayList<ItemListAdapter.ListItem> testItems = new ArrayList<>(curBiocalQuestions.length);
        for (BiocalQuestion question : curBiocalQuestions) {
            // Each step's guid string becomes the item tag, which markConnectedDevices looks up to
            // set the tick icon; -1 is passed as the initial icon.
            ItemListAdapter.ListItem testItem = new ItemListAdapter.ListItem(question.instructions, question.guid.toString(), -1);
            testItems.add(testItem);
        }

        Logger.info("biocalTemplate: Added %d items to which-test spinner", curBiocalQuestions.length);

        testAdapter.replaceItems(testItems);

        // Forces markConnectedDevices to reapply ticks to the replaced items even if the checked
        // set's size didn't change.
        checkedDeviceCount = 0;
        markConnectedDevices();

        Logger.info("biocalTemplate: Setting selected template index to %d, selected test index: %d", selectedIndex, parentActivity.getBiocalQuestion());

        templateSpinner.setSelection(selectedIndex);
        // The stored step index is applied as is; it isn't checked against the new step count
        // here.
        testSpinner.setSelection(parentActivity.getBiocalQuestion());

        templateSpinner.setOnItemSelectedListener(itemSelectedListener);
        testSpinner.setOnItemSelectedListener(itemSelectedListener);

        updateUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        socketClient.addListener(messageListener);
        loadBiocalTemplates();
    }

    /**
     * Moves to step pos of the current template. Button states are set for any pos, but storing
     * the index, moving the spinner and checking signals only happen when 0 <= pos < step count.
     * Example with 5 steps: pos 4 enables previous and disables next; pos 5 does the same to the
     * buttons and changes nothing else. retryAttempt counts the delayed retries made when no
     * signals match.
     */
    public final void setBiocalQuestion(final int pos, final int retryAttempt, final boolean changeSpinner) {
        Logger.info("setBiocalQuestion(%d, %d, %b)", pos, retryAttempt, changeSpinner);

        A1SessionActivity parentActivity = (A1SessionActivity)getActivity();

        if (parentActivity == null) {
            Logger.info("setBiocalQuestion() parentActivity was null");
            return;
        }

        String biocalTemplateName = parentActivity.getBiocalTemplate();
        Procedure curBiocalTemplateWithIndex = findTemplate(biocalTemplateName);

        if (curBiocalTemplateWithIndex == null) {
            Logger.info("setBiocalQuestion() biocalTemplateWithIndex is null, (template name: %s), aborting", biocalTemplateName);
            return;
        }

        BiocalQuestion[] curBiocalQuestions = curBiocalTemplateWithIndex.getSteps();
        nextButton.setEnabled(pos < curBiocalQuestions.length - 1);
        previousButton.setEnabled(pos > 0);

        if (pos > -1 && curBiocalQuestions.length > pos) {
            parentActivity.setBiocalQuestion(pos);

            if (changeSpinner) {
                testSpinner.setOnItemSelectedListener(null);
                // The listener is detached around this programmatic setSelection and reattached
                // afterwards, the same pattern populateSpinners uses.
                testSpinner.setSelection(pos, true);
                testSpinner.setOnItemSelectedListener(itemSelectedListener);
            }

            BiocalQuestion biocalQuestion = curBiocalQuestions[pos];
            // All signals from the repository, subject to showAllSignals, are narrowed to those in
            // the step's signalGroups.
            Sensor[] allSignals = loadSignals(SignalRepositoryHolder.getInstance(), showAllSignals);
            Sensor[] biocalQuestionSignals = Procedure.filterSignals(allSignals, biocalQuestion.signalGroups);
            // Holds the channel ids of the signals in the step's signal groups. An empty
            // array triggers the retry below.
            int[] chosenDevices = new int[biocalQuestionSignals.length];

            for (int i = 0; i < biocalQuestionSignals.length; i++) {
                chosenDevices[i] = biocalQuestionSignals[i].getCount();
            }

            Logger.info("Setting checked signals, length: %d, available length: %d, retryAttempts: %d", chosenDevices.length, allSignals.length, retryAttempt);

            // restoreCheckedItems receives the chosen ids even when the array is empty.
            restoreCheckedItems(chosenDevices);

            // Signals may not be available yet; retry a few times
            if (chosenDevices.length == 0 && retryAttempt < 3) {
                // Attempts 0, 1 and 2 each schedule one more try after 1000 ms, so there are at
                // most four calls in total; retrySetQuestion drops the retry if the step changed
                // meanwhile.
                handler2.postDelayed(() -> retrySetQuestion(pos, retryAttempt, changeSpinner), 1000);
            }
        } else {
            Logger.info("Not setting biocal question to %d, cur template: %s", pos, parentActivity.getBiocalTemplate());
        }
    }

    private void attachSpinnerListeners() {
        testSpinner.setOnItemSelectedListener(itemSelectedListener);
        templateSpinner.setOnItemSelectedListener(itemSelectedListener);
    }

    /**
     * Runs a delayed retry only if the activity is still present and its stored step still equals
     * pos, so a retry never overrides a step the user has moved to.
     */
    private void retrySetQuestion(final int pos, final int retryAttempt, final boolean changeSpinner) {
        final A1SessionActivity parentActivity = (A1SessionActivity) getActivity();
        if (parentActivity == null) {
            return;
        }

        final int currentQuestion = parentActivity.getBiocalQuestion();
        if (pos != currentQuestion) {
            return;
        }

        setBiocalQuestion(pos, retryAttempt + 1, changeSpinner);
    }

    /**
     * Defers the flag check to handler2; both sessionListener callbacks use it.
     */
    public final void postStatusCheck(final int flags) {
        handler2.post(() -> onStatusFlags(flags));
    }

    private void onStatusFlags(final int flags) {
        if (isAdded()) {
            // Bit value 4 is the same test updateUi uses to show the content view. When it is set,
            // the stored step is reapplied, so its signals are checked again and the spinner
            // follows.
            if ((flags & 4) > 0) {
                final int index = ((A1SessionActivity) getActivity()).getBiocalQuestion();
                setBiocalQuestion(index, 0, true);
            }
        }

        updateUi();
    }

    /**
     * Chooses which of the waiting, content and not-started views is visible, then fills in the
     * current step's text. Returns early until onCreateView has bound the views. Waiting is shown
     * while biocalTemplates is null; otherwise bit value 4 of the listener state picks content
     * over not-started.
     */
    public final void updateUi() {
        if (contentView == null || notStartedView == null || waitingView == null) {
            return;
        }

        if (biocalTemplates == null) {
            waitingView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            notStartedView.setVisibility(View.GONE);
        } else {
            waitingView.setVisibility(View.GONE);

            final int flags = createScanListener().state;
            if ((flags & 4) > 0) {
                contentView.setVisibility(View.VISIBLE);
                notStartedView.setVisibility(View.GONE);

                A1SessionActivity parentActivity = (A1SessionActivity) getActivity();

                if (parentActivity == null) {
                    Logger.info("updateUI(): parentActivity was null");
                    return;
                }

                Procedure curBiocalTemplateWithIndex = findTemplate(parentActivity.getBiocalTemplate());

                if (curBiocalTemplateWithIndex == null) {
                    Logger.info("updateUI(): biocalTemplateWithIndex was null, biocalTemplate name: %s", parentActivity.getBiocalTemplate());
                    return;
                }

                final BiocalQuestion[] biocalQuestions = curBiocalTemplateWithIndex.getSteps();
                int pos = parentActivity.getBiocalQuestion();

                // Only the upper bound is checked; an index at or beyond the template's step count
                // clears the texts instead.
                if (biocalQuestions.length > parentActivity.getBiocalQuestion()) {
                    BiocalQuestion question = biocalQuestions[pos];

                    // Empty instructions or an empty expected result hide both the text and its
                    // label.
                    instructionsText.setVisibility(question.instructions.length() > 0 ? View.VISIBLE : View.GONE);
                    instructionsLabel.setVisibility(question.instructions.length() > 0 ? View.VISIBLE : View.GONE);
                    instructionsText.setText(question.instructions);

                    expectedResultsText.setVisibility(question.expectedResult.length() > 0 ? View.VISIBLE : View.GONE);
                    expectedResultsLabel.setVisibility(question.expectedResult.length() > 0 ? View.VISIBLE : View.GONE);
                    expectedResultsText.setText(question.expectedResult);

                    markConnectedDevices();
                } else {
                    instructionsText.setText("");
                    expectedResultsText.setText("");
                }
            } else {

                contentView.setVisibility(View.GONE);
                notStartedView.setVisibility(View.VISIBLE);
            }

            if (isAdded()) {
                // The template spinner's front view shows the activity's stored template name,
                // independent of the spinner's selection.
                templateAdapter.setTextValues(new String[]{((A1SessionActivity) getActivity()).getBiocalTemplate()});
            }
        }
    }

    /**
     * Sets the tick icon on test items whose tag matches a checked question id from the activity.
     * The work is skipped when the set's size equals checkedDeviceCount. Icons are only set here,
     * never cleared, so ticks reset only when populateSpinners replaces the items.
     */
    public final void markConnectedDevices() {
        if (isAdded()) {
            A1SessionActivity parentActivity = (A1SessionActivity) getActivity();
            final Set<UUID> checkedQuestions = parentActivity.getCheckedQuestions();
            if (checkedQuestions.size() != checkedDeviceCount) {
                for (UUID questionId : checkedQuestions) {
                    ItemListAdapter.ListItem testItem = testAdapter.getItemByTag(questionId.toString());
                    if (testItem != null) {
                        testItem.iconRes = R.drawable.bluetick_small;
                    }
                }

                testAdapter.notifyDataSetChanged();
                checkedDeviceCount = checkedQuestions.size();
            }
        }
    }

    private View getNextView() {
        return nextButton;
    }

    private View getPreviousView() {
        return previousButton;
    }

    private Button getStartRecordingButton() {
        return startRecordingButton;
    }

    private Button getScoreEventButton() {
        return scoreEventButton;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The application context is kept rather than the activity and is later used to build the
        // adapters.
        appContext2 = context.getApplicationContext();

        // Registered under id 3; onDetach unregisters with the same id.
        if (context instanceof A1SessionActivity) {
            ((A1SessionActivity) context).registerFragment(3, this);
        } else {
            Logger.warn("onAttach context not an instance of A1SessionActivity");
        }
    }

    /**
     * Parses a packet as UTF-8 JSON. Type 1 carries in d a field e, which is logged, and a field g
     * holding a UUID string, which is added to the activity's checked questions. Malformed JSON, a
     * bad UUID or missing pieces are caught and printed, and the UI refresh is posted to handler2
     * in every case.
     */
    private void handleBloMessage(PacketDispatcher.TimedPacket message) {
        try {
            String msgs = new String(message.data, Charsets.Utf8);
            JSONObject msgJson = new JSONObject(msgs);
            int msgType = msgJson.getInt("t");
            if (msgType == 1) {
                JSONObject msgData = msgJson.getJSONObject("d");
                String data = msgData.getString("e");
                String idstr = msgData.getString("g");
                UUID id = UUID.fromString(idstr);
                if (isAdded()) {
                    ((A1SessionActivity) getActivity()).addCheckedQuestion(id);
                }

                Logger.info("Received blo, msg: %s", data);
            }
        } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
        }

        handler2.post(() -> updateUiDeferred());
    }

    private void updateUiDeferred() {
        updateUi();
    }
}
