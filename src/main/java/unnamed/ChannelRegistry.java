/*
 * Tracks serial channels announced by Device packets, the parser attached to each channel, and
 * per-name device connection flags. registerChannel is the only method filling channels,
 * connectedChannels and channelHandlers. Each parser it builds gets the event queue from
 * PacketQueues and the channel id. getHandler, getChannel and isChannelConnected read those maps.
 * clear empties all four maps at once, and the name-keyed flags are written only through
 * setDeviceConnected.
 */
package unnamed;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Known serial port channels, their data handlers and the connection state of devices.
 */
public class ChannelRegistry {
    public final PacketQueues host;
    public final SparseArray<Device> channels = new SparseArray<>();
    public SparseArray<DataSink> channelHandlers;
    public final SparseBooleanArray connectedChannels;

    public final ConcurrentHashMap<String, Boolean> deviceConnected;

    public ChannelRegistry(PacketQueues host) {
        this.host = host;
        channelHandlers = new SparseArray<>();
        connectedChannels = new SparseBooleanArray();
        deviceConnected = new ConcurrentHashMap<>();
    }

    /**
     * The packet must be a Device, or the cast throws ClassCastException. The channel is stored
     * and marked connected before the type check, so an unrecognised device type still shows as a
     * connected channel but gets no handler. Re-registering an id with such a type leaves any
     * earlier handler in place.
     */
    public void registerChannel(Packet packet) {
        Device device = (Device) packet;
        channels.put(device.channelId, device);
        connectedChannels.put(device.channelId, true);

        // Fetched once and passed to whichever parser is chosen below.
        BlockingQueue<ChannelEvent> channelEvents = host.getMessages();
        // Device types are matched by exact string. Some types share a parser class, but each
        // registration creates a separate instance bound to its channel id.
        if("TalroRex.Nonin3150Oximeter".equals(device.deviceType)) {
            channelHandlers.put(device.channelId, new FrameParser(channelEvents, device.channelId));
        }
        else if("TalroRex.Nonin410Oximeter".equals(device.deviceType)) {
            channelHandlers.put(device.channelId, new FrameParser(channelEvents, device.channelId));
        }
        else if("TalroRex.RadiometerTCM40".equals(device.deviceType)) {
            channelHandlers.put(device.channelId, new VitalsParser(channelEvents, device.channelId));
        }
        else if("TalroRex.RadiometerTCM4".equals(device.deviceType)) {
            channelHandlers.put(device.channelId, new VitalsParser(channelEvents, device.channelId));
        }
        else if("TalroRex.SenTecSDM".equals(device.deviceType)) {
            channelHandlers.put(device.channelId, new SentecLineParser(channelEvents, device.channelId));
        }
        else if("TalroRex.NoninRespSense".equals(device.deviceType)) {
            channelHandlers.put(device.channelId, new FrameParser2(channelEvents, device.channelId));
        }
        else if("TalroRex.ResMedSerialAdapter".equals(device.deviceType)) {
            ResMedAltMessages resMedAltMessages = new ResMedAltMessages(channelEvents, device.channelId);
            channelHandlers.put(device.channelId, resMedAltMessages);
        }
        else if("TalroRex.ResMedS10".equals(device.deviceType)) {
            ResMedMessages resMedMessages = new ResMedMessages(channelEvents, device.channelId);
            channelHandlers.put(device.channelId, resMedMessages);
        }
    }

    public void clear() {
        channels.clear();
        channelHandlers.clear();
        connectedChannels.clear();
        deviceConnected.clear();
        Logger.info("SerialPortChannelInfoProvider.flushAll()");
    }

    /**
     * Names never set report false rather than null.
     */
    public boolean isDeviceConnected(String deviceName) {
        Boolean connected = deviceConnected.get(deviceName);
        return connected == null ? false : connected;
    }

    public DataSink getHandler(int channelId) {
        return channelHandlers.get(channelId);
    }

    /**
     * Ids come out in the SparseArray's ascending key order.
     */
    public int[] getChannelIds() {
        int count = channels.size();
        int[] ids = new int[count];
        for(int i = 0; i < count; i++) {
            ids[i] = channels.keyAt(i);
        }
        return ids;
    }

    public Device getChannel(int id) {
        return channels.get(id);
    }

    /**
     * Unknown ids report false.
     */
    public boolean isChannelConnected(int channelType) {
        return connectedChannels.get(channelType, false);
    }

    /**
     * ConcurrentHashMap rejects null keys, so a null name throws NullPointerException here.
     */
    public void setDeviceConnected(String deviceName, boolean value) {
        deviceConnected.put(deviceName, value);
        Logger.info("setIsDeviceConnected, deviceType: %s, isConnected: %b", deviceName, value);

    }
}
