/*
 * Holds device discovery and connection state as LiveData and drives a DeviceServiceClient through
 * connecting to one device. Scan results enter through addOrUpdateDevice into a map keyed by bda,
 * and getVisibleDevices filters that map by onlineMode. The map is edited in place, so changeCount
 * is the change signal observers get. connectToDevice resets state, records the link kind in
 * SharedPreferences, binds a fresh client wired to consoleCallback, and starts a connection chosen
 * by device type. The callback feeds progress, stateCode, attachState and connectionStep, and
 * accepts console replies only when consoleState names the request that asked for them.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceViewModel extends AndroidViewModel {
    /**
     * Known devices keyed by bda; only the constructor calls setValue on it, so later edits to the
     * map notify no observer of this LiveData and changeCount carries the change instead.
     */
    public final MutableLiveData<Map<String, NoxDevice>> devices = new MutableLiveData<>();
    public final MutableLiveData<Boolean> demoMode = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> onlineMode = new MutableLiveData<>(false);
    /**
     * Bumped by addOrUpdateDevice, setDemoMode and refreshOnlineMode whenever the device list or
     * its filter changes.
     */
    public final MutableLiveData<Integer> changeCount = new MutableLiveData<>(0);
    /**
     * Incremented once per state-change, attach or console-status callback; resetStates leaves it
     * unchanged.
     */
    public final MutableLiveData<Integer> connectionStep = new MutableLiveData<>(0);
    public final MutableLiveData<Boolean> connecting = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> waiting = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> ready = new MutableLiveData<>(false);
    public final MutableLiveData<DeviceServiceClient> consoleService = new MutableLiveData<>(null);
    /**
     * Holds the stateCode seen before the latest onStateChanged call, so it lags stateCode by one
     * event.
     */
    public final MutableLiveData<Integer> progress = new MutableLiveData<>(0);
    public final MutableLiveData<Integer> stateCode = new MutableLiveData<>(0);
    public final MutableLiveData<Integer> attachState = new MutableLiveData<>(0);
    public final MutableLiveData<String> serial = new MutableLiveData<>("");
    public final MutableLiveData<NoxDevice> selectedDevice = new MutableLiveData<>(null);
    /**
     * Names the outstanding console request; onConsoleResponse accepts a reply only when it
     * matches the request named here.
     */
    public final MutableLiveData<ConsoleState> consoleState = new MutableLiveData<>(ConsoleState.Off);
    public final MutableLiveData<StreamConfigParser.Endpoint> commandData = new MutableLiveData<>(null);
    public final MutableLiveData<StreamConfigParser.Endpoint> dataStream = new MutableLiveData<>(null);
    public final MutableLiveData<StreamConfigParser.Endpoint> adcData = new MutableLiveData<>(null);
    public final MutableLiveData<ConsoleStatus> channelInfo = new MutableLiveData<>(null);
    public final MutableLiveData<JSONObject> consoleData = new MutableLiveData<>(null);
    public final MutableLiveData<ConnectionState> connectionState = new MutableLiveData<>(ConnectionState.Off);


    /**
     * Changed only through setConnectionState and resetStates here; none of the callbacks move it.
     */
    public enum ConnectionState {
        Off,
        WaitingForWakeup,
        WaitingForRecorderConnection,
        WaitingForConfiguration,
        WaitingForAppConnection,
        Done,
    }

    public enum ConsoleState {
        Off,
        StartedConsoleConnection,
        ConsoleStatusRequested,
        AdcChannelInfoRequested
    }

    /**
     * Unboxes the value; progress, attachState and stateCode start at 0 and resetStates sets them
     * back to 0 rather than null, so these int getters do not hit a null.
     */
    public int getProgress() {
        return progress.getValue();
    }

    public LiveData<StreamConfigParser.Endpoint> getAdcData() {
        return adcData;
    }

    public LiveData<StreamConfigParser.Endpoint> getCommandData() {
        return commandData;
    }

    public LiveData<ConsoleStatus> getChannelInfo() {
        return channelInfo;
    }

    public LiveData<StreamConfigParser.Endpoint> getDataStream() {
        return dataStream;
    }

    public LiveData<DeviceServiceClient> getConsoleService() {
        return consoleService;
    }

    public int getAttachState() {
        return attachState.getValue();
    }

    public LiveData<Integer> getChangeCount() {
        return changeCount;
    }

    public String getSerial() {
        return serial.getValue();
    }

    /**
     * NOT_NOX devices are ignored; otherwise the entry under dev.bda is stored or replaced, and
     * changeCount moves only when NoxDevice.isSameDevice says the stored device differs, so
     * repeated identical scan results cause no refresh.
     */
    public void addOrUpdateDevice(NoxDevice dev) {
        if (dev.deviceType == NoxDevice.DeviceType.NOT_NOX) {
            return;
        }

        // Non-null because the constructor seeds a LinkedHashMap; replacing an existing bda keeps
        // that device's original position.
        Map<String, NoxDevice> map = devices.getValue();

        NoxDevice existingDevice;
        existingDevice = map.get(dev.bda);

        boolean changed = true;
        if (existingDevice != null
                && NoxDevice.isSameDevice(dev, existingDevice)) {
            changed = false;
        } else {
            map.put(dev.bda, dev);
        }

        if (changed) {
            incrementChangeCount();
        }
    }

    /**
     * Read-modify-write of the current value, e.g. 4 becomes 5; setValue must run on the main
     * thread.
     */
    public final void advanceConnectionStep() {
        int step = getConnectionStep().getValue();
        connectionStep.setValue(step + 1);
    }

    public final void incrementChangeCount() {
        int count = getChangeCount().getValue();
        changeCount.setValue(count + 1);
    }

    public LiveData<Boolean> getWaiting() {
        return waiting;
    }

    public LiveData<Boolean> getConnecting() {
        return connecting;
    }

    public LiveData<Boolean> getOnlineMode() {
        return onlineMode;
    }

    public LiveData<Boolean> getReady() {
        return ready;
    }

    public LiveData<Boolean> getDemoMode() {
        return demoMode;
    }

    /**
     * Requires consoleService, as set by connectToDevice; the reply is handled only while
     * consoleState is AdcChannelInfoRequested and cmdType is 14, and it must carry kvdb_key
     * adc_channelinfo.
     */
    public void requestAdcChannelInfo(int adcSerial) {
        JSONObject object = new JSONObject();
        try {
            object.put("key", "adc_channelinfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON text {"key":"adc_channelinfo"} is sent as UTF-8 bytes.
        byte[] payload = object.toString().getBytes(Charsets.Utf8);
        int rdaTag = SerialPacket.hashString("user");
        SerialPacket packet = new SerialPacket(14, 0,
                -1, rdaTag, adcSerial, payload);

        // State is set before the command goes out so a reply delivered at once is already
        // matched.
        consoleState.setValue(ConsoleState.AdcChannelInfoRequested);
        consoleService.getValue().issueConsoleCommand(packet);
    }

    /**
     * Sends an empty JSON object built by SerialPacket.fromJson; the state switch precedes sending
     * for the same reason as in requestAdcChannelInfo, and a reply with status 0 fills the
     * endpoint LiveData.
     */
    public void requestConsoleState(String tagType) {
        Logger.debug("requestConsoleState: %s", tagType);
        setConsoleState(ConsoleState.ConsoleStatusRequested);
        JSONObject payload = new JSONObject();
        SerialPacket p = SerialPacket.fromJson(1,
                payload, "user", tagType);
        consoleService.getValue().issueConsoleCommand(p);
    }

    /**
     * Returns connection flags, codes and endpoints to idle and tears down any client;
     * consoleState, consoleData, selectedDevice, serial, connectionStep and changeCount keep their
     * values.
     */
    public void resetStates() {
        int zero = 0;

        Logger.error("resetStates");
        setConnecting(false);
        setWaiting(false);
        setReady(false);
        progress.setValue(zero);
        stateCode.setValue(zero);
        attachState.setValue(zero);
        adcData.setValue(null);
        commandData.setValue(null);
        channelInfo.setValue(null);
        dataStream.setValue(null);
        connectionState.setValue(ConnectionState.Off);

        // The old client's session and service are stopped while it is still referenced;
        // afterwards the reference is cleared so later calls see no client.
        if (consoleService.getValue() != null) {
            consoleService.getValue().stopSessionAndUnbind();
            consoleService.getValue().stopService();
        }

        consoleService.setValue(null);
    }

    public void setConnectionState(ConnectionState state) {
        connectionState.setValue(state);
    }

    public void setConsoleState(ConsoleState state) {
        consoleState.setValue(state);
    }

    public void setWaiting(boolean waitingParam) {
        waiting.setValue(waitingParam);
    }

    /**
     * setValue is called only on a real change, so observers are not re-notified with the same
     * flag; the comparison unboxes the current value, which starts as false.
     */
    public final void setConnecting(boolean connectingParam) {
        Boolean current = connecting.getValue();
        if (current != connectingParam)
            connecting.setValue(connectingParam);
    }

    public void setReady(boolean readyParam) {
        ready.setValue(readyParam);
    }

    /**
     * Acts only on a real change; entering demo mode empties the device map and bumps changeCount,
     * while leaving it keeps whatever the map holds.
     */
    public void setDemoMode(boolean dm) {
        Boolean current = demoMode.getValue();
        if (current != dm) {
            demoMode.setValue(dm);
            Map<String, NoxDevice> map = devices.getValue();
            if (dm) {
                map.clear();
                incrementChangeCount();
            }
        }
    }

    public void setSerial(String address) {
        this.serial.setValue(address);
    }

    /**
     * Reads isinonlinemode through ByteUtils.getBoolean and, if it differs, bumps changeCount
     * because getVisibleDevices filters on onlineMode.
     */
    public void refreshOnlineMode(Context context) {
        boolean online = ByteUtils.getBoolean(context, "isinonlinemode");
        Boolean current = this.onlineMode.getValue();
        if (current != online)   {
            this.onlineMode.setValue(online);
            incrementChangeCount();
        }
    }

    /**
     * Does nothing unless both a selected device and a client exist.
     */
    public void abortConnectedDevice() {
        Logger.error("abortConnectedDevice");

        if (selectedDevice.getValue() == null)
            return;

        if (consoleService.getValue() == null)
            return;

        // Mirrors connectToDevice: types started with connectClassic or connectLe use
        // disconnectDevice, the startConsole type uses disconnectConsole, and any other type is
        // left alone.
        switch (selectedDevice.getValue().deviceType) {
            case A1:
            case T3:
            case A1s:
                consoleService.getValue().disconnectDevice();
                break;

            case C1:
                consoleService.getValue().disconnectConsole();
                break;
        }
    }

    /**
     * Order matters: resetStates first drops any previous client, then the stored serial is
     * cleared, the link kind saved, a fresh client bound with consoleCallback, and only then is
     * the connection started.
     */
    public void connectToDevice(Context context, NoxDevice device) {
        Logger.debug("connectToDevice BDA: %s", device.bda);

        resetStates();
        SharedPreferences prefs = context.getSharedPreferences("device.conn", 0);
        // Putting null removes device.serial; apply writes in the background.
        prefs.edit().putString("device.serial", null).apply();
        selectedDevice.setValue(device);

        setConnecting(true);

        // conn.meta.isble is stored true only for A1s, the one type later connected with
        // connectLe.
        switch (device.deviceType) {
            case A1:
            case T3:
            case C1: {
                SharedPreferences connMetas = context.getSharedPreferences("conn.meta", 0);
                connMetas.edit().putBoolean("conn.meta.isble", false).apply();
                break;
            }

            case A1s: {
                SharedPreferences connMetas = context.getSharedPreferences("conn.meta", 0);
                connMetas.edit().putBoolean("conn.meta.isble", true).apply();
                break;
            }

            // Unknown types return here with selectedDevice already set and connecting left true,
            // before any client is created.
            default:
                Logger.warn("connectToDevice ERROR, unknown type");
                return;
        };

        if (consoleService.getValue() != null) {
            consoleService.getValue().stopSessionAndUnbind();
        }
        consoleService.setValue(new DeviceServiceClient(context, consoleCallback));
        consoleService.getValue().bindToService();

        // A1, T3 and A1s reset consoleState to Off first; C1 goes through startConsole and keeps
        // its current consoleState.
        switch(device.deviceType) {
            case A1:
            case T3:
                consoleState.setValue(ConsoleState.Off);
                consoleService.getValue().connectClassic(device.bda);
                break;

            case A1s:
                consoleState.setValue(ConsoleState.Off);
                consoleService.getValue().connectLe(device.bda, device.deviceSerial);
                break;

            case C1:
                consoleService.getValue().startConsole(device.bda);
                break;
        }
    }

    public LiveData<ConnectionState> getConnectionState() {
        return connectionState;
    }

    public ConsoleState getConsoleState() {
        return consoleState.getValue();
    }

    /**
     * Turns service events into LiveData updates; onStateChanged, onDevicesConnected and
     * onConsoleStatus each advance connectionStep once.
     */
    public DeviceServiceClient.DeviceCallback consoleCallback
            = new DeviceServiceClient.DeviceCallback() {
        @Override
        public void onStateChanged(int state, String msg) {
            super.onStateChanged(state, msg);
            Logger.debug("btServiceMessageA1StateChange %d %s ", state, msg);
            // progress takes the old stateCode before stateCode takes the new one: after states 3
            // then 5, progress is 3 and stateCode is 5.
            progress.setValue(stateCode.getValue());
            stateCode.setValue(state);
            advanceConnectionStep();
        }

        @Override
        public void onDevicesConnected(int status, String serialMajor, String serialMinor, String type) {
            super.onDevicesConnected(status, serialMajor, serialMinor, type);
            Logger.debug("btServiceMessageAttached %d %s %s %s",
                    status, serialMajor, serialMinor, type);
            // onDevicesConnected and onConsoleStatus both write attachState, so it holds whichever
            // arrived last.
            attachState.setValue(status);
            advanceConnectionStep();
        }

        @Override
        public void onConsoleResponse(int cmdType, int status, JSONObject json) {
            super.onConsoleResponse(cmdType, status, json);
            // A reply is handled only when both the outstanding request and cmdType match; any
            // other combination is ignored.
            if (consoleState.getValue() == ConsoleState.ConsoleStatusRequested
                    && cmdType == 1) {
                // Status 13 is only logged and leaves state as is; any other nonzero status resets
                // everything, and 0 parses the endpoints.
                if (status == 13) {
                    Logger.error("consoleServiceGotMessageReply: ERROR AUTH FAILED");
                } else  if (status != 0) {
                    Logger.error("consoleServiceGotMessageReply: SOME ERROR: %d ", status);
                    resetStates();
                } else {
                    StreamConfigParser.Endpoint endpoint = null;
                    try {
                        // Endpoints are published one at a time, so a JSONException part-way
                        // leaves the earlier ones set while the catch clears connecting and
                        // consoleState; on success consoleState stays ConsoleStatusRequested.
                        endpoint = StreamConfigParser.findEndpoint(json, "NOX-V2-CMD",
                                StreamConfigParser.ConnectionType.Bluetooth);
                        commandData.setValue(endpoint);
                        endpoint = StreamConfigParser.findEndpoint(json, "NOX-V2-DATA",
                                StreamConfigParser.ConnectionType.Bluetooth);
                        dataStream.setValue(endpoint);
                        endpoint = StreamConfigParser.findEndpoint(json, "ADC",
                                StreamConfigParser.ConnectionType.Bluetooth);
                        adcData.setValue(endpoint);
                        channelInfo.setValue(ConsoleStatus.fromJson(json));


                    } catch (JSONException jsonError) {
                        jsonError.printStackTrace();
                        setConnecting(false);
                        setConsoleState(ConsoleState.Off);
                    }
                }

            } else if (consoleState.getValue() == ConsoleState.AdcChannelInfoRequested
                    && cmdType == 14) {
                // A reply for another key is dropped with no state change, so a later matching
                // reply is still accepted.
                String key = json.optString("kvdb_key");
                if (!"adc_channelinfo".equals(key)) {
                    Logger.debug("Wrong key returned from kvdb request: %s",
                            ByteUtils.sanitize(key));
                    return;
                }
                // Needs the command and data endpoints from the earlier status reply; without them
                // the whole connection is reset.
                if (dataStream.getValue() == null || commandData.getValue() == null) {
                    Logger.debug("Error: Data endpoints are null!");
                    resetStates();
                    return;
                }
                // optJSONObject gives null when kvdb_value is missing or not an object, and this
                // turns that into an empty object so consoleData observers always get a
                // JSONObject.
                JSONObject innerjson = json.optJSONObject("kvdb_value");
                if (innerjson == null || innerjson.equals(JSONObject.NULL)) {
                    innerjson = new JSONObject();
                }
                consoleData.setValue(innerjson);
            }
        }

        @Override
        public void onConsoleStatus(int state, String msg) {
            super.onConsoleStatus(state, msg);
            Logger.debug("consoleServiceMessageStateChange %d %s", state, msg);
            attachState.setValue(state);
            advanceConnectionStep();
        }
    };

    public LiveData<JSONObject> getConsoleData() {
        return consoleData;
    }

    /**
     * Field initializers run before this body, so devices gets the LinkedHashMap that
     * addOrUpdateDevice and setDemoMode dereference.
     */
    public DeviceViewModel(Application app) {
        super(app);
        if (devices.getValue() == null) {
            devices.setValue(new LinkedHashMap<String, NoxDevice>());
        }
    }

    public LiveData<Integer> getConnectionStep() {
        return connectionStep;
    }

    public LiveData<NoxDevice> getSelectedDevice() {
        return selectedDevice;
    }

    /**
     * Builds a new list each call: the optional demo device first, then stored devices in
     * ascending deviceSerial order filtered by onlineMode; the map itself is left unchanged.
     */
    public List<NoxDevice> getVisibleDevices() {
        List<NoxDevice> rawList;
        Map<String, NoxDevice> map = devices.getValue();
        if (map == null) {
            return new ArrayList<NoxDevice>();
        }
        rawList = new ArrayList<>(map.values());
        // Example: serials 7, 2, 5 come out as 2, 5, 7.
        Collections.sort(rawList, (a, b) -> (a.deviceSerial - b.deviceSerial));
        List<NoxDevice> fList = new ArrayList<>();

        // The demo device is added whatever the onlineMode.
        if (ByteUtils.getBoolean(getApplication().getApplicationContext(), "allow_demo_device")) {
            Logger.debug("Adding demo device");
            fList.add(NoxDevice.demoDevice());
        }

        // C1 devices are listed only in online mode, all other types only offline
        boolean isOnline = onlineMode.getValue();
        for (NoxDevice device : rawList) {
            if (device.deviceType == NoxDevice.DeviceType.C1 && isOnline) {
                fList.add(device);

            } else if (device.deviceType != NoxDevice.DeviceType.C1 && !isOnline) {
                fList.add(device);
            }
        }

        return fList;
    }

    public int getStateCode() {
        return stateCode.getValue();
    }
}
