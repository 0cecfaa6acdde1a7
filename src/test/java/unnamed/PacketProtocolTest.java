package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Packets written by their own classes, framed by PacketParser and built again by Packet.parse.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketProtocolTest {
    private final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<>();
    private final PacketParser parser = new PacketParser(queue, "test");

    private List<Packet> feed(byte[]... frames) {
        for (byte[] frame : frames) {
            parser.feed(frame, 0, frame.length);
        }
        List<Packet> out = new ArrayList<>();
        queue.drainTo(out);
        return out;
    }

    private <T> T read(Class<T> type, byte[] frame) {
        List<Packet> packets = feed(frame);
        assertEquals(1, packets.size());
        return type.cast(packets.get(0));
    }

    private <T extends DevicePacketCommand> T command(Class<T> type, DevicePacketCommand written, int key) {
        DevicePacketCommand read = read(DevicePacketCommand.class, written.getSerializedData(key));
        DevicePacketCommand parsed = read.parseCommand();
        assertEquals(written.commandId, parsed.commandId);
        assertEquals(key, parsed.getKey());
        return type.cast(parsed);
    }

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (seed + i * 7);
        }
        return b;
    }

    @Test
    public void everyPacketReadsBackWhatItsClassWrote() {
        DeviceInfoMessage info = read(DeviceInfoMessage.class, new DeviceInfoMessage(2, "NOX", "A1", 1, 1, 3, "123456789").toBytes());
        assertEquals("A1", info.deviceName);
        assertEquals("123456789", info.payload);
        assertEquals(3, info.sequence);

        BinaryBlobPacket blob = read(BinaryBlobPacket.class, new BinaryBlobPacket(1234567890123L, bytes(5, 1)).serialize());
        assertEquals(1234567890123L, blob.timestamp);
        assertArrayEquals(bytes(5, 1), blob.data);

        assertArrayEquals(bytes(32, 2), read(PinChallenge.class, new PinChallenge(bytes(32, 2)).serialize()).challenge);
        assertArrayEquals(bytes(32, 3), read(FixedBytesPacket.class, new FixedBytesPacket(bytes(32, 3)).serialize()).payload);
        assertArrayEquals(bytes(6, 4), read(DeviceAddressPacket.class, new DeviceAddressPacket(bytes(6, 4)).encode()).address);

        Device device = read(Device.class, new Device(3, 4, "SPP1", "TalroRex.Nonin3150Oximeter").toBytes());
        assertEquals(3, device.channelId);
        assertEquals(4, device.dataType);
        assertEquals("SPP1", device.name);
        assertEquals("TalroRex.Nonin3150Oximeter", device.deviceType);

        DeviceInfoResponse state = read(DeviceInfoResponse.class, new DeviceInfoResponse(3, 987654321L, 67, 2, 555L, 1, "Friendly", 7).encodePayload());
        assertEquals(3, state.deviceId);
        assertEquals(987654321L, state.serialNumber);
        assertEquals(2, state.minorVersion);
        assertEquals(555L, state.timestamp);
        assertEquals("Friendly", state.label);
        assertEquals(7, state.status);

        SettingsPacket result = read(SettingsPacket.class, new SettingsPacket(8, 200, 0).toBytes());
        assertEquals(8, result.firstSetting);
        assertEquals(200, result.secondSetting);
        assertEquals(0, result.thirdSetting);

        DeviceIdMessage chunk = read(DeviceIdMessage.class, new DeviceIdMessage("SETUP.INI", 70000, bytes(9, 5)).toBytes());
        assertEquals("SETUP.INI", chunk.deviceName);
        assertEquals(70000, chunk.counter);
        assertArrayEquals(bytes(9, 5), chunk.payload);

        ChannelBlocksMessage blocks = read(ChannelBlocksMessage.class, new ChannelBlocksMessage(new ValuePair[]{new ValuePair(1, 2), new ValuePair(3, 4)}).toBytes());
        assertEquals(2, blocks.blocks.length);
        assertEquals(4, blocks.blocks[1].second);

        TimeSyncMessage sync = read(TimeSyncMessage.class, new TimeSyncMessage(42L, 5, 6).serialize());
        assertEquals(42L, sync.timestamp);
        assertEquals(6, sync.level);

        DeviceSettingsCommand disconnect = read(DeviceSettingsCommand.class, new DeviceSettingsCommand(2, 4).toBytes());
        assertEquals(4, disconnect.secondValue);
        RangeMessage range = read(RangeMessage.class, new RangeMessage(1, 3).toBytes());
        assertEquals(1, range.offset);
        assertEquals(3, range.length);

        DevicePacketChannelInfo channel = read(DevicePacketChannelInfo.class, new DevicePacketChannelInfo(7, 1, 1, 1, 0, 0x1388, 1, 200, 0, "V", "C3", "EEG-C3", "EEG").toBytes());
        assertEquals(7, channel.channelId);
        assertEquals(0x1388, channel.scaleDenom);
        assertEquals(200, channel.sampleRate);
        assertEquals("V", channel.unit);
        assertEquals("C3", channel.name);
        assertEquals("EEG-C3", channel.label);
        assertEquals("EEG", channel.signalType);

        DevicePacketChannelData data = read(DevicePacketChannelData.class, new DevicePacketChannelData(123456L, 7, bytes(10, 6)).toBytes());
        assertEquals(123456L, data.totalCount);
        assertEquals(7, data.channelId);
        assertArrayEquals(bytes(10, 6), data.rawData);

        // Commands (245): the key and id, then each command's own data.
        assertEquals(1, command(StartStreamCommand.class, new StartStreamCommand(0, 1), 1).secondValue);
        command(StatusPacket.class, new StatusPacket(), 2);
        assertEquals(3, command(PairCommand.class, new PairCommand(2, 3), 3).secondValue);
        command(ChannelRequestMessage.class, new ChannelRequestMessage(), 4);
        command(RawDataPacket.class, new RawDataPacket(), 5);
        assertEquals("SETUP.INI", command(FileNamePacket.class, new FileNamePacket("SETUP.INI"), 6).fileName);
        PutFileCommand put = command(PutFileCommand.class, new PutFileCommand(512, "PATINF.NPF", bytes(20, 7)), 7);
        assertEquals(512, put.offset);
        assertEquals("PATINF.NPF", put.fileName);
        assertArrayEquals(bytes(20, 7), put.fileData);
        assertEquals("Generic", command(UsernameMessage.class, new UsernameMessage("Generic"), 8).username);
        assertArrayEquals(bytes(32, 8), command(ChallengeResponse.class, new ChallengeResponse(bytes(32, 8)), 9).response);
        assertArrayEquals(bytes(32, 9), command(PinResponse.class, new PinResponse(bytes(32, 9)), 10).response);
        assertEquals(99887766L, command(TimeSyncCommand.class, new TimeSyncCommand(99887766L), 11).timestamp);
        assertArrayEquals(bytes(4, 10), command(EncodedPayloadCommand.class, new EncodedPayloadCommand(bytes(4, 10)), 12).payload);
        assertEquals(2, command(ValueCommand.class, new ValueCommand(2), 13).value);
        assertEquals("Demo", command(NamePacket.class, new NamePacket("Demo"), 14).text);
        assertEquals("1234", command(SetNameRequest.class, new SetNameRequest("1234"), 15).name);
        command(EmptyCommand.class, new EmptyCommand(), 16);
        command(ChannelInfoRequest.class, new ChannelInfoRequest(), 17);
        command(StatusRequest.class, new StatusRequest(), 18);
        command(DeviceCommandPacket.class, new DeviceCommandPacket(), 19);
        command(ConfigRequest.class, new ConfigRequest(), 255);
        assertEquals(0, parser.getResyncCount());
    }

    @Test
    public void badChecksumAndUnknownTypeAreDropped() throws Exception {
        byte[] good = new SettingsPacket(8, 1, 0).toBytes();

        byte[] badPayload = Arrays.copyOf(good, good.length);
        badPayload[7] ^= 0x01;
        assertTrue(feed(badPayload).isEmpty());
        assertEquals(1, parser.getResyncCount());

        PacketBuffer unknown = new PacketBuffer(100, 2);
        unknown.writeByte(1);
        unknown.writeByte(2);
        unknown.writeHeader();
        assertTrue(feed(unknown.toByteArray()).isEmpty());
        assertEquals(2, parser.getResyncCount());
        assertEquals(0, parser.packetCounts.get(100));

        // The stream goes on: the next good packet is read.
        assertEquals(1, read(SettingsPacket.class, good).secondSetting);
    }
}
