package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.talrorex.mobile.activities.ConsoleConnectedActivity;
import com.talrorex.mobile.us.R;

import java.security.InvalidParameterException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that polls the console for its status and shows an error dialog when a console
 * command fails.
 */
public abstract class ConsoleFragment extends ConnectDeviceFragment {
    /**
     * Application context, null until onAttach runs; the error dialog reads its resources through it.
     */
    public Context appContext = null;
    public SettingsAdapter console = null;
    /**
     * True from sending a status request until a successful status response arrives; an error
     * result does not clear it.
     */
    public boolean requestPending = false;
    public final Handler handler = new Handler();
    public ConsoleStatus consoleInfo = null;
    public final Runnable pollRunnable = () -> pollConsole();

    public abstract void onConsoleStatusChanged();

    public final DeviceServiceClient.DeviceCallback consoleCallback = new DeviceServiceClient.DeviceCallback() {

        @Override
        public void onDevicesConnected(int conType, String managementAddress, String consoleAddress, String convAddress) {
            super.onDevicesConnected(conType, managementAddress, consoleAddress, convAddress);
            onConsoleStatusChanged();
        }

        @Override
        public void onConsoleResponse(final int command, final int resultCode, final JSONObject data) {
            if (command == 1 && resultCode == 0) {
                // command 1 is the console status request, keep its result
                try {
                    // If parsing fails the previous consoleInfo is kept, but requestPending is
                    // still cleared below.
                    consoleInfo = ConsoleStatus.fromJson(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                requestPending = false;
            } else if (resultCode != 0) {
                Logger.error("Console request error, code: %d", resultCode);
                // A refused change leaves the console as it was: ask for its status again
                postPollDelay(1000);
            } else if (isResumed() && !((ConsoleConnectedActivity) getActivity()).isStatusUpToDate()) {
                // Some other successful response, keep polling
                postPollDelay(1000);
            }
            Logger.debug("Just got console response, cmd: %d, resultcode: %d", command, resultCode);

            // Show an error dialog when a console command failed
            if (resultCode != 0 && resultCode != 13 && isResumed()) {
                String text;
                // The string is looked up by a name built from the code, e.g. console_err_5 for
                // code 5. Code 13 never reaches here.
                final String errorName = String.format(Locale.US, "console_err_%d", resultCode);
                int id = appContext.getResources().getIdentifier(errorName, "string", appContext.getPackageName());

                // Get the message from the resource, if it exists
                text = appContext.getString(R.string.unknown_error);
                // getIdentifier returns 0 when no such string exists, which still passes this
                // check; getString(0) then throws NotFoundException and the unknown_error text
                // stays.
                if (id > -1) {
                    try {
                        text = appContext.getString(id);
                    } catch (Resources.NotFoundException e) {
                        // Its NOT an error not having a resources id for the error
                    }
                }

                ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstanceWithCancel(
                        getString(R.string.dialog_console_cmd_error_title),
                        getString(R.string.dialog_console_cmd_error_text, resultCode, text),
                        -1,
                        "dialogtag_cmd_error",
                        false);
                dialogFragment.show(requireActivity().getSupportFragmentManager(), "dialogtag_cmd_error");
            }

            onConsoleStatusChanged();
        }

        @Override
        public void onConsoleStatus(final int count, final String message) {
            super.onConsoleStatus(count, message);
            onConsoleStatusChanged();
        }
    };

    @Override
    public DeviceServiceClient.DeviceCallback createScanListener() {
        return consoleCallback;
    }

    private void pollConsole() {
        if (!isResumed()) {
            return;
        }
        // Without a console id no request is sent; the poll is retried in one second.
        if (getConsoleId() == null) {
            postPollDelay(1000);
            return;
        }

        requestPending = true;
        onConsoleStatusChanged();
        // Command 1 with an empty JSON body, the same command whose response is stored as
        // consoleInfo.
        bleScanner.issueConsoleCommand(
                SerialPacket.fromJson(1, new JSONObject(), getRequestSource(), getConsoleId()));
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("Console status resumed");

        // do the initial poll
        if (bleScanner != null)
            scheduleStatusPoll();

        onConsoleStatusChanged();
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(pollRunnable);
        super.onPause();
    }

    /**
     * @return the id of the console if available,
     * null if no console is available
     */
    public String getConsoleId() {
        try {
            // InvalidParameterException here means no console is configured, reported as null.
            return ByteUtils.getDeviceId(appContext, consoleCallback.consoleAddress);
        } catch (InvalidParameterException e) {
            // No console configured
        }
        return null;
    }

    public void scheduleStatusPoll() {
        postPollDelay(1000);
    }

    public void postPollDelay(long milliSeconds) {
        // Removing first keeps at most one poll queued, so repeated calls restart the delay
        // instead of stacking polls.
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, milliSeconds);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context.getApplicationContext();
    }

    public String getRequestSource() {
        // Sent with every status request; subclasses may override it.
        return "user";
    }
}
