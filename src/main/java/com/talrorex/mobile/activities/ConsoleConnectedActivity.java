/*
 * Base screen for a connected console that binds a DeviceServiceClient in onCreate and releases it
 * in onDestroy, receiving all replies through consoleCallback. Once devices connect it asks for
 * the console status; replies either store a parsed ConsoleStatus with its time, open the password
 * prompt, or show a load error, and each reply refreshes the waiting overlay and title. While
 * resumed, two one-second loops run: one sends a reset to the console, the other marks the screen
 * inactive after five minutes without interaction. Subclasses supply the waiting view, and a
 * password entered in the prompt is hashed, stored and followed by a new status request.
 */
package com.talrorex.mobile.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.talrorex.mobile.us.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ByteUtils;
import unnamed.ConfirmDialogFragment;
import unnamed.ConsoleFragment;
import unnamed.ConsoleStatus;
import unnamed.DeviceServiceClient;
import unnamed.DeviceServiceClient.DeviceCallback;
import unnamed.Logger;
import unnamed.SerialPacket;
import unnamed.StreamConfigParser;
import unnamed.TextInputDialogFragment;
import unnamed.TextInputDialogFragment.TextDialogClickedListener;

/**
 * Abstract Activity that maintains the behavior around idle tracking and the screen refresh, and
 * provides a housing for the DeviceServiceClient when a console is connected.
 * We also provide the standardized Device->Console password input dialog here, so the procedure for asking for the
 * console password is not duplicated in each Activity that needs it
 */
public abstract class ConsoleConnectedActivity extends FragmentActivity implements TextDialogClickedListener{

    /**
     * Created in onCreate; every method that uses it assumes onCreate has already run.
     */
    public DeviceServiceClient consoleConnection;

    /**
     * Stays null until the first status reply parses, and keeps its last value when a later parse
     * fails.
     */
    public ConsoleStatus consoleInfo;

    /**
     * Set only by disconnectConsole here; updateUi shows the waiting view while it is true.
     */
    public boolean waiting = false;

    public abstract View getWaitingView();

    /**
     * Wall-clock milliseconds of the last interaction, reset in onResume and onUserInteraction and
     * read by the idle loop and isStatusUpToDate.
     */
    public long lastInteractionTime = 0;
    public final Handler idleHandler = new Handler();
    public boolean resumed = false;
    public boolean active = true;

    public final Handler refreshHandler = new Handler();

    /**
     * The dialog is shown only while resumed; otherwise the load error is not reported at all.
     */
    public void showLoadError() {
        if (resumed) {
            ConfirmDialogFragment cdf = ConfirmDialogFragment.newInstanceWithCancel(getString(R.string.dialog_load_error_title), getString(R.string.dialog_load_error_text), -1, "dialogtag_load_error", false);
            cdf.show(getSupportFragmentManager(), "dialogtag_load_error");
        }
    }

    /**
     * Keeps repeated password-required replies from stacking prompts; both dialog callbacks clear
     * it.
     */
    public boolean passwordPromptShowing = false;

    /**
     * When the last status reply was parsed.
     */
    public long statusTime = 0;

    /**
     * The status is up to date when it was read after the user last interacted with the screen:
     * every change made to the console starts with an interaction, so an older status may not show
     * it yet. A reply read after the interaction may still have been asked for before the change was
     * sent, so while a console fragment still waits for a status after its change it is not.
     */
    public boolean isStatusUpToDate() {
        return consoleInfo != null && statusTime > lastInteractionTime && getSupportFragmentManager().getFragments()
                .stream().noneMatch(f -> f instanceof ConsoleFragment && ((ConsoleFragment) f).requestPending);
    }

    public void disconnectConsole() {
        Logger.debug("disconnectConsole called");
        waiting = true;
        // Either state bit leads to a service disconnect with the waiting overlay; for example
        // state 0x10000 gives 0x10000 & 0x10000 != 0 and takes that path, while state 0 just
        // finishes.
        if ((consoleCallback.state & 0x20000) != 0 ||
                (consoleCallback.state & 0x10000) != 0) {
            consoleConnection.disconnectConsole();
            updateUi();
        }
        else {
            // if we weren't connected to the console, just finish
            finish();
        }
    }

    public boolean isPasswordPromptShowing() {
        return passwordPromptShowing;
    }

    public void showPasswordPrompt() {
        // The flag is set right after showing and cleared in the dialog callbacks, so exactly one
        // prompt is open at a time.
        if (resumed && !isPasswordPromptShowing()) {
            String title = getString(R.string.dialog_enter_console_password_text);
            TextInputDialogFragment.newTextInstance(title, "", 0, "dialogtag_password_prompt").show(getSupportFragmentManager(), "dialogtag_password_prompt");
            passwordPromptShowing = true;
        }
    }

    public final Runnable idleCheckTask = new Runnable() {

        @Override
        public void run() {
            if (active) {
                // Five minutes is 300000 ms, so an interaction at t marks the screen inactive on
                // the first check after t + 300000.
                long diff = System.currentTimeMillis() - lastInteractionTime;
                if (diff > 1000 * 60 * 5) {
                    setActive(false);
                }
            }

            // The loop reposts itself only while resumed; onPause does not remove it, so it ends
            // at the next run after pausing.
            if (resumed) {
                idleHandler.postDelayed(this, 1000);
            }
        }

    };

    public final Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            // Sends a reset every second while resumed; onPause removes the pending post so it
            // stops at once.
            if (resumed) {
                consoleConnection.sendReset();
                refreshHandler.postDelayed(this, 1000);
            }
        }

    };

    public final void handleConsoleError(String error, int errorCode) {
        // Code 0 sends the user back to the device list after storing a false connection state and
        // disconnecting; any other code only refreshes the UI.
        if (errorCode == 0) {
            Logger.debug("manageConsoleState disconnectConsole called");
            //Attach Down Flag
            ByteUtils.setConnectionState(getApplicationContext(), false);
            consoleConnection.disconnectConsole();
            Intent i = new Intent(this, DeviceListActivity.class);
            startActivity(i);
            finish();
            return;
        }
        updateUi();
    }

    public final void requestStatus() {
        // No request goes out until the callback holds a console address.
        if (consoleCallback.consoleAddress == null) {
            Logger.warning("Not requesting console status, console address is null");
            return;
        }
        String hash = ByteUtils.getUserHash(getApplicationContext(), consoleCallback.consoleAddress);
        // Command code 1 with an empty body, tagged "user" and the hash kept for this console; its
        // reply comes back through onConsoleResponse as cmdCode 1.
        SerialPacket request = SerialPacket.fromJson(1, new JSONObject(), "user", hash);
        consoleConnection.issueConsoleCommand(request);
    }

    public final DeviceCallback consoleCallback = new DeviceCallback() {
        @Override
        public void onDevicesConnected(int state, String consoleAddress, String adcAddress, String knownAddresses) {
            super.onDevicesConnected(state, consoleAddress, adcAddress, knownAddresses);
            // The client's debug mode follows the "disconnectwhenidle" preference each time
            // devices connect.
            consoleConnection.setDebugMode(ByteUtils.getBooleanPref(getApplicationContext(), "disconnectwhenidle"));
            requestStatus();
        }

        @Override
        public void onConsoleResponse(int cmdCode, int resultCode, JSONObject result) {

            // Result 13 is checked first, for any command, and opens the password prompt; a status
            // is parsed only for cmdCode 1 with result 0.
            if(resultCode == 13){
                showPasswordPrompt();
            }
            else if (cmdCode == 1 && resultCode==0) {
                // status
                try {
                    consoleInfo = ConsoleStatus.fromJson(result);
                    // Stamped only after a successful parse, so a failed parse leaves
                    // isStatusUpToDate comparing the older time.
                    statusTime = System.currentTimeMillis();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showLoadError();
                }
            }
            else if (resultCode != 0) {
                Logger.debug("C1 error, cmdCode: %d, resultCode: %d", cmdCode, resultCode);
            }
            updateUi();
        }

        @Override
        public void onConsoleStatus(int code, String message) {
            super.onConsoleStatus(code, message);
            // Every status code goes through handleConsoleError, where code 0 ends the session.
            handleConsoleError(message, code);
        }
    };

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void updateUi() {
        View waitingView = getWaitingView();
        if (waitingView != null) {
            if (waiting) {
                waitingView.setVisibility(View.VISIBLE);
            } else {
                waitingView.setVisibility(View.GONE);
            }
        }
        if (consoleInfo != null && getActionBar()!=null) {
            // For friendlyName "Den" and serialNo "42" the title reads "C1: Den (42)"; Locale.US
            // keeps the formatting independent of the device locale.
            getActionBar().setTitle(String.format(Locale.US, "C1: %s (%s)",
                    consoleInfo.friendlyName, consoleInfo.serialNo));
        }
    }

    // TextInputDialog callback
    @Override
    public void onTextDialogEntered(int requestCode, String fragTag, String enteredText, boolean ignored) {
        if("dialogtag_password_prompt".equals(fragTag)){
            // no more prompt showing
            passwordPromptShowing = false;

            // The entered text is hashed and stored for the current console address together with
            // the dialog's boolean, then the status is requested again.
            String fullPasswordHash = StreamConfigParser.sha256Base64(enteredText);
            // Store the hash
            ByteUtils.storeConsolePassword(getApplicationContext(), fullPasswordHash, consoleCallback.consoleAddress, ignored);
            requestStatus();
        }
    }

    @Override
    public void onTextDialogCancelled(int requestCode, String fragTag) {
        if("dialogtag_password_prompt".equals(fragTag)){
            // no more prompt showing
            passwordPromptShowing = false;

            // if we cancel, disconnect from the Console
            consoleConnection.disconnectConsole();
            // Return user to the device list
            Intent i = new Intent(this, DeviceListActivity.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built with the application context and the shared callback, and bound at once so replies
        // can arrive before onResume.
        consoleConnection = new DeviceServiceClient(getApplicationContext(), consoleCallback);
        consoleConnection.bindToService();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the bind in onCreate.
        consoleConnection.stopSessionAndUnbind();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.verbose("onPause()");

        // Clearing resumed also stops the idle loop and suppresses load-error dialogs and password
        // prompts.
        resumed = false;
        refreshHandler.removeCallbacks(refreshTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.verbose("onResume()");

        resumed = true;
        refreshHandler.post(refreshTask);

        // Resuming counts as an interaction, so the idle clock restarts before the idle loop is
        // posted.
        lastInteractionTime = System.currentTimeMillis();
        idleHandler.post(idleCheckTask);
        setActive(true);

        updateUi();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Every touch or key event restarts the idle clock and reactivates an inactive screen.
        lastInteractionTime = System.currentTimeMillis();

        if (!active) {
            setActive(true);
        }
    }

}
