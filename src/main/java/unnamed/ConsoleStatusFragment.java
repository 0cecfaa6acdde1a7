/*
 * Shows a console's device, network and license details as a keyed settings list. onCreateView
 * inflates the layout and keeps the list, content and waiting views. onActivityCreated then builds
 * the SettingsAdapter, fills it with titled rows through populateSettings and refreshes.
 * onConsoleStatusChanged copies fields from consoleInfo into row subtitles by key and switches
 * from the waiting view to the content view. The string keys tie the row builder to the refresh
 * code, so both must be changed together.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talrorex.mobile.us.R;

import java.util.ArrayList;
import java.util.Locale;

public class ConsoleStatusFragment extends ConsoleFragment
{
    /**
     * The views below are found in onCreateView and stay null before it runs, which is why the
     * visibility code checks waitingView and contentView first.
     */
    public ListView configList = null;
    public View contentView = null;
    public View waitingView = null;
    /**
     * Created only in onActivityCreated, so it is still null during the refresh that onCreateView
     * triggers.
     */
    public SettingsAdapter settingsAdapter = null;

    public static ConsoleStatusFragment newInstance()
    {
        ConsoleStatusFragment result;

        result = new ConsoleStatusFragment();
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup fragmentContainer, Bundle savedInstanceState)
    {
        View result;

        super.onCreateView(inflater, fragmentContainer, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        result = inflater.inflate(R.layout.fragment_consolestatus, fragmentContainer, false);
        configList = ((ListView)result.findViewById(R.id.consolestatus_configlist));
        contentView = result.findViewById(R.id.consolestatus_content);
        waitingView = result.findViewById(R.id.consolestatus_waiting);
        // At this point settingsAdapter is null, so only the waiting/content visibility part of
        // the refresh takes effect.
        onConsoleStatusChanged();
        return result;
    }

    @Override
    public void onConsoleStatusChanged()
    {
        // Called from onCreateView, onActivityCreated and on status updates, so either the adapter or the
        // status may still be missing. Every key read below must match one added in
        // populateSettings.
        if(settingsAdapter != null && consoleInfo != null) {
            SettingsAdapter.SettingsItem uid = settingsAdapter.findItem("serialno");
            SettingsAdapter.SettingsItem version = settingsAdapter.findItem("firmware_version");
            SettingsAdapter.SettingsItem hardwareVersion = settingsAdapter.findItem("hardware_version");
            SettingsAdapter.SettingsItem uptime = settingsAdapter.findItem("uptime");
            SettingsAdapter.SettingsItem friendlyName = settingsAdapter.findItem("friendly_name");

            uid.subtitle = consoleInfo.serialNo;
            // Firmware text joins the version string and build id, e.g. version "2.1" with build
            // 45 gives "2.1 (45)".
            version.subtitle = String.format(Locale.US, "%s (%d)", new Object[]{consoleInfo.firmwareVersion, consoleInfo.buildId});
            // Board and assembly revisions 3 and 1 give "B:3/A:1"; Locale.US keeps the digits
            // ASCII on every device locale.
            hardwareVersion.subtitle = String.format(Locale.US, "B:%d/A:%d", Integer.valueOf(consoleInfo.boardRevision), Integer.valueOf(consoleInfo.assemblyRevision));
            // The uptime is cast to int before formatting; the same ByteUtils.formatUptime helper
            // also formats the DHCP lease time below.
            uptime.subtitle = ByteUtils.formatUptime(this.appContext, (int) consoleInfo.uptime);
            // A null friendly name is shown as a blank subtitle.
            friendlyName.subtitle = ByteUtils.nullToEmpty(consoleInfo.friendlyName);

            SettingsAdapter.SettingsItem ipAddress = this.settingsAdapter.findItem("ip_address");
            SettingsAdapter.SettingsItem networkMask = this.settingsAdapter.findItem("network_mask");
            SettingsAdapter.SettingsItem dhcpClient = this.settingsAdapter.findItem("is_dhcp_client");
            SettingsAdapter.SettingsItem dhcpServer = this.settingsAdapter.findItem("is_dhcp_server");
            SettingsAdapter.SettingsItem dhcpServerFirstIpAddress = this.settingsAdapter.findItem("dhcp_server_first_ip_address");
            SettingsAdapter.SettingsItem dhcpServerPoolSize = this.settingsAdapter.findItem("dhcp_server_pool_size");
            SettingsAdapter.SettingsItem dhcpServerLeaseSeconds = this.settingsAdapter.findItem("dhcp_server_lease_seconds");
            SettingsAdapter.SettingsItem licensedFeatures = this.settingsAdapter.findItem("licensed_features");
            // networkInfo and licenseSettings are read without null checks, so any status that
            // reaches this code must carry both.
            ConsoleStatus consoleStatus = this.consoleInfo;
            NetworkInfo net = consoleStatus.networkInfo;
            LicenseInfo lic = consoleStatus.licenseSettings;

            ipAddress.subtitle = net.ipAddress;
            networkMask.subtitle = net.networkMask;
            dhcpClient.subtitle = net.dhcpClient ? this.appContext.getString(R.string.yes) : this.appContext.getString(R.string.no);
            dhcpServer.subtitle = net.dhcpServer ? this.appContext.getString(R.string.yes) : this.appContext.getString(R.string.no);

            // Without both an IP address and a mask no network can be derived, so the
            // first-address row is left blank.
            if(TextUtils.isEmpty(net.ipAddress) || TextUtils.isEmpty(net.networkMask)) {
                dhcpServerFirstIpAddress.subtitle = "";
            } else {
                StringCodec firstIp = new StringCodec(net.ipAddress, net.networkMask);
                // StringCodec derives the network address from the IP and mask; that address is
                // parsed to a number, the DHCP offset is added, and the sum is formatted back as
                // an address.
                dhcpServerFirstIpAddress.subtitle = StringCodec.formatAddress(StringCodec.parseAddress(firstIp.getNetworkAddress()) + net.dhcpFirstAddressOffset);
            }

            dhcpServerPoolSize.subtitle = String.format(Locale.US, "%d", Integer.valueOf(net.dhcpPoolSize));
            dhcpServerLeaseSeconds.subtitle = ByteUtils.formatUptime(this.appContext, net.dhcpLeaseSeconds);
            StringBuilder lf = new StringBuilder();
            // The yes and no strings are looked up once and reused for every license flag below.
            String areYes = this.appContext.getString(R.string.yes);
            String isNo = this.appContext.getString(R.string.no);
            // Each license flag becomes one line of a single multi-line subtitle; the twelve DC-in
            // lines share one format string that takes the input number and the yes/no text.
            lf.append(this.appContext.getString(R.string.c1_license_feature_usb, new Object[]{lic.usb ? areYes : isNo})).append("\n");
            lf.append(this.appContext.getString(R.string.c1_license_feature_bluetooth, new Object[]{lic.bluetooth ? areYes : isNo})).append("\n");
            lf.append(this.appContext.getString(R.string.c1_license_feature_serial, new Object[]{lic.serial ? areYes : isNo})).append("\n");
            lf.append(this.appContext.getString(R.string.c1_license_feature_pressure, new Object[]{lic.pressure ? areYes : isNo})).append("\n");
            lf.append(this.appContext.getString(R.string.c1_license_feature_light, new Object[]{lic.light ? areYes : isNo})).append("\n");
            lf.append(this.appContext.getString(R.string.c1_license_feature_dc_in_x, new Object[]{Integer.valueOf(1), lic.dcIn1 ? areYes : isNo})).append("\n");
            lf.append(this.appContext.getString(R.string.c1_license_feature_dc_in_x, new Object[]{Integer.valueOf(2), lic.dcIn2 ? areYes : isNo})).append("\n");
            lf.append(this.appContext.getString(R.string.c1_license_feature_dc_in_x, new Object[]{Integer.valueOf(3), lic.dcIn3 ? areYes : isNo})).append("\n");
            lf.append(this.appContext.getString(R.string.c1_license_feature_dc_in_x, new Object[]{Integer.valueOf(4), lic.dcIn4 ? areYes : isNo})).append("\n");
            lf.append(this.appContext.getString(R.string.c1_license_feature_dc_in_x, new Object[]{Integer.valueOf(5), lic.dcIn5 ? areYes : isNo})).append("\n");
            lf.append(this.appContext.getString(R.string.c1_license_feature_dc_in_x, new Object[]{Integer.valueOf(6), lic.dcIn6 ? areYes : isNo})).append("\n");
            lf.append(this.appContext.getString(R.string.c1_license_feature_dc_in_x, new Object[]{Integer.valueOf(7), lic.dcIn7 ? areYes : isNo})).append("\n");
            lf.append(this.appContext.getString(R.string.c1_license_feature_dc_in_x, new Object[]{Integer.valueOf(8), lic.dcIn8 ? areYes : isNo})).append("\n");
            lf.append(this.appContext.getString(R.string.c1_license_feature_dc_in_x, new Object[]{Integer.valueOf(9), lic.dcIn9 ? areYes : isNo})).append("\n");
            lf.append(this.appContext.getString(R.string.c1_license_feature_dc_in_x, new Object[]{Integer.valueOf(10), lic.dcIn10 ? areYes : isNo})).append("\n");
            lf.append(this.appContext.getString(R.string.c1_license_feature_dc_in_x, new Object[]{Integer.valueOf(11), lic.dcIn11 ? areYes : isNo})).append("\n");
            // The last line gets no trailing newline, so the subtitle does not end in a blank
            // line.
            lf.append(this.appContext.getString(R.string.c1_license_feature_dc_in_x, new Object[]{Integer.valueOf(12), lic.dcIn12 ? areYes : isNo}));
            licensedFeatures.subtitle = lf.toString();
            // The subtitles were changed in place, so the adapter must be told before the list
            // redraws them.
            this.settingsAdapter.notifyDataSetChanged();
        }

        if(waitingView != null && contentView != null) {
            // Content is revealed only once a status exists and no request is outstanding.
            if(this.consoleInfo != null && !requestPending) {
                waitingView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
            } else {
                // This branch only shows the waiting view; contentView keeps whatever visibility
                // it already had.
                waitingView.setVisibility(View.VISIBLE);
            }
        }

    }

    public final void populateSettings() {
        // getString needs the fragment attached to an activity, so the rows are not built while it
        // is detached.
        if(!this.isAdded())
            return;

        // Rows are shown in the order they are added here.
        ArrayList<SettingsAdapter.SettingsItem> items = new ArrayList();

        // The header row uses the two-argument constructor, with a title and key but no subtitle.
        items.add(new SettingsAdapter.SettingsItem(this.appContext.getString(R.string.device_info), "device_header"));
        items.add(new SettingsAdapter.SettingsItem(this.getString(R.string.device_serial_number), "", "serialno"));
        items.add(new SettingsAdapter.SettingsItem(this.getString(R.string.device_firmware_version), "", "firmware_version"));
        items.add(new SettingsAdapter.SettingsItem(this.getString(R.string.hardware_version), "", "hardware_version"));
        items.add(new SettingsAdapter.SettingsItem(this.getString(R.string.uptime), "", "uptime"));
        items.add(new SettingsAdapter.SettingsItem(this.getString(R.string.settings_friendlyname), "", "friendly_name"));
        items.add(new SettingsAdapter.SettingsItem(this.getString(R.string.ip_address), "", "ip_address"));
        items.add(new SettingsAdapter.SettingsItem(this.getString(R.string.network_mask), "", "network_mask"));
        items.add(new SettingsAdapter.SettingsItem(this.getString(R.string.is_dhcp_client), "", "is_dhcp_client"));
        items.add(new SettingsAdapter.SettingsItem(this.getString(R.string.is_dhcp_server), "", "is_dhcp_server"));
        items.add(new SettingsAdapter.SettingsItem(this.getString(R.string.dhcp_server_first_ip_address), "", "dhcp_server_first_ip_address"));
        items.add(new SettingsAdapter.SettingsItem(this.getString(R.string.dhcp_server_pool_size), "", "dhcp_server_pool_size"));
        items.add(new SettingsAdapter.SettingsItem(this.getString(R.string.dhcp_server_lease_time), "", "dhcp_server_lease_seconds"));
        items.add(new SettingsAdapter.SettingsItem(this.getString(R.string.licensed_features), "", "licensed_features"));
        // setItems installs the new row list; onConsoleStatusChanged finds these rows by their
        // keys.
        this.settingsAdapter.setItems(items);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // configList must already come from onCreateView, because the adapter is attached to it
        // here.
        super.onActivityCreated(savedInstanceState);
        this.settingsAdapter = new SettingsAdapter(this.getActivity(), R.layout.cell_settingsitem, R.id.cell_settings_text, R.id.cell_settings_subtext, R.id.cell_settings_img, R.id.cell_settings_checkbox, R.layout.cell_settingsheader, R.id.cell_settingsheader_text, null);
        this.configList.setAdapter(this.settingsAdapter);
        this.configList.setOnItemClickListener(this.settingsAdapter.itemClickListener);
        // Rows must exist before the refresh that follows, because the refresh looks each one up
        // by key.
        this.populateSettings();
        this.onConsoleStatusChanged();
    }
}
