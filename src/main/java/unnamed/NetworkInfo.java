package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A console's network settings, as the status reply carries them under "system"/"network" and as
 * the network command (packet type 11) sends them back. The first DHCP address is kept as an
 * offset from the network address.
 */
public class NetworkInfo {
    public String ipAddress;
    public String networkMask;
    public String gatewayIp;
    public boolean dhcpClient;
    public boolean dhcpServer;
    public int dhcpFirstAddressOffset;
    public int dhcpPoolSize;
    public int dhcpLeaseSeconds;

    public NetworkInfo() {
    }

    public NetworkInfo(NetworkInfo other) {
        this.ipAddress = other.ipAddress;
        this.networkMask = other.networkMask;
        this.gatewayIp = other.gatewayIp;
        this.dhcpClient = other.dhcpClient;
        this.dhcpServer = other.dhcpServer;
        this.dhcpFirstAddressOffset = other.dhcpFirstAddressOffset;
        this.dhcpPoolSize = other.dhcpPoolSize;
        this.dhcpLeaseSeconds = other.dhcpLeaseSeconds;
    }

    /**
     * The addresses may be JSON null (no static address while a DHCP client); every other key is
     * required, and a missing one throws JSONException.
     */
    public static NetworkInfo fromJson(JSONObject json) throws JSONException {
        NetworkInfo info = new NetworkInfo();
        info.ipAddress = json.isNull("ip_address") ? null : json.getString("ip_address");
        info.networkMask = json.isNull("network_mask") ? null : json.getString("network_mask");
        info.gatewayIp = json.isNull("gateway_ip") ? null : json.getString("gateway_ip");
        info.dhcpClient = json.getBoolean("is_dhcp_client");
        info.dhcpServer = json.getBoolean("is_dhcp_server");
        info.dhcpFirstAddressOffset = json.getInt("dhcp_server_first_address_offset");
        info.dhcpPoolSize = json.getInt("dhcp_server_pool_size");
        info.dhcpLeaseSeconds = json.getInt("dhcp_server_lease_seconds");
        return info;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("ip_address", ipAddress == null ? JSONObject.NULL : ipAddress);
            json.put("network_mask", networkMask == null ? JSONObject.NULL : networkMask);
            json.put("gateway_ip", gatewayIp == null ? JSONObject.NULL : gatewayIp);
            json.put("is_dhcp_client", dhcpClient);
            json.put("is_dhcp_server", dhcpServer);
            json.put("dhcp_server_first_address_offset", dhcpFirstAddressOffset);
            json.put("dhcp_server_pool_size", dhcpPoolSize);
            json.put("dhcp_server_lease_seconds", dhcpLeaseSeconds);
        } catch (JSONException e) {
            // Only non-finite numbers are refused, and there are none here.
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return "NetworkInfo" + toJson();
    }
}
