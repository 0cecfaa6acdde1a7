/*
 * Shows a console's device and network settings as a list and turns user edits into console
 * commands. onCreateView finds the list, content and waiting views, and onActivityCreated builds
 * the SettingsAdapter, fills it with keyed rows and draws it. Clicking a row opens a text dialog
 * that carries the row's key, and onTextEntered matches that key to build a packet sent through
 * bleScanner; switches send at once from onItemCheckedChanged. Each send sets requestPending, and
 * onConsoleStatusChanged, called after every edit, refills subtitles, checked and enabled state
 * from consoleInfo and shows the waiting view while a request is pending.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talrorex.mobile.us.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SettingsAdapter.SettingsItem;

public class ConsoleConfigFragment extends ConsoleFragment implements TextInputDialogFragment2.TextDialogListener, ConfirmDialogFragment.DialogButtonListener {
    public View contentView = null;
    public View waitingView = null;
    public ListView configList = null;

    public static ConsoleConfigFragment newInstance() {
        return new ConsoleConfigFragment();
    }

    /**
     * Calling onConsoleStatusChanged here sets up the waiting or content view from the start. Its
     * row part runs only once console and consoleInfo both exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_consolestatus, container, false);

        this.configList = view.findViewById(R.id.consolestatus_configlist);
        this.contentView = view.findViewById(R.id.consolestatus_content);
        this.waitingView = view.findViewById(R.id.consolestatus_waiting);
        onConsoleStatusChanged();
        return view;
    }

    /**
     * Held as a field so the adapter built in onActivityCreated can call back into this fragment.
     * Both callbacks ignore disabled rows: onItemClicked returns true without opening a dialog,
     * and onItemCheckedChanged returns false.
     */
    public final SettingsAdapter.ItemEventListener settingsActionListener = new SettingsAdapter.ItemEventListener() {
        @Override
        public boolean onItemClicked(SettingsItem item) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (! item.isEnabled()) return true;

            DialogFragment dialogFragment = null;

            // Each key opens a TextInputDialogFragment2 with the key as its last argument, and
            // onTextEntered compares text1 against these same keys. The password dialog starts
            // empty instead of showing a stored value.
            if ("password".equals(item.key)) {
                dialogFragment = TextInputDialogFragment2.createText(appContext.getString(R.string.new_password), "", 0, item.key);
            }
            else if ("friendly_name".equals(item.key)) {
                dialogFragment = TextInputDialogFragment2.createText(appContext.getString(R.string.settings_friendlyname), consoleInfo.friendlyName, 0, item.key);
            }
            else if ("ip_address".equals(item.key)) {
                dialogFragment = TextInputDialogFragment2.create(appContext.getString(R.string.ip_address), ByteUtils.nullToEmpty(consoleInfo.networkInfo.ipAddress), InputType.TYPE_CLASS_PHONE, 0, item.key);
            }
            else if ("network_mask".equals(item.key)) {
                dialogFragment = TextInputDialogFragment2.create(appContext.getString(R.string.network_mask), ByteUtils.nullToEmpty(consoleInfo.networkInfo.networkMask), InputType.TYPE_CLASS_PHONE, 0, item.key);
            }
            else if ("gateway_ip".equals(item.key)) {
                dialogFragment = TextInputDialogFragment2.create(appContext.getString(R.string.gateway_address), ByteUtils.nullToEmpty(consoleInfo.networkInfo.gatewayIp), InputType.TYPE_CLASS_PHONE, 0, item.key);
            }
            else if ("dhcp_server_first_ip_address".equals(item.key)) {
                // The pre-filled first lease address is rebuilt from the current address and mask:
                // the network address parsed to an int, plus dhcpFirstAddressOffset, formatted
                // back with the mask. onTextEntered reverses this by subtracting.
                NetworkInfo networkInfo = consoleInfo.networkInfo;
                StringCodec networkAddressCodec = new StringCodec(networkInfo.ipAddress, networkInfo.networkMask);
                int networkAddress = StringCodec.parseAddress(networkAddressCodec.getNetworkAddress());
                int netmask = StringCodec.parseAddress(networkInfo.networkMask);

                String value = new StringCodec(networkAddress + networkInfo.dhcpFirstAddressOffset, netmask).getAddressString();
                dialogFragment = TextInputDialogFragment2.create(appContext.getString(R.string.dhcp_server_first_ip_address), value, InputType.TYPE_CLASS_PHONE, 0, item.key);
            }
            else if ("dhcp_server_pool_size".equals(item.key)) {
                dialogFragment = TextInputDialogFragment2.create(appContext.getString(R.string.dhcp_server_pool_size), String.valueOf(consoleInfo.networkInfo.dhcpPoolSize), InputType.TYPE_CLASS_PHONE, 0, item.key);
            }
            else if ("dhcp_server_lease_seconds".equals(item.key)) {
                dialogFragment = TextInputDialogFragment2.create(appContext.getString(R.string.dhcp_server_lease_seconds), String.valueOf(consoleInfo.networkInfo.dhcpLeaseSeconds), InputType.TYPE_CLASS_PHONE, 0, item.key);
            }
            else if ("license_update".equals(item.key)) {
                dialogFragment = TextInputDialogFragment2.create(appContext.getString(R.string.console_config_license_code), "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0, item.key);
            }

            // A shown dialog returns true; an unmatched key logs a message and returns false.
            if (dialogFragment != null) {
                dialogFragment.show(fragmentManager, "tag_dialogfragment_consoleconfig");
                return true;
            } else {
                Logger.logf("Missing dialog implementation for %s", item.key);
            }
            return false;
        }

        // A switch sends the full network settings with one flag changed and marks a request
        // pending. Keys other than the two DHCP switches send nothing but still refresh the list.
        // The row's checked value is then re-read from consoleInfo by onConsoleStatusChanged, not
        // taken from isChecked.
        @Override
        @SuppressLint("StringFormatInvalid")
        public boolean onItemCheckedChanged(SettingsItem item, boolean isChecked) {
            if (!item.isEnabled()) {
                return false;
            }
            if ("is_dhcp_client".equals(item.key)) {
                NetworkInfo networkInfo = new NetworkInfo(consoleInfo.networkInfo);
                networkInfo.dhcpClient = isChecked;
                // Without DHCP a static address and mask are required, so fall back to defaults
                if (!isChecked) {
                    // Only the address default raises a toast; a missing mask gets its default
                    // silently.
                    if (TextUtils.isEmpty(networkInfo.ipAddress)) {
                        networkInfo.ipAddress = "192.168.101.10";
                        Toast.makeText(appContext, appContext.getString(R.string.console_network_using_default_ip, "192.168.101.10"), Toast.LENGTH_LONG).show();
                    }
                    if (TextUtils.isEmpty(networkInfo.networkMask)) {
                        networkInfo.networkMask = "255.255.255.0";
                    }
                }
                // Every network edit in this class sends command 11 carrying the whole NetworkInfo
                // as JSON, together with the request source and console id.
                bleScanner.issueConsoleCommand(SerialPacket.fromJson(11, networkInfo.toJson(), getRequestSource(), getConsoleId()));
                requestPending = true;
            }
            else if ("is_dhcp_server".equals(item.key)) {
                NetworkInfo networkInfo = new NetworkInfo(consoleInfo.networkInfo);
                networkInfo.dhcpServer = isChecked;
                bleScanner.issueConsoleCommand(SerialPacket.fromJson(11, networkInfo.toJson(), getRequestSource(), getConsoleId()));
                requestPending = true;
            }

            onConsoleStatusChanged();
            return true;
        }
    };


    /**
     * text1 is the key of the dialog that was opened and text2 the entered value. Each branch that
     * sends a command sets requestPending, so the final onConsoleStatusChanged call switches to
     * the waiting view. Entering a PIN, failing validation or hitting a JSON error sends no
     * command and leaves requestPending as it was.
     */
    @Override
    public void onTextEntered(int requestCode, String text1, String text2) {
        if ("password".equals(text1)) {
            JSONObject packetData = new JSONObject();
            try {
                // Only the sha256Base64 hash is sent and stored, never the typed text. It is saved
                // against the console address taken from createScanListener().
                String hashedPassword = StreamConfigParser.sha256Base64(text2);
                packetData.put("password", hashedPassword);
                bleScanner.issueConsoleCommand(SerialPacket.fromJson(12, packetData, getRequestSource(), getConsoleId()));
                ByteUtils.savePassword(appContext, hashedPassword, createScanListener().consoleAddress, false);
                requestPending = true;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if ("friendly_name".equals(text1)) {
            JSONObject packetData = new JSONObject();
            try {
                packetData.put("friendly_name", text2);
                bleScanner.issueConsoleCommand(SerialPacket.fromJson(10, packetData, getRequestSource(), getConsoleId()));
                requestPending = true;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if ("ip_address".equals(text1)) {
            // Address and mask are sent as typed; only the gateway below goes through
            // ByteUtils.normalizeAddress.
            NetworkInfo networkInfo = new NetworkInfo(consoleInfo.networkInfo);
            networkInfo.ipAddress = text2;
            bleScanner.issueConsoleCommand(SerialPacket.fromJson(11, networkInfo.toJson(), getRequestSource(), getConsoleId()));
            requestPending = true;
        }
        else if ("network_mask".equals(text1)) {
            NetworkInfo networkInfo = new NetworkInfo(consoleInfo.networkInfo);
            networkInfo.networkMask = text2;
            bleScanner.issueConsoleCommand(SerialPacket.fromJson(11, networkInfo.toJson(), getRequestSource(), getConsoleId()));
            requestPending = true;
        }
        else if ("gateway_ip".equals(text1)) {
            NetworkInfo networkInfo = new NetworkInfo(consoleInfo.networkInfo);
            networkInfo.gatewayIp = ByteUtils.normalizeAddress(text2);
            bleScanner.issueConsoleCommand(SerialPacket.fromJson(11, networkInfo.toJson(), getRequestSource(), getConsoleId()));
            requestPending = true;
        }
        else if ("dhcp_server_first_ip_address".equals(text1)) {
            NetworkInfo networkInfo = new NetworkInfo(consoleInfo.networkInfo);

            boolean validValue = false;
            // The entry must match Patterns.IP_ADDRESS. Its value under the current mask minus the
            // current network address becomes the offset: an entry 5 above the network address
            // stores offset 5, zero is allowed, and a negative difference is rejected.
            if (Patterns.IP_ADDRESS.matcher(text2).matches()) {
                StringCodec networkAddressCodec = new StringCodec(networkInfo.ipAddress, networkInfo.networkMask);
                int networkAddress = StringCodec.parseAddress(networkAddressCodec.getNetworkAddress());

                StringCodec inputCodec = new StringCodec(text2, networkInfo.networkMask);
                int inputNetworkAddress = inputCodec.getAddressValue();
                int possibleLeaseStart = inputNetworkAddress - networkAddress;

                if (possibleLeaseStart >= 0) {
                    networkInfo.dhcpFirstAddressOffset = possibleLeaseStart;
                    bleScanner.issueConsoleCommand(SerialPacket.fromJson(11, networkInfo.toJson(), getRequestSource(), getConsoleId()));
                    requestPending = true;
                    validValue = true;
                }
            }

            // getString and getActivity need an attached fragment, so the invalid-value dialog
            // appears only while isAdded() is true; otherwise the bad input is dropped silently.
            if (!validValue && isAdded()) {
                ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstanceWithCancel(
                        getString(R.string.dialog_invalid_value_title), // Title
                        getString(R.string.dialog_invalid_value_text), // Text
                        -1,
                        "dialogtag_invalid_input", // tag
                        false
                );
                // Show the dialog
                confirmDialogFragment.show(getActivity().getSupportFragmentManager(), "dialogtag_invalid_input");
            }
        }
        else if ("dhcp_server_pool_size".equals(text1)) {
            NetworkInfo networkInfo = new NetworkInfo(consoleInfo.networkInfo);
            try {
                // Integer.valueOf rejects empty text, non-digits and values beyond int range with
                // NumberFormatException, which shows the need-a-number dialog. Zero and negative
                // values are accepted and sent. Lease seconds below are handled the same way.
                networkInfo.dhcpPoolSize = Integer.valueOf(text2);
                bleScanner.issueConsoleCommand(SerialPacket.fromJson(11, networkInfo.toJson(), getRequestSource(), getConsoleId()));
                requestPending = true;
            }
            catch (NumberFormatException ex) {
                if (isAdded()) {
                    ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstanceWithCancel(
                            getString(R.string.dialog_invalid_value_title), // Title
                            getString(R.string.dialog_need_number_text),
                            -1,
                            "dialogtag_invalid_input", // tag
                            false
                    );
                    // Show the dialog
                    confirmDialogFragment.show(getActivity().getSupportFragmentManager(), "dialogtag_invalid_input");
                }
            }
        }
        else if ("dhcp_server_lease_seconds".equals(text1)) {
            NetworkInfo networkInfo = new NetworkInfo(consoleInfo.networkInfo);
            try {
                networkInfo.dhcpLeaseSeconds = Integer.valueOf(text2);
                bleScanner.issueConsoleCommand(SerialPacket.fromJson(11, networkInfo.toJson(), getRequestSource(), getConsoleId()));
                requestPending = true;
            }
            catch (NumberFormatException ex) {
                if (isAdded()) {
                    ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstanceWithCancel(
                            getString(R.string.dialog_invalid_value_title), // Title
                            getString(R.string.dialog_need_number_text),
                            -1,
                            "dialogtag_invalid_input", // tag
                            false
                    );
                    // Show the dialog
                    confirmDialogFragment.show(getActivity().getSupportFragmentManager(), "dialogtag_invalid_input");
                }
            }
        }
        else if ("devicepin".equals(text1)) {
            // The PIN goes straight to bleScanner.sendPin and does not set requestPending.
            bleScanner.sendPin(text2);
        }
        else if ("license_update".equals(text1)) {
            // The license code is sent as typed under command 19.
            JSONObject packetData = new JSONObject();
            try {
                packetData.put("license_code", text2);
                bleScanner.issueConsoleCommand(SerialPacket.fromJson(19, packetData, getRequestSource(), getConsoleId()));
                requestPending = true;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        onConsoleStatusChanged();
    }

    /**
     * Cancelling only logs; nothing is sent and no state changes.
     */
    @Override
    public void onTextCancelled(int requestCode, String tag) {
        Logger.log("textDialogNeutral");
    }

    /**
     * The confirm-dialog callbacks are empty, so the invalid-value dialogs only inform the user.
     */
    @Override
    public void onNegativeClicked(int requestCode, String tag, Bundle fromBundle) {

    }

    @Override
    public void onNeutralClicked(int requestCode, String tag, Bundle fromBundle) {

    }

    @Override
    public void onPositiveClicked(int requestCode, String tag, Bundle fromBundle) {

    }

    /**
     * Rows are refreshed only when both the adapter and consoleInfo exist, and the waiting view is
     * set afterwards. Each row is fetched by a key from populateSettingsList, so the keys here and
     * there must stay in step.
     */
    @Override
    public void onConsoleStatusChanged() {
        if (this.console != null && consoleInfo != null) {
            SettingsItem friendlyNameItem = this.console.findItem("friendly_name");
            friendlyNameItem.subtitle = ByteUtils.nullToEmpty(consoleInfo.friendlyName);

            // getConsoleId() decides the password row: null leaves the subtitle empty, a
            // zero-length value shows the not-set text, and anything else shows the set text.
            String password = getConsoleId();
            if (password != null) {
                friendlyNameItem = this.console.findItem("password");
                // Don't show the console password to the user - just show if it's set or not
                friendlyNameItem.subtitle = getString((password.length() == 0) ? R.string.password_not_set : R.string.password_set);
            }
            else {
                friendlyNameItem = this.console.findItem("password");
                friendlyNameItem.subtitle = "";
            }

            SettingsItem ipAddressItem = this.console.findItem("ip_address");
            SettingsItem networkMaskItem = this.console.findItem("network_mask");
            SettingsItem gatewayAddressItem = this.console.findItem("gateway_ip");
            SettingsItem dhcpClientItem = this.console.findItem("is_dhcp_client");
            SettingsItem dhcpServerItem = this.console.findItem("is_dhcp_server");

            SettingsItem dhcpServerFieldsCleared = this.console.findItem("dhcp_server_first_ip_address");
            SettingsItem dhcpServerPoolSize = this.console.findItem("dhcp_server_pool_size");
            SettingsItem dhcpServerLeaseSeconds = this.console.findItem("dhcp_server_lease_seconds");

            NetworkInfo networkInfo = consoleInfo.networkInfo;
            ipAddressItem.subtitle = networkInfo.ipAddress;
            networkMaskItem.subtitle = networkInfo.networkMask;
            gatewayAddressItem.subtitle = networkInfo.gatewayIp;

            dhcpClientItem.subtitle = networkInfo.dhcpClient ? appContext.getString(R.string.yes) : appContext.getString(R.string.no);
            dhcpClientItem.checked = networkInfo.dhcpClient;

            dhcpServerItem.subtitle = networkInfo.dhcpServer ? appContext.getString(R.string.yes) : appContext.getString(R.string.no);
            dhcpServerItem.checked = networkInfo.dhcpServer;

            // The first lease address is shown only when both address and mask are known, computed
            // as the network address plus dhcpFirstAddressOffset; otherwise the row is blank.
            if (! TextUtils.isEmpty(networkInfo.ipAddress) && ! TextUtils.isEmpty(networkInfo.networkMask)) {
                StringCodec networkAddressCodec = new StringCodec(networkInfo.ipAddress, networkInfo.networkMask);
                int networkAddress = StringCodec.parseAddress(networkAddressCodec.getNetworkAddress());

                dhcpServerFieldsCleared.subtitle = StringCodec.formatAddress(networkAddress + networkInfo.dhcpFirstAddressOffset);
            }
            else {
                dhcpServerFieldsCleared.subtitle = "";
            }

            // Locale.US keeps the pool size in ASCII digits whatever the device locale; lease
            // seconds are formatted by ByteUtils.formatSeconds.
            dhcpServerPoolSize.subtitle = String.format(Locale.US, "%d", networkInfo.dhcpPoolSize);
            dhcpServerLeaseSeconds.subtitle = ByteUtils.formatSeconds(this.appContext, networkInfo.dhcpLeaseSeconds);

            // With DHCP client on, the address fields, the server switch and the lease fields are
            // all disabled. With it off, the address fields and server switch are enabled, and the
            // lease fields follow the server switch. Friendly name, password, license and the
            // client switch are never disabled here.
            if (networkInfo.dhcpClient) {
                // Can't configure IP networking if auto network configuration is enabled
                ipAddressItem.setEnabled(false);
                networkMaskItem.setEnabled(false);
                gatewayAddressItem.setEnabled(false);
                dhcpServerItem.setEnabled(false);
                dhcpServerFieldsCleared.setEnabled(false);
                dhcpServerPoolSize.setEnabled(false);
                dhcpServerLeaseSeconds.setEnabled(false);
            }
            else {
                ipAddressItem.setEnabled(true);
                networkMaskItem.setEnabled(true);
                gatewayAddressItem.setEnabled(true);
                dhcpServerItem.setEnabled(true);

                if (networkInfo.dhcpServer) {
                    // Allow enabling dhcp lease settings
                    dhcpServerFieldsCleared.setEnabled(true);
                    dhcpServerPoolSize.setEnabled(true);
                    dhcpServerLeaseSeconds.setEnabled(true);
                }
                else {
                    dhcpServerFieldsCleared.setEnabled(false);
                    dhcpServerPoolSize.setEnabled(false);
                    dhcpServerLeaseSeconds.setEnabled(false);
                }
            }

            this.console.notifyDataSetChanged();
        }


        // The waiting view is hidden only when consoleInfo exists and no request is pending. The
        // content view is made visible in that case, but the other branch does not hide it again.
        if (this.waitingView != null && this.contentView != null) {
            if (consoleInfo != null && !requestPending) {
                // Hide waiting UI
                this.waitingView.setVisibility(View.GONE);
                this.contentView.setVisibility(View.VISIBLE);
            }
            else {
                // Show waiting UI
                this.waitingView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the rows in display order, and each key here is one that the click, text and refresh
     * code look up. It returns early when detached because getString needs a context. Rows start
     * with empty subtitles, which onConsoleStatusChanged fills in.
     */
    public final void populateSettingsList() {
        if (! isAdded()) return;

        ArrayList<SettingsItem> settings = new ArrayList<>();

        SettingsItem item = new SettingsItem(appContext.getString(R.string.device_config), "device_header");
        settings.add(item);

        item = new SettingsItem(getString(R.string.settings_friendlyname), "", "friendly_name");
        settings.add(item);

        item = new SettingsItem(getString(R.string.password), "", "password");
        settings.add(item);

        item = new SettingsItem(getString(R.string.is_dhcp_client), "", false, "is_dhcp_client", true);
        settings.add(item);

        item = new SettingsItem(getString(R.string.ip_address), "", "ip_address");
        settings.add(item);

        item = new SettingsItem(getString(R.string.network_mask), "", "network_mask");
        settings.add(item);

        item = new SettingsItem(getString(R.string.gateway_address), "", "gateway_ip");
        settings.add(item);

        item = new SettingsItem(getString(R.string.is_dhcp_server), "", false, "is_dhcp_server", true);
        settings.add(item);

        item = new SettingsItem(getString(R.string.dhcp_server_first_ip_address), "", "dhcp_server_first_ip_address");
        settings.add(item);
        item = new SettingsItem(getString(R.string.dhcp_server_pool_size), "", "dhcp_server_pool_size");
        settings.add(item);
        item = new SettingsItem(getString(R.string.dhcp_server_lease_time), "", "dhcp_server_lease_seconds");
        settings.add(item);

        item = new SettingsItem(getString(R.string.console_config_license_update), "", "license_update");
        settings.add(item);

        this.console.setItems(settings);
    }

    /**
     * The adapter is created here, after onCreateView has found configList, and receives
     * settingsActionListener for row events; list clicks go to the adapter's own
     * itemClickListener. Rows are populated before the refresh so it has rows to fill.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.console = new SettingsAdapter(getActivity(), R.layout.cell_settingsitem, R.id.cell_settings_text, R.id.cell_settings_subtext, R.id.cell_settings_img, R.id.cell_settings_checkbox, R.layout.cell_settingsheader, R.id.cell_settingsheader_text, settingsActionListener);

        this.configList.setAdapter(this.console);
        this.configList.setOnItemClickListener(this.console.itemClickListener);

        populateSettingsList();

        onConsoleStatusChanged();
    }
}
