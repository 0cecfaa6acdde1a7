/*
 * Holds static state for two channels, spo2Channel and pulseChannel. Each is a TickCounter built
 * in the static initializer from a ChannelInfo and a DevicePacketChannelInfo, with ids taken from
 * packetCounter. parseSpo2Packet and parsePulsePacket copy fixed bytes out of a raw frame, stamp
 * them with the channel's current tick and advance it. Only the spo2 parse updates signalLevel and
 * lastSignalTime, and getSignalLevel treats a level older than five seconds as lost.
 */
package unnamed;

public class SignalMonitor
{
	public static TickCounter spo2Channel;
	public static TickCounter pulseChannel;
	
	/**
	 * Static initialization gives spo2Channel id 0x4b0 and pulseChannel 0x4b1; each later
	 * initChannels call takes two more ids.
	 */
	public static int packetCounter = 0x4b0;
	
	public static long lastSignalTime = 0;
	
	public static enum SignalLevel
	{
		NO_SIGNAL,
		WEAK_SIGNAL,
		GOOD_SIGNAL,
	};
	
	public static int lastPacketId = -1;
	
	public static SignalLevel signalLevel = SignalLevel.NO_SIGNAL;
	
	// Initialization
	static
	{
		initChannels();
	}
	
	/**
	 * Only the signal state is cleared; the channels, their ticks and the id counter are kept.
	 */
	public static void reset()
	{
		lastSignalTime = 0;
		signalLevel = SignalLevel.NO_SIGNAL;
	}
	
	public static int getSpo2Value()
	{
		// Returns the channel id, not a measured value.
		return spo2Channel.channelId;
	}
	
	public static ChannelInfo getSpo2Metric()
	{
		return spo2Channel.channelInfo;
	}
	
	public static DevicePacketChannelInfo getSpo2Scale()
	{
		return spo2Channel.deviceChannelInfo;
	}
	
	public static SignalLevel getSignalLevel()
	{
		// No packet for more than five seconds means the signal is gone
		if ((lastSignalTime != 0) && System.currentTimeMillis() - lastSignalTime > 5000L)
		{
			signalLevel = SignalLevel.NO_SIGNAL;
		}
		
		return signalLevel;
	}
	
	public static int getPulseValue()
	{
		return pulseChannel.channelId;
	}
	
	public static ChannelInfo getPulseMetric()
	{
		return pulseChannel.channelInfo;
	}
	
	public static DevicePacketChannelInfo getPulseScale()
	{
		return pulseChannel.deviceChannelInfo;
	}
	
	/**
	 * Creates both channels, each with a fresh id.
	 */
	public static void initChannels()
	{
		long samplingRate = 2;
		
		ChannelInfo spo2Model = createSpo2Metric(nextId());
		
		spo2Channel = new TickCounter(
				spo2Model,
				createSpo2Scale(spo2Model),
				samplingRate
		);
		
		ChannelInfo pulseModel = createPercentMetric(nextId());
		
		pulseChannel = new TickCounter(
				pulseModel,
				createPulseScale(pulseModel),
				1L
		);
	}
	
	public static boolean isChannelId(int id)
	{
		// Compares only against the current channels, so ids from earlier initChannels calls no
		// longer match.
		return id == spo2Channel.channelId || id == pulseChannel.channelId;
	}
	
	public static BleSensorConfig createOximeter(String serialId)
	{
		return new BleSensorConfig(
				"Nonin3150",
				"Oximeter",
				serialId,
				"012345",
				4,
				new String[] {"OximetryMeasurement", "PPG"}
		);
	}
	
	/**
	 * Returns the current id and advances the counter.
	 */
	public static int nextId()
	{
		return packetCounter++;
	}
	
	public static ChannelInfo createSpo2Metric(int id)
	{
		return new ChannelInfo.Builder(id, DeviceSettings.wristOxPulse, "bpm")
				.setSamplingRate(1)
				.setLabel(DeviceSettings.wristOxPulse.toString())
				.setPhysicalMinimum(DevicePacketChannelInfo.minValueFor(7))
				.setPhysicalMaximum(DevicePacketChannelInfo.maxValueFor(7))
				.build();
	}
	
	public static ChannelInfo createPercentMetric(int id)
	{
		return new ChannelInfo.Builder(id, DeviceSettings.wristOxSpo2, "%")
				.setSamplingRate(1)
				.setLabel(DeviceSettings.wristOxSpo2.toString())
				.setPhysicalMinimum(DevicePacketChannelInfo.minValueFor(6))
				.setPhysicalMaximum(DevicePacketChannelInfo.maxValueFor(6))
				.build();
	}
	
	public static DevicePacketChannelInfo createSpo2Scale(ChannelInfo source)
	{
		// The nominator is the source's physical maximum truncated to long, and the denominator is
		// taken from format 6.
		return new DevicePacketChannelInfo.Builder(source, 7)
				.setScaleNom((long) source.physicalMaximum)
				.setScaleDenom(DevicePacketChannelInfo.maxValueFor(6))
				.setCoupling(1)
				.build();
	}
	
	public static DevicePacketChannelInfo createPulseScale(ChannelInfo source)
	{
		// Unlike the spo2 scale, no denominator is set here.
		return new DevicePacketChannelInfo.Builder(source, 6)
				.setScaleNom((long) source.physicalMaximum)
				.setCoupling(1)
				.build();
	}
	
	public static DevicePacketChannelData parseSpo2Packet(byte[] bytes)
	{
		// Reads bytes 1, 8 and 9, so the frame must hold at least 10 bytes.
		if (FrameParser.hasWeakSignal(bytes))
		{
			signalLevel = SignalLevel.WEAK_SIGNAL;
		}
		else
		{
			signalLevel = SignalLevel.GOOD_SIGNAL;
		}
		
		// The tick is read before advancing, so the data carries the tick at which this packet
		// starts.
		long startTicks = spo2Channel.getTicks();
		
		spo2Channel.advance();
		
		lastSignalTime = System.currentTimeMillis();
		
		return new DevicePacketChannelData(startTicks, spo2Channel.channelId, FrameParser.extractSpo2Bytes(bytes));
	}
	
	public static DevicePacketChannelData parsePulsePacket(byte[] bytes)
	{
		// Reads byte 7, so the frame needs at least 8 bytes; this path leaves the signal state
		// unchanged.
		long startTicks = pulseChannel.getTicks();
		
		pulseChannel.advance();
		
		return new DevicePacketChannelData(startTicks, pulseChannel.channelId, FrameParser.extractPulseByte(bytes));
	}
	
	public static class FrameParser
	{
		public static boolean hasWeakSignal(byte[] bytes)
		{
			// The mask leaves 0 or 2 whatever the byte's sign: 0x03 gives 2, which means weak, and
			// 0x01 gives 0, which means good.
			return (bytes[1] & 0x02) > 0;
		}
		
		public static byte[] extractSpo2Bytes(byte[] bytes)
		{
			return new byte[] {bytes[8], bytes[9]};
		}
		
		public static byte[] extractPulseByte(byte[] bytes)
		{
			return new byte[] {bytes[7]};
		}
	}
}
