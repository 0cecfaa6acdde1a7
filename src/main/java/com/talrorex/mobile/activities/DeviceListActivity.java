/*
 * Drives the screen for picking and connecting to a device. It starts a Bluetooth discovery
 * service, feeds the devices it finds into a shared DeviceViewModel, and reacts to that model's
 * LiveData through observers registered in onCreate. A1, A1s and T3 devices advance through the
 * bit flags read in handleConnectionFlags. C1 consoles go through a status-polling loop
 * (statusPollTask, every 2 s), ADC metadata handling and a step-by-step progress dialog before the
 * next activity opens. The model's waiting flag means the user asked to abort, and several
 * handlers check it first and tear the connection down instead of advancing. Timeouts and polls
 * are Runnables on one main-thread Handler; they are removed before being reposted so one copy is
 * pending, and all are cleared in onDestroy.
 */
package com.talrorex.mobile.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.talrorex.mobile.services.BluetoothDiscoveryService;
import com.talrorex.mobile.us.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ByteUtils;
import unnamed.ByteUtils.ScreenTarget;
import unnamed.C1AdcChannels;
import unnamed.Charsets;
import unnamed.ConfirmDialogFragment;
import unnamed.ConnectDeviceDialogBinding;
import unnamed.ConsoleStatus;
import unnamed.DeviceServiceClient;
import unnamed.DeviceViewModel;
import unnamed.DeviceViewModel.ConsoleState;
import unnamed.DeviceViewModel.ConnectionState;
import unnamed.DialogDevicePinBinding;
import unnamed.Logger;
import unnamed.NoxDevice;
import unnamed.NoxDevice.NoxDeviceBuilder;
import unnamed.SerialPacket;
import unnamed.SettingsFragment;
import unnamed.SingleChoiceDialogFragment;
import unnamed.TextInputDialogFragment2;

/**
 * Implements the three dialog-listener interfaces only to pass each callback on to the fragment
 * found under settingsTag; when no such fragment is attached the callback is dropped.
 */
public class DeviceListActivity extends FragmentActivity implements SingleChoiceDialogFragment.PositiveClickedListener, ConfirmDialogFragment.DialogButtonListener, TextInputDialogFragment2.TextDialogListener {
    /**
     * Obtained from ViewModelProvider in onCreate, so it survives configuration changes; every
     * observer and handler here reads and writes connection state through it.
     */
    public DeviceViewModel viewModel;

    //PIN dialog
    public AlertDialog pinDialog;
    /**
     * Inflated once in onCreate and reused as the PIN dialog's view; showPinDialog empties its
     * field before each showing.
     */
    public DialogDevicePinBinding pinBinding;
    /**
     * Used both to add SettingsFragment with its back-stack entry and to look it up again; a
     * non-null lookup hides both menu items and receives the forwarded dialog callbacks.
     */
    public final String settingsTag = "fragment_tag_settings";

    /**
     * Mirrors the model's demo-mode LiveData, which the receiver sets true on scan start and false
     * on scan stop; while true the scan menu item is hidden.
     */
    public boolean scanEnabled;

    /**
     * Shown during an abort; onAbortTimeout checks that it is still showing 10 s later before
     * forcing a reset.
     */
    public ProgressDialog abortProgress;

    // Device list
    public AlertDialog connectingDialog;
    /**
     * View of the C1 connecting dialog; updateStatusViews toggles its four check/progress pairs.
     */
    public ConnectDeviceDialogBinding deviceListBinding;
    public ProgressDialog connectingProgress;
    /**
     * Non-null while the turn-on-recorder prompt exists, so repeated standby statuses do not stack
     * dialogs; the dismiss listener sets it back to null.
     */
    public AlertDialog recorderDialog;

    /**
     * Created lazily in onResume, registered through the discovery service helper in
     * startDiscovery and unregistered in onPause.
     */
    public DeviceInfoReceiver receiver = null;
    public final Handler handler = new Handler();

    /**
     * Set when bit 0x20 first arrives, so the stored PIN is sent or the PIN prompt requested once
     * per connection; cleared when bit 0x40 arrives.
     */
    public boolean connectInProgress = false;
    /**
     * True after a stored PIN was sent; while set, another 0x20 report clears the stored PIN and
     * asks for manual entry instead of resending it.
     */
    public boolean waitingForDeviceInfo = false;

    /**
     * Posted 2 s after each 0x10 report and moved back on every new one, so it runs only once 0x10
     * reports stop for 2 s without a 0x20.
     */
    public final Runnable connectTimeoutTask = () -> onConnectTimeout();

    public final Runnable abortTimeoutTask = () -> onAbortTimeout();

    public final Runnable statusPollTask = () -> sendStatusRequest();

    /**
     * Resets the ready flag, stores the typed PIN against the selected device's address, then
     * sends it through the console service; the PIN is sent even when no device is selected, but
     * is then not stored.
     */
    private void onPinConfirmed(DialogInterface dialogInterface, int i) {
        viewModel.setReady(false);
        NoxDevice device = viewModel.getSelectedDevice().getValue();
        String value = pinBinding.pinEdit.getText().toString();
        if(device != null)
            ByteUtils.savePin(getApplicationContext(), value, viewModel.getSelectedDevice().getValue().bda, true);
        viewModel.getConsoleService().getValue().sendPin(value);
    }

    /**
     * The discovery service runs in the same app and listens for this action; the result comes
     * back as scan start and stop broadcasts to DeviceInfoReceiver.
     */
    private void startScan() {
        sendBroadcast(new Intent("BluetoothDiscoveryService.cmd.start.scan"));
    }

    private void onEnableBluetoothClicked(DialogInterface dialogInterface, int i) {
        sendBroadcast(new Intent("BluetoothDiscoveryService.cmd.enable.bt"));
    }

    private void onLocationPermissionClicked(DialogInterface dialogInterface, int i) {
        requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1);
    }

    /**
     * If the user is aborting, discovery is restarted so the list keeps updating; otherwise the
     * connection is treated as established and the A1 session screen opens.
     */
    private void onConnectTimeout() {
        if(viewModel.getWaiting().getValue()) {
            startDiscovery();
        } else {
            openTargetActivity(ScreenTarget.A1);
        }
    }

    /**
     * Runs 10 s after an abort began; if the abort dialog is still up at that point, the model's
     * states are reset without waiting any longer for the disconnect.
     */
    private void onAbortTimeout() {
        if (abortProgress != null && abortProgress.isShowing())
            viewModel.resetStates();
    }

    /**
     * Polls only C1 devices. The packet carries 0x01 as its first field and an empty JSON object
     * as payload, with the hash of "user" as source and the hash of the value stored for the
     * device's address as destination. Nothing is sent if the console service is not bound yet.
     */
    private void sendStatusRequest() {
        NoxDevice device = viewModel.getSelectedDevice().getValue();

        if (device != null && device.deviceType == NoxDevice.DeviceType.C1) {
            JSONObject obj = new JSONObject();
            final byte[] payload = obj.toString().getBytes(Charsets.Utf8);
            int destinationHash = SerialPacket.hashString(ByteUtils.getStoredValue(getApplicationContext(), device.bda));
            int sourceHash = SerialPacket.hashString("user");
            SerialPacket packet = new SerialPacket(0x01, 0, -1, sourceHash, destinationHash, payload);
            DeviceServiceClient consoleService = viewModel.getConsoleService().getValue();
            if (consoleService != null) consoleService.issueConsoleCommand(packet);
        }
    }

    /**
     * Clearing the reference lets the next standby status create the prompt again.
     */
    private void onRecorderDialogDismissed(DialogInterface dialogInterface) {
        recorderDialog = null;
    }

    /**
     * Setting waiting fires onDisconnectingChanged, which performs the actual abort.
     */
    private void onAbortClicked(DialogInterface dialogInterface, int i) {
        viewModel.setWaiting(true);
    }

    /**
     * Sends the timeout config and polls at once. The pending 2 s poll is removed first so two
     * polls are not queued.
     */
    private void onRecorderDialogOk(NoxDevice device, DialogInterface dialogInterface, int i) {
        sendTimeoutConfig(device.bda);
        handler.removeCallbacks(statusPollTask);
        handler.post(statusPollTask);
    }

    /**
     * Observer of the console data. When not aborting, it marks the connection Done, builds the
     * channel list from the metadata and connects the console service using the command address,
     * the data-stream port and the command port. It sends the ADC channel info only when an ADC
     * endpoint is known, then closes the console link. Console state is set to Off while command
     * data is present, so a later C1 step change in handleConsoleConnection falls through to the
     * Done branch and opens the A1 session via the console.
     */
    private void handleAdcMetadata(JSONObject metadata) {
        if(metadata == null)
            return;

        if (viewModel.getWaiting().getValue()) {
            viewModel.getConsoleService().getValue().disconnectConsole();
            viewModel.resetStates();
        } else {
            viewModel.setConnectionState(ConnectionState.Done);
            final C1AdcChannels[] channels =
                    C1AdcChannels.loadChannels(getApplicationContext(), metadata);

            DeviceServiceClient consoleService = viewModel.getConsoleService().getValue();
            viewModel.setConsoleState(ConsoleState.Off);
            consoleService.connectDevice(
                    viewModel.getCommandData().getValue().address,
                    viewModel.getDataStream().getValue().port,
                    viewModel.getCommandData().getValue().port, true);

            if (viewModel.getAdcData().getValue() != null) {
                consoleService.sendAdcChannelInfo(
                        viewModel.getAdcData().getValue().address,
                        viewModel.getAdcData().getValue().port,
                        channels);
            } else {
                Logger.debug("Could not find ADC endpoint, not conneceting to C1 ADC channels");
            }
            Logger.debug("adcMetadata: C1 console has done its job, closing connection");
            consoleService.disconnectConsole();
        }
    }

    /**
     * The cases fall through on purpose, so each later state also marks every earlier step done.
     * For example, WaitingForConfiguration shows the starting-connection and wakeup checks and
     * hides their spinners, leaving the configuring and app-connection spinners running. Off
     * restores all four spinners. States not listed, such as WaitingForWakeup, leave the views
     * unchanged.
     */
    private void updateStatusViews(ConnectionState state) {
        if (deviceListBinding == null) {
           return;
        }
        switch (state) {
            case Done:
                deviceListBinding.startingAppConnectionCheck.setVisibility(View.VISIBLE);
                deviceListBinding.startingAppConnectionProgress.setVisibility(View.INVISIBLE);
            case WaitingForAppConnection:
                deviceListBinding.configuringDeviceCheck.setVisibility(View.VISIBLE);
                deviceListBinding.configuringDeviceProgress.setVisibility(View.INVISIBLE);
            case WaitingForConfiguration:
                deviceListBinding.startingConnectionCheck.setVisibility(View.VISIBLE);
                deviceListBinding.startingConnectionProgress.setVisibility(View.INVISIBLE);
            case WaitingForRecorderConnection:
                deviceListBinding.wakeupCheck.setVisibility(View.VISIBLE);
                deviceListBinding.wakeupProgress.setVisibility(View.INVISIBLE);
                break;
            case Off:
                deviceListBinding.configuringDeviceCheck.setVisibility(View.INVISIBLE);
                deviceListBinding.startingAppConnectionCheck.setVisibility(View.INVISIBLE);
                deviceListBinding.startingConnectionCheck.setVisibility(View.INVISIBLE);
                deviceListBinding.wakeupCheck.setVisibility(View.INVISIBLE);

                deviceListBinding.startingAppConnectionProgress.setVisibility(View.VISIBLE);
                deviceListBinding.startingConnectionProgress.setVisibility(View.VISIBLE);
                deviceListBinding.configuringDeviceProgress.setVisibility(View.VISIBLE);
                deviceListBinding.wakeupProgress.setVisibility(View.VISIBLE);

                break;
        }
    }

    private void handleConsoleStatus(ConsoleStatus status) {
        if(status == null) {
            return;
        }
        // If the user wants to abort
        if (viewModel.getWaiting().getValue()) {
            viewModel.getConsoleService().getValue().disconnectConsole();
            viewModel.resetStates();
        } else {
            Logger.debug("LastConsoleStatus %s", status.toString());
            final NoxDevice device = viewModel.getSelectedDevice().getValue();
            // Without both command and data-stream endpoints, the recorder first has to become
            // reachable. If it is ready, the screen moves to WaitingForRecorderConnection. If it
            // is in standby, the user is prompted. In every case another poll is scheduled 2 s
            // later.
            if (viewModel.getCommandData().getValue() == null || viewModel.getDataStream().getValue() == null) {
                // Can we connect to the recorder?
                if (status.recordingSettings.recorderReady) {
                    viewModel.setConnectionState(ConnectionState.WaitingForRecorderConnection);
                    handler.removeCallbacks(statusPollTask);
                    handler.postDelayed(statusPollTask, 2000);
                }
                // Is the recorder in standby?
                else if (status.recordingSettings.standby) {
                    // Then ask the user to turn on the recorder
                    handler.postDelayed(statusPollTask, 2000);
                    // A standby status arrives every 2 s while the prompt is open; the null check
                    // keeps it to one dialog.
                    if (recorderDialog == null) {
                        recorderDialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.turn_on_recorder_title)
                                .setMessage(R.string.turn_on_recorder_text)
                                .setCancelable(false)
                                .setOnDismissListener(dialogInterface -> onRecorderDialogDismissed(dialogInterface))
                                .setNegativeButton(R.string.abort, (dialogInterface, i) -> onAbortClicked(dialogInterface, i))
                                .setPositiveButton(R.string.ok, (dialogInterface, i) -> onRecorderDialogOk(device, dialogInterface, i))
                                .create();
                        recorderDialog.show();
                    }
                    viewModel.setConnectionState(ConnectionState.WaitingForRecorderConnection);
                }
                // Poll for status again
                else {
                    handler.removeCallbacks(statusPollTask);
                    handler.postDelayed(statusPollTask, 2000);
                }
            }
            // Console endpoints are known
            else {
                // Once endpoints are known and the recorder reports neither ready nor standby, ADC
                // channel info is requested, addressed by the hash of the stored value, and no
                // further poll is posted. Otherwise polling continues every 2 s in
                // WaitingForConfiguration.
                if (!status.recordingSettings.recorderReady && !status.recordingSettings.standby) {
                    viewModel.setConnectionState(ConnectionState.WaitingForAppConnection);
                    int destinationHash = SerialPacket.hashString(
                            ByteUtils.getStoredValue(getApplicationContext(), device.bda));
                    viewModel.requestAdcChannelInfo(destinationHash);
                } else {
                    handler.removeCallbacks(statusPollTask);
                    handler.postDelayed(statusPollTask, 2000);
                    viewModel.setConnectionState(ConnectionState.WaitingForConfiguration);
                }
            }
        }
    }

    // Device list observers
    private void onScanningChanged(Boolean isScanningSimulation) {
        // invalidateOptionsMenu makes onCreateOptionsMenu run again and recompute the scan item's
        // visibility.
        scanEnabled = isScanningSimulation;
        invalidateOptionsMenu();
    }

    private void onPinRequiredChanged(Boolean value1) {
        // Ready becomes true when handleConnectionFlags finds no usable stored PIN; false values
        // are ignored, so resetting ready never hides an open dialog.
        if (value1) {
            showPinDialog();
        }
    }

    private void onConnectingChanged(Boolean value2) {
        NoxDevice device = viewModel.getSelectedDevice().getValue();

        // A C1 whose console state is not Off gets the step dialog. Every other device gets the
        // plain progress dialog, which shows the nickname or the "unknown" string when the
        // nickname is empty. When connecting ends, or when the user is aborting or the activity is
        // finishing, only the plain dialog is hidden.
        if (value2 && !isFinishing() && !viewModel.getWaiting().getValue()) {
            if (device.deviceType == NoxDevice.DeviceType.C1 &&
                    viewModel.getConsoleState() != ConsoleState.Off) {
                showConnectingDialog(device);
            } else {
                String nick;
                if (TextUtils.isEmpty(device.nick))
                    nick = getString(R.string.unknown);
                else
                    nick = device.nick;
                connectingProgress.setMessage(getString(R.string.connecting_to, nick));
                connectingProgress.show();
            }
        } else {
            if (connectingProgress.isShowing())
                connectingProgress.dismiss();
        }
    }

    private void onDisconnectingChanged(Boolean disconnecting) {

        // Removing the timeout first means each change of the waiting flag restarts or cancels the
        // 10 s abort timer. On true, polling stops and the device is aborted; the dialog and timer
        // start only if the dialog is not already up. On false, the connect timeout is cancelled
        // as well.
        handler.removeCallbacks(abortTimeoutTask);
        if (disconnecting) {
            handler.removeCallbacks(statusPollTask);
            viewModel.abortConnectedDevice();
            if (!abortProgress.isShowing() && !isFinishing()) {
                abortProgress.show();
                handler.postDelayed(abortTimeoutTask, 10000);
            }
        } else {
            handler.removeCallbacks(connectTimeoutTask);
            if (abortProgress.isShowing())
                abortProgress.dismiss();
        }

    }

    private void onTargetChanged(Integer changedStep) {
        NoxDevice device = viewModel.getSelectedDevice().getValue();

        // Step 0 is ignored. Other steps are routed by device type: flag handling for A1, A1s and
        // T3, and console handling for C1.
        if (changedStep != 0 && device != null) {
            switch (device.deviceType) {
                case A1s:
                case A1:
                case T3:
                    handleConnectionFlags(viewModel.getStateCode(), viewModel.getProgress(), device.bda);
                    break;
                case C1:
                    handleConsoleConnection(device, viewModel.getAttachState(), viewModel.getConsoleState());
                    break;
                default:
                    Logger.warning("Device type not supported");
            }
        }
    }

    private void onConnectCancelled(DialogInterface dialogInterface, int i) {
        viewModel.setWaiting(true);
    }

    /**
     * The plain progress dialog is dismissed here because onConnectingChanged only hides it when
     * connecting turns false.
     */
    private void onAbortConnection(DialogInterface dialogInterface, int i) {
        connectingProgress.dismiss();
        viewModel.setWaiting(true);
    }

    /**
     * Both flags are changed, so no further PIN prompt is raised and the abort path starts.
     */
    private void onPinCancelled(DialogInterface dialogInterface, int i) {
        viewModel.setReady(false);
        viewModel.setWaiting(true);
    }

    /**
     * Compares the current time with a fixed date set in code and warns when the device clock is
     * earlier than it.
     */
    public final void checkSystemDate() {
        Calendar now = GregorianCalendar.getInstance();
        Calendar earliestDate = GregorianCalendar.getInstance();
        earliestDate.set(2016, Calendar.JANUARY, 1, 0, 0, 0);

        if (now.compareTo(earliestDate) < 0 && !isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_date_too_early_title)
                    .setMessage(R.string.dialog_date_too_early_text)
                    .setNeutralButton(R.string.ok, null)
                    .create().show();
        }
    }

    /**
     * The dialog is built once and reused because the binding's root view can have only one
     * parent. Setting WaitingForWakeup leaves the step views as they were, since updateStatusViews
     * has no case for it.
     */
    public final void showConnectingDialog(NoxDevice device) {
        if (connectingDialog == null) {
            connectingDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setCancelable(false)
                    .setNegativeButton(R.string.abort, (dialog, which) -> onConnectCancelled(dialog, which))
                    .setView(deviceListBinding.getRoot())
                    .create();
        }
        deviceListBinding.title.setText(getString(R.string.connecting_to, device.nick));
        connectingDialog.show();
        viewModel.setConnectionState(ConnectionState.WaitingForWakeup);
    }

    /**
     * The payload is {"timeout":300}, that is 5 × 60, addressed like the status poll but with 0x15
     * as the packet's first field. The console service must be bound, since it is used without a
     * null check.
     */
    public final void sendTimeoutConfig(String bda) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("timeout", 5 * 60);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final byte[] payload = obj.toString().getBytes(Charsets.Utf8);
        int destinationHash = SerialPacket.hashString(ByteUtils.getStoredValue(getApplicationContext(), bda));
        int sourceHash = SerialPacket.hashString("user");
        SerialPacket packet = new SerialPacket(0x15, 0, -1, sourceHash, destinationHash, payload);
        viewModel.getConsoleService().getValue().issueConsoleCommand(packet);
    }

    /**
     * Must run before the observers are registered in onCreate, because onConnectingChanged and
     * onDisconnectingChanged use both dialogs without null checks.
     */
    public final void initProgressDialogs() {
        connectingProgress =  new ProgressDialog(this);
        connectingProgress.setCancelable(false);
        connectingProgress.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.abort), (dialogInterface, i) -> onAbortConnection(dialogInterface, i));

        abortProgress =  new ProgressDialog(this);
        abortProgress.setCancelable(false);
        abortProgress.setMessage(getString(R.string.aborting_connection));
    }

    public final void showBluetoothEnableDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setMessage(R.string.bluetooth_enable)
                .setNeutralButton(R.string.bluetooth_enable_button, (dialog, which) -> onEnableBluetoothClicked(dialog, which))
                .create().show();
    }

    /**
     * The field is emptied on every showing so an earlier entry is not resent; the dialog itself
     * is built once and reused.
     */
    public final void showPinDialog() {
        pinBinding.pinEdit.setText("");
        if (pinDialog == null) {
            pinDialog = new AlertDialog.Builder(DeviceListActivity.this)
                    .setTitle(R.string.enter_pin_title)
                    .setCancelable(false)
                    .setNegativeButton(R.string.abort, (dialog, which) -> onPinCancelled(dialog, which))
                    .setPositiveButton(R.string.ok, (dialog, which) -> onPinConfirmed(dialog, which))
                    .setView(pinBinding.getRootView())
                    .create();
        }
        pinDialog.show();
    }

    /**
     * In the first group 0x20 takes precedence over 0x40, and 0x40 over 0x10. For example,
     * flagStatus 0x30 takes the 0x20 branch and cancels the connect timeout instead of
     * rescheduling it. The last two checks run independently of that branch.
     */
    public final void handleConnectionFlags(int flagStatus, int lastStatus, String bda) {
        if ((flagStatus & 0x20) > 0) {
            handler.removeCallbacks(connectTimeoutTask);
            if (!connectInProgress) {
                connectInProgress = true;

                // An empty stored value, or one already sent, is wiped and ready is set, which
                // makes the ready observer show the PIN dialog.
                String pin = ByteUtils.getStoredValue(getApplicationContext(), bda);
                if (!TextUtils.isEmpty(pin) && !waitingForDeviceInfo) {
                    waitingForDeviceInfo = true;
                    viewModel.getConsoleService().getValue().sendPin(pin);
                } else {
                    ByteUtils.clearStoredValue(getApplicationContext(), bda);
                    viewModel.setReady(true);
                }
            }
        } else if ((flagStatus & 0x40) > 0) {
            connectInProgress = false;
        } else if ((flagStatus & 0x10) > 0) {
            handler.removeCallbacks(connectTimeoutTask);
            handler.postDelayed(connectTimeoutTask, 2000);
        }

        // Example: with lastStatus 0x02 and flagStatus 0x20, bits 1 and 2 have both dropped, so a
        // new PIN may be sent on a later attempt.
        if (((lastStatus & 2) > 0 ||
                (lastStatus & 1) > 0) &&
                (flagStatus & 2) == 0
                && (flagStatus & 1) == 0) {
            waitingForDeviceInfo = false;
        }

        // Only the low 16 bits are tested, so a value such as 0x10000 still counts as no flags and
        // clears the app flag.
        if ((flagStatus & 0xffff) == 0) {
            ByteUtils.setAppFlag(getApplicationContext(), false);
        }
    }

    /**
     * The scan is stopped even when the activity is finishing. A1ViaC1, A1S and A1 all open the A1
     * session and Console opens the status screen. Any other target opens nothing and this
     * activity stays open.
     */
    public void openTargetActivity(ScreenTarget target) {
        sendBroadcast(new Intent("BluetoothDiscoveryService.cmd.stop.scan"));
        if (isFinishing())
            return;

        Intent openIntent = null;
        switch (target) {
            case A1ViaC1:
            case A1S:
            case A1:
                openIntent = new Intent(this, A1SessionActivity.class);
                break;
            case Console:
                openIntent = new Intent(this, ConsoleStatusActivity.class);
                break;
        }
        if (openIntent != null) {
            startActivity(openIntent);
            finish();
        }
    }

    /**
     * Example: flags 0x20000 with bits 1 and 2 clear, console Off and no command endpoint open the
     * console status screen. The requested or started console states ask the model for the console
     * state instead. Otherwise, the A1 session via the console opens only once the connection
     * state is Done.
     */
    public final void handleConsoleConnection(NoxDevice device, int connectionStateFlags, ConsoleState consoleState) {
        if ((connectionStateFlags & 0x20000) > 0 &&
                (connectionStateFlags & 1) == 0 &&
                (connectionStateFlags & 2) == 0 &&
                consoleState == ConsoleState.Off &&
                viewModel.getCommandData().getValue() == null) {
            openTargetActivity(ScreenTarget.Console);
        } else if (consoleState == ConsoleState.ConsoleStatusRequested ||
                consoleState == ConsoleState.StartedConsoleConnection) {
            viewModel.requestConsoleState(ByteUtils.getStoredValue(getApplicationContext(), device.bda));
        } else if (viewModel.getConnectionState().getValue() == ConnectionState.Done) {
            openTargetActivity(ScreenTarget.A1ViaC1);
        }
    }

    /**
     * Registering the receiver and calling startService on every resume is acceptable because a
     * running service simply receives another start request. The scan starts after 500 ms, and
     * only while the connection step is exactly 0; a null step skips it.
     */
    public final void startDiscovery() {
        BluetoothDiscoveryService.registerInfoReceivers(this, receiver);
        startService(new Intent(this, BluetoothDiscoveryService.class));

        if (viewModel.getConnectionStep().getValue() != null &&
                viewModel.getConnectionStep().getValue() == 0) {
            new Handler().postDelayed(() -> startScan(), 500);
        }
    }

    public final void showLocationPermissionDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.location_access_dialog_title)
                .setMessage(R.string.location_access_dialog_content)
                .setNeutralButton(R.string.ok, (dialog, which) -> onLocationPermissionClicked(dialog, which))
                .create().show();
    }

    public final void connectToDevice(String bda) {
        // A null or empty address is ignored, which lets onNewIntent pass its extra unchecked.
        if (bda == null || bda.length() <= 0) {
            return;
        }
        NoxDevice deviceFound = null;
        // When several visible devices share the address, the last one wins.
        for (NoxDevice device : viewModel.getVisibleDevices()) {
            if (device.bda.equals(bda)) {
                deviceFound = device;
            }
        }

        // An unseen address is kept as the pending serial and DeviceInfoReceiver connects once
        // discovery reports it. A NotPrepared device is connected as a fresh C1 built from its
        // address alone, with the console state left as it is. Any other device is connected as
        // found, after the console state is set to StartedConsoleConnection.
        if (deviceFound == null) {
            Logger.debug("Set waiting BDA: %s", bda);
            viewModel.setSerial(bda);
        } else if (NoxDevice.parseStatus(deviceFound.statusMask) == NoxDevice.DeviceStatus.NotPrepared) {
            viewModel.connectToDevice(getApplicationContext(),
                    new NoxDeviceBuilder(bda, NoxDevice.DeviceType.C1).build());
        } else {
            viewModel.setConsoleState(ConsoleState.StartedConsoleConnection);
            viewModel.connectToDevice(getApplicationContext(), deviceFound);
        }
    }

    /**
     * Looks for an active notification with id 2 whose key contains the app's package name. If one
     * is found, it hands off to JumpToConnectedActivity and closes this screen. It is called 500
     * ms after onCreate.
     */
    public final boolean redirectIfConnected() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        StatusBarNotification[] activeNotifications = nm.getActiveNotifications();
        for (StatusBarNotification notification : activeNotifications) {
            if (notification.getKey().contains("com.talrorex.mobile") && notification.getId() == 2) {
                Intent i = new Intent(this, JumpToConnectedActivity.class);
                startActivity(i);
                finish();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemChosen(int requestCode, String tag, int which) {
        // Each listener callback below follows this pattern: the attached settings fragment is
        // cast to the matching interface and receives the call.
        Fragment settings = getSupportFragmentManager().findFragmentByTag(settingsTag);
        if (settings != null) {
            ((SingleChoiceDialogFragment.PositiveClickedListener) settings).onItemChosen(requestCode, tag, which);
        }
    }

    @Override
    public void onTextEntered(int requestCode, String tag, String text) {
        Fragment settings = getSupportFragmentManager().findFragmentByTag(settingsTag);
        if (settings != null) {
            ((TextInputDialogFragment2.TextDialogListener) settings).onTextEntered(requestCode, tag, text);
        }
    }

    @Override
    public void onNeutralClicked(int requestCode, String tag, Bundle bundle) {
        Fragment settings = getSupportFragmentManager().findFragmentByTag(settingsTag);
        if (settings != null) {
            ((ConfirmDialogFragment.DialogButtonListener) settings).onNeutralClicked(requestCode, tag, bundle);
        }
    }

    @Override
    public void onNegativeClicked(int requestCode, String tag, Bundle bundle) {
        Fragment settings = getSupportFragmentManager().findFragmentByTag(settingsTag);
        if (settings != null) {
            ((ConfirmDialogFragment.DialogButtonListener) settings).onNegativeClicked(requestCode, tag, bundle);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed pops the settings fragment's back-stack entry when there is one; the
        // up arrow and menu are reset here to match.
        viewModel.refreshOnlineMode(this);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        invalidateOptionsMenu();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check is delayed so that the activity can finish creating first; if it redirects,
        // this activity finishes.
        new Handler().postDelayed(() -> redirectIfConnected(),500);
        setContentView(R.layout.activity_device_list);

        deviceListBinding = ConnectDeviceDialogBinding.inflate(getLayoutInflater());
        pinBinding = DialogDevicePinBinding.inflate(getLayoutInflater());

        initProgressDialogs();

        ViewModelProvider viewFactory = new ViewModelProvider(this);
        viewModel = viewFactory.get(DeviceViewModel.class);

        // The address extra is handled before the observers exist, so the resulting model changes
        // are seen through the values they hold once the activity starts.
        String bdaNFC = getIntent().getStringExtra("intent_key_c1_via_a1_bda");
        if (bdaNFC != null) {
            Logger.debug("bdaNFC %s", bdaNFC);
            connectToDevice(bdaNFC);
        }

        // LiveData delivers to these observers only while the activity is at least started, and
        // always on the main thread.
        viewModel.getDemoMode().observe(this, value0 -> onScanningChanged(value0));
        viewModel.getReady().observe(this, value1 -> onPinRequiredChanged(value1));
        viewModel.getConnecting().observe(this, value2 -> onConnectingChanged(value2));
        viewModel.getWaiting().observe(this, value2 -> onDisconnectingChanged(value2));
        viewModel.getConnectionStep().observe(this, statusChange -> onTargetChanged(statusChange));
        viewModel.getConsoleData().observe(this, metadata -> handleAdcMetadata(metadata));
        viewModel.getConnectionState().observe(this, state -> updateStatusViews(state));
        viewModel.getChannelInfo().observe(this, consoleStatus -> handleConsoleStatus(consoleStatus));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.connect_device, menu);
        MenuItem menuItem = menu.findItem(R.id.connect_device_menu_scan);
        final Fragment settingsFragment = getSupportFragmentManager().findFragmentByTag(settingsTag);

        // Both items are hidden while settings are open. The scan item is also hidden while a scan
        // runs.
        menuItem.setVisible(!scanEnabled && settingsFragment == null);
        menuItem = menu.findItem(R.id.connect_device_menu_settings);
        menuItem.setVisible(settingsFragment == null);

        return true;
    }

    @Override
    public void onDestroy() {
        // Dialogs still showing at destroy are dismissed so their windows do not outlive the
        // activity.
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
            connectingDialog = null;
        }
        if (connectingProgress != null && connectingProgress.isShowing()) {
            connectingProgress.dismiss();
            connectingProgress = null;
        }
        if (abortProgress != null && abortProgress.isShowing()) {
            abortProgress.dismiss();
            abortProgress = null;
        }
        if (pinDialog != null && pinDialog.isShowing()) {
            pinDialog.dismiss();
            pinDialog = null;
        }
        if (recorderDialog != null && recorderDialog.isShowing()) {
            recorderDialog.dismiss();
            recorderDialog = null;
        }
        // Removing every callback stops pending polls and timeouts from running against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        stopService(new Intent(this, BluetoothDiscoveryService.class));
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extra may be absent; connectToDevice returns early on null.
        String bdaNFC = intent.getStringExtra("intent_key_c1_via_a1_bda");
        Logger.debug("bdaNFC %s", bdaNFC);
        connectToDevice(bdaNFC);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // 4 is ActionBar.DISPLAY_HOME_AS_UP, so home acts as back only while the up arrow is
        // shown, which is while settings are open. All other items return false after acting.
        if (itemId == android.R.id.home && (getActionBar().getDisplayOptions() & 4) != 0) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.connect_device_menu_scan) {
            sendBroadcast(new Intent("BluetoothDiscoveryService.cmd.start.scan"));
        } else if (itemId == R.id.connect_device_menu_settings) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container_view, new SettingsFragment(), settingsTag);
            transaction.addToBackStack(settingsTag);
            transaction.commit();
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (receiver != null) {
            try {
                // The receiver may not be registered yet, for example when location permission was
                // never granted; the resulting IllegalArgumentException is caught.
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 comes from onLocationPermissionClicked. A denial closes the screen and a
        // grant starts discovery.
        if (requestCode == 1 && grantResults.length == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED)
                finish();
            else if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startDiscovery();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is created once and reused across resumes.
        if (receiver == null)
            receiver = new DeviceInfoReceiver();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showLocationPermissionDialog();
        } else {
            startDiscovery();
        }

        checkSystemDate();
    }

    @Override
    public void onPositiveClicked(int requestCode, String tag, Bundle args) {
        Fragment settings = getSupportFragmentManager().findFragmentByTag(settingsTag);
        if (settings != null) {
            ((ConfirmDialogFragment.DialogButtonListener) settings).onPositiveClicked(requestCode, tag, args);
        }
    }

    @Override
    public void onTextCancelled(int requestCode, String tag) {

    }

    /**
     * Registered for the discovery service's broadcasts. Device reports update the model, and a
     * report whose address matches the pending serial from connectToDevice clears that serial and
     * connects. Scan start and stop drive demo mode and with it scanEnabled. The
     * unsupported-hardware actions are only logged.
     */
    public class DeviceInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BluetoothDiscoveryService.device.info")) {
                Logger.debug("ACTION_DEVICE_INFO");
                NoxDevice device = (NoxDevice) intent.getSerializableExtra("BluetoothDiscoveryService.extra.nox.device");
                if (device != null) {
                    viewModel.addOrUpdateDevice(device);
                    if (viewModel.getSerial().equals(device.bda)) {
                        viewModel.setSerial("");
                        if (NoxDevice.parseStatus(device.statusMask) != NoxDevice.DeviceStatus.NotPrepared) {
                            viewModel.setConsoleState(ConsoleState.StartedConsoleConnection);
                        }
                        viewModel.connectToDevice(getApplicationContext(), device);
                    }
                }
            } else if (intent.getAction().equals("BluetoothDiscoveryService.enable.bt")) {
                Logger.debug("ACTION_ENABLE_BT");
                showBluetoothEnableDialog();
            } else if (intent.getAction().equals("BluetoothDiscoveryService.ble.not.supported")) {
                Logger.debug("ACTION_BLE_NOT_SUPPORTED");
            } else if (intent.getAction().equals("BluetoothDiscoveryService.bt.not.supported")) {
                Logger.debug("ACTION_BT_NOT_SUPPORTED");
            } else if (intent.getAction().equals("BluetoothDiscoveryService.bt.scan.start")) {
                Logger.debug("ACTION_STARTING_SCAN");
                viewModel.setDemoMode(true);
            } else if (intent.getAction().equals("BluetoothDiscoveryService.bt.scan.stop")) {
                Logger.debug("ACTION_STOPPING_SCAN");
                viewModel.setDemoMode(false);
            }
        }
    }
}
