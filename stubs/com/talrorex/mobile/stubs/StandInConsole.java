package com.talrorex.mobile.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for a C1 console, the bedside unit a recorder connects through in online mode. It keeps
 * its own state (serial, firmware, name, network, licence, password, the recorder attached to it)
 * and serves two RFCOMM links through Robolectric's Bluetooth socket shadow:
 * <ul>
 * <li>port 3, the command link: SerialPacket frames (24-byte little-endian header: header CRC32 over
 * bytes 4-23, version, type, subtype, index, name hash, id hash, payload CRC32, payload length; then
 * a JSON payload). Each request is answered with a frame of the same type whose index is the result
 * (0 done, 1 unknown command, 2 malformed, 3 value refused, 13 wrong password): 1 status, 10 name,
 * 11 network, 12 password, 14 key lookup, 19 licence code, 21 wake the recorder. A request counts
 * as the user's when its id hash is the hash of the console's password hash, as the app computes
 * both (SHA-256, Base64; then the low 32 bits of the digest's first 8 bytes read little-endian).</li>
 * <li>port 5, the ADC link: 40-byte frames at 250 per second (marker 0xBADE, checksum 161 + byte sum
 * of the rest, sample number, 14 samples), channel c following {@link #adcSample}.</li>
 * </ul>
 * For the online flow the recorder sleeps until woken (21), then links up and is configured one
 * status request at a time, and the console hands out the demo recorder (9E:8B:10:11:00:11) as its
 * command and data endpoints. The test lists it with {@link #advertisement()} and declares
 * {@link Radio} as the BluetoothDevice shadow, which hands the app's sockets to the console.
 */
public class StandInConsole {
    public static final String DEMO_RECORDER = "9E:8B:10:11:00:11";
    public static final int COMMAND_PORT = 3;
    public static final int ADC_PORT = 5;
    public static final int FRAMES_PER_SECOND = 250;

    public static final int OK = 0;
    public static final int UNKNOWN_COMMAND = 1;
    public static final int MALFORMED = 2;
    public static final int REFUSED = 3;
    public static final int WRONG_PASSWORD = 13;

    /** The recorder attached to the console, in the order it gets going. */
    public enum Recorder { ASLEEP, WAKING, LINKED, CONFIGURED }

    public final String address;
    public final int serial = 110012345;
    public final String firmwareVersion = "2.4.1";
    public final int firmwareBuild = 817;
    public final int boardRevision = 3;
    public final int assemblyRevision = 2;
    private final long bootMillis = System.currentTimeMillis() - 3_723_000L;

    public String friendlyName = "Ward 4";
    public String passwordHash = "";
    public JSONObject network = new JSONObject();
    public final JSONObject license = new JSONObject();
    public final JSONObject adcChannels = new JSONObject();
    public Recorder recorder = Recorder.ASLEEP;

    /** Every request the console read, in order, as {type, JSON payload}. */
    public final List<Object[]> received = new ArrayList<>();
    /** Open links, so that stop() can end them. */
    private final List<Thread> links = new ArrayList<>();

    public StandInConsole(String address) {
        this.address = address;
        try {
            network.put("ip_address", "192.168.1.20").put("network_mask", "255.255.255.0")
                    .put("gateway_ip", "192.168.1.1").put("is_dhcp_client", false).put("is_dhcp_server", true)
                    .put("dhcp_server_first_address_offset", 100).put("dhcp_server_pool_size", 50)
                    .put("dhcp_server_lease_seconds", 3600);
            for (String feature : new String[]{"usb", "bluetooth", "pressure", "light", "dc_in_1", "dc_in_2"}) {
                license.put(feature, true);
            }
            adcChannels.put("C1ADC02", channel("Thermistor", "NoxC1Adc-DCIn1", "V", 1.5, 0.25));
            adcChannels.put("C1ADC03", channel("Position", "NoxC1Adc-DCIn2", "deg", 36.0, -10.0));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject channel(String label, String type, String unit, double scale, double offset) throws JSONException {
        return new JSONObject().put("label", label).put("signaltype", type).put("unit", unit)
                .put("scale", scale).put("offset", offset);
    }

    /** The sample of ADC channel c (0-13) in frame n: a sine of (c + 1) Hz and 1500 * (c + 1) counts. */
    public static short adcSample(int channel, long n) {
        return (short) Math.round(1500.0 * (channel + 1) * Math.sin(2 * Math.PI * (channel + 1) * n / FRAMES_PER_SECOND));
    }

    /** Makes the console answer the app's links to its address. */
    public StandInConsole start() {
        Radio.consoles.put(address, this);
        return this;
    }

    /** Takes the console off the air and ends its open links. */
    public void stop() {
        Radio.consoles.remove(address);
        synchronized (links) {
            for (Thread link : links) {
                link.interrupt();
            }
        }
    }

    public synchronized void setPassword(String password) {
        passwordHash = passwordHash(password);
    }

    /** The recorder status bits the console advertises: 0x10 standby, 0x02|0x04 streaming. */
    public synchronized int statusBits() {
        return recorder == Recorder.ASLEEP ? 0x10 : 0x06;
    }

    /** The console's BLE advertisement: flags, then the manufacturer data (company 1019). */
    public ScanResult advertisement() {
        byte[] nick = friendlyName.getBytes(StandardCharsets.UTF_8);
        ByteBuffer data = ByteBuffer.allocate(15 + nick.length).order(ByteOrder.LITTLE_ENDIAN);
        data.putShort((short) 1019).put((byte) 1).putShort((short) statusBits()).putShort((short) firmwareBuild)
                .putInt(serial).putInt(123456789).put(nick);
        byte[] record = new byte[31];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (1 + data.capacity());
        record[4] = (byte) 0xFF;
        System.arraycopy(data.array(), 0, record, 5, data.capacity());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -55, System.nanoTime());
    }

    // region Command link

    /** Reads the app's frames and answers each one, until the app closes the link. */
    private void serveCommands(InputStream fromApp, OutputStream toApp, InputStream appSide) {
        byte[] pending = new byte[0];
        byte[] chunk = new byte[1024];
        try {
            int n;
            while ((n = fromApp.read(chunk)) != -1) {
                byte[] joined = new byte[pending.length + n];
                System.arraycopy(pending, 0, joined, 0, pending.length);
                System.arraycopy(chunk, 0, joined, pending.length, n);
                int pos = 0;
                while (joined.length - pos >= 24) {
                    ByteBuffer header = ByteBuffer.wrap(joined, pos, 24).order(ByteOrder.LITTLE_ENDIAN);
                    int headerCrc = header.getInt();
                    if (headerCrc != crc(joined, pos + 4, 20)) {
                        pos++;
                        continue;
                    }
                    int length = ByteBuffer.wrap(joined, pos + 20, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    if (joined.length - pos < 24 + length) {
                        break;
                    }
                    int type = joined[pos + 5] & 0xFF;
                    int nameHash = ByteBuffer.wrap(joined, pos + 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    int idHash = ByteBuffer.wrap(joined, pos + 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    int payloadCrc = ByteBuffer.wrap(joined, pos + 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    String payload = new String(joined, pos + 24, length, StandardCharsets.UTF_8);
                    if (payloadCrc == crc(joined, pos + 24, length)) {
                        Object[] reply = answer(type, nameHash, idHash, payload);
                        write(toApp, appSide, frame(type, (Integer) reply[0], reply[1].toString()));
                    }
                    pos += 24 + length;
                }
                pending = new byte[joined.length - pos];
                System.arraycopy(joined, pos, pending, 0, pending.length);
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the link
        }
    }

    /** @return {result, reply JSON} */
    synchronized Object[] answer(int type, int nameHash, int idHash, String payload) {
        JSONObject request;
        try {
            request = new JSONObject(payload);
        } catch (JSONException e) {
            return new Object[]{MALFORMED, new JSONObject()};
        }
        received.add(new Object[]{type, request});
        if (nameHash != hash("user") || idHash != hash(passwordHash)) {
            return new Object[]{WRONG_PASSWORD, new JSONObject()};
        }
        try {
            switch (type) {
                case 1:
                    JSONObject status = status();
                    if (recorder == Recorder.WAKING || recorder == Recorder.LINKED) {
                        recorder = Recorder.values()[recorder.ordinal() + 1];
                    }
                    return new Object[]{OK, status};
                case 10:
                    friendlyName = request.getString("friendly_name");
                    return new Object[]{OK, new JSONObject()};
                case 11:
                    if (!validNetwork(request)) {
                        return new Object[]{REFUSED, new JSONObject()};
                    }
                    network = request;
                    return new Object[]{OK, new JSONObject()};
                case 12:
                    passwordHash = request.getString("password");
                    return new Object[]{OK, new JSONObject()};
                case 14:
                    String key = request.getString("key");
                    Object value = "adc_channelinfo".equals(key) ? adcChannels : JSONObject.NULL;
                    return new Object[]{OK, new JSONObject().put("kvdb_key", key).put("kvdb_value", value)};
                case 19:
                    return new Object[]{applyLicenseCode(request.getString("license_code")) ? OK : REFUSED, new JSONObject()};
                case 21:
                    request.getInt("timeout");
                    if (recorder == Recorder.ASLEEP) {
                        recorder = Recorder.WAKING;
                    }
                    return new Object[]{OK, new JSONObject()};
                default:
                    return new Object[]{UNKNOWN_COMMAND, new JSONObject()};
            }
        } catch (JSONException e) {
            return new Object[]{MALFORMED, new JSONObject()};
        }
    }

    /** The status reply: system (with network and licence), the recorder, the streams on offer. */
    private JSONObject status() throws JSONException {
        JSONObject system = new JSONObject()
                .put("uptime", (System.currentTimeMillis() - bootMillis) / 1000)
                .put("firmware_version", firmwareVersion).put("firmware_buildid", firmwareBuild)
                .put("serial_no", String.valueOf(serial)).put("board_revision", boardRevision)
                .put("assembly_revision", assemblyRevision).put("friendly_name", friendlyName)
                .put("network", network).put("license", license);
        JSONObject recording = new JSONObject()
                .put("is_standby", recorder == Recorder.ASLEEP)
                .put("is_recorder_ready", recorder == Recorder.WAKING || recorder == Recorder.LINKED)
                .put("recorder_serialno", recorder == Recorder.ASLEEP ? JSONObject.NULL : "123456789");
        JSONArray devices = new JSONArray();
        if (recorder == Recorder.LINKED || recorder == Recorder.CONFIGURED) {
            devices.put(stream("NOX-V2-CMD", DEMO_RECORDER, 2, true));
            devices.put(stream("NOX-V2-DATA", DEMO_RECORDER, 1, true));
        }
        devices.put(stream("ADC", address, ADC_PORT, false));
        return new JSONObject().put("system", system).put("recording", recording).put("devices", devices);
    }

    private static JSONObject stream(String type, String address, int port, boolean connected) throws JSONException {
        JSONObject endpoint = new JSONObject().put("connection_type", "bluetooth").put("address", address)
                .put("port", port).put("is_connected", connected);
        return new JSONObject().put("stream_type", type).put("endpoints", new JSONArray().put(endpoint));
    }

    /** Static addresses must be dotted IPv4 unless the console takes its address by DHCP. */
    private static boolean validNetwork(JSONObject n) throws JSONException {
        if (n.getBoolean("is_dhcp_client")) {
            return true;
        }
        for (String key : new String[]{"ip_address", "network_mask"}) {
            if (n.isNull(key) || !isIpv4(n.getString(key))) {
                return false;
            }
        }
        return n.isNull("gateway_ip") || n.getString("gateway_ip").isEmpty() || isIpv4(n.getString("gateway_ip"));
    }

    private static boolean isIpv4(String text) {
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /** A licence code names the features it enables, separated by '+', after "C1-" and the serial. */
    private boolean applyLicenseCode(String code) throws JSONException {
        String prefix = "C1-" + serial + "-";
        if (!code.startsWith(prefix)) {
            return false;
        }
        for (String feature : code.substring(prefix.length()).split("\\+")) {
            if (!feature.matches("usb|bluetooth|serial|pressure|light|dc_in_([1-9]|1[0-2])")) {
                return false;
            }
        }
        for (String feature : code.substring(prefix.length()).split("\\+")) {
            license.put(feature, true);
        }
        return true;
    }

    static byte[] frame(int type, int index, String json) {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0).put((byte) 1).put((byte) type).put((byte) 0).put((byte) index)
                .putInt(hash("console")).putInt(0).putInt(crc(payload, 0, payload.length)).putInt(payload.length)
                .put(payload);
        byte[] frame = b.array();
        ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).putInt(0, crc(frame, 4, 20));
        return frame;
    }

    // endregion

    // region ADC link

    /** Sends frames in real time, 10 at a time, until the app closes the link. */
    private void serveAdc(OutputStream toApp, InputStream appSide) {
        long n = 0;
        long start = System.currentTimeMillis();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                ByteArrayOutputStream frames = new ByteArrayOutputStream();
                for (int i = 0; i < 10; i++, n++) {
                    frames.write(adcFrame(n));
                }
                write(toApp, appSide, frames.toByteArray());
                long due = start + n * 1000 / FRAMES_PER_SECOND;
                Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the link
        }
    }

    /** Frame n: marker 0xBADE, checksum, sample number, then the 14 channels' samples. */
    public static byte[] adcFrame(long n) {
        ByteBuffer b = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 0xBADE).putShort((short) 0).putLong(n);
        for (int c = 0; c < 14; c++) {
            b.putShort(adcSample(c, n));
        }
        byte[] frame = b.array();
        int sum = 161;
        for (int i = 4; i < 40; i++) {
            sum += frame[i] & 0xFF;
        }
        b.putShort(2, (short) sum);
        return frame;
    }

    // endregion

    // region Helpers

    /** Writes as the app makes room: the socket's pipe holds 1024 bytes. */
    private static void write(OutputStream toApp, InputStream appSide, byte[] data) throws IOException, InterruptedException {
        for (int off = 0; off < data.length; off += 256) {
            while (appSide.available() > 1024 - 256) {
                Thread.sleep(5);
            }
            toApp.write(data, off, Math.min(256, data.length - off));
            toApp.flush();
        }
    }

    private static int crc(byte[] data, int off, int len) {
        CRC32 crc = new CRC32();
        crc.update(data, off, len);
        return (int) crc.getValue();
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The password hash the app stores and sends: SHA-256 in Base64, empty for no password. */
    public static String passwordHash(String password) {
        return password.isEmpty() ? "" : Base64.getEncoder().encodeToString(sha256(password));
    }

    /** The 32-bit hash in a frame header: the low half of the digest's first 8 bytes, little-endian. */
    static int hash(String text) {
        return ByteBuffer.wrap(sha256(text)).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    // endregion

    /** Hands the sockets the app opens to a listed console's address to that console. */
    @Implements(BluetoothDevice.class)
    public static class Radio extends ShadowBluetoothDevice {
        static final Map<String, StandInConsole> consoles = new ConcurrentHashMap<>();

        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createRfcommSocket(int port) throws IOException {
            StandInConsole console = consoles.get(device.getAddress());
            if (console == null || (port != COMMAND_PORT && port != ADC_PORT)) {
                throw new IOException("nothing answers on " + device.getAddress() + " port " + port);
            }
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            InputStream fromApp = shadowOf(socket).getOutputStreamSink();
            OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
            InputStream appSide = socket.getInputStream();
            Thread link = new Thread(() -> {
                if (port == COMMAND_PORT) {
                    console.serveCommands(fromApp, toApp, appSide);
                } else {
                    console.serveAdc(toApp, appSide);
                }
            }, "StandInConsole " + port);
            link.setDaemon(true);
            synchronized (console.links) {
                console.links.add(link);
            }
            link.start();
            return socket;
        }
    }
}
