/*
 * Turns a stream of device packets into live Sensor objects, and turns parsed device readings into
 * such packets. handlePacket is the consumer: channel-info messages are cached and become Sensors
 * through addChannelInfo and createSignal, which also picks a filter chain per channel; data
 * packets are sent to an external DataSink or decoded, filtered and appended by appendDataPacket.
 * The per-device handlers build ChannelSpec arrays, and enqueueSamples writes them to a queue as
 * the same channel-info, time-sync and data packet types that handlePacket consumes. The `signals`
 * array is the lock for the sensor map and sampleOffsets, while derivedSignals has its own lock
 * and the other per-channel maps are used without one. flush or reset clears the per-channel
 * state, after which channels are rebuilt from cached channel info or from new info messages.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.talrorex.mobile.us.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

/**
 * Holds all per-channel state for one acquisition. Most of it is keyed by integer channel ids that
 * makeChannelId composes from a device id and a sub-channel number.
 */
public class CommandHandler {

    /**
     * Per channel, the byte position just after the last appended data packet (its totalCount plus
     * its raw length). The default of -1 means nothing has been appended. appendDataPacket
     * compares it with the next packet's totalCount to decide whether that packet continues the
     * current session.
     */
    public final SparseIntArray lastSessionOffsets;
    /**
     * Values from ChannelBlocksMessage for channels whose Sensor does not exist yet. createSignal
     * passes the value to setPrecision and then deletes the entry.
     */
    public final SparseIntArray pendingOffsets;
    /**
     * Cache of extra signals built by buildDerivedSignals. Its own monitor guards it together with
     * derivedTypes. Entries are only added here and are removed only by flush.
     */
    public final ArrayList<Sensor> derivedSignals;

    /**
     * Signal types, including synthetic pair types, that already have a derived entry.
     * buildDerivedSignals checks it so it never adds the same derivation twice across calls.
     */
    public final Set<SignalType> derivedTypes;

    /**
     * Channel id to Sensor. It is also the monitor that guards sampleOffsets and every read or
     * write of this map.
     */
    public final SparseArray<Sensor> signals = new SparseArray<>();
    /**
     * Filters chosen by createSignal for each channel. appendDataPacket applies them in array
     * order, in place, to each scaled packet.
     */
    public final SparseArray<Filter[]> filterChains;
    /**
     * Within this class it is only cleared, by flush.
     */
    public final SparseArray<BlockingQueue<Packet>> signalQueues = new SparseArray<>();
    /**
     * ChannelInfo by channel id, the sole input createSignal reads. It survives a partial flush,
     * so sensors can be rebuilt from it on the next data packet.
     */
    public final SparseArray<ChannelInfo> channelInfoCache;
    /**
     * Raw channel-info messages by channel id. handlePacket uses them to choose how a data packet
     * is decoded. flush does not clear them.
     */
    public SparseArray<DevicePacketChannelInfo> channelMessages;
    /**
     * Per channel, a map from session index to the byte position where that session began.
     * appendDataPacket uses it to measure the byte gap between the previous session and a new one.
     */
    public final SparseArray<SparseIntArray> sessionOffsetsByChannel;
    /**
     * Running byte position of each channel written by enqueueSamples. Each data packet advances
     * it by that packet's length. It is read and written only under the `signals` lock.
     */
    public final SparseIntArray sampleOffsets;

    /**
     * Timestamps from TimeSyncMessage waiting for the next data on that channel. They are consumed
     * once, either through DataSink.onTimestamp or through seekTo on the active session.
     */
    public final SparseArray<Long> pendingTimestamps;
    /**
     * Calibrators keyed by the plain sub-channel number (0 to 13) that addSampleAndSync uses as
     * its row index, not by the composed channel id.
     */
    public SparseArray<Calibrator> calibrators;
    public final ChannelRegistry deviceRegistry;

    /**
     * Label lookup used by getLabel when channel-info messages are turned into ChannelInfo.
     * setLabelOverrides replaces the whole map, and a missing key yields null.
     */
    public Map<String, String> labelOverrides;
    /**
     * Display names keyed as in buildLabelMap. The device handlers and the EMG derived-signal
     * labels read them. A missing key gives null, which String.format prints as "null".
     */
    public final Map<String, String> labels;

    /**
     * Stores both arguments by reference and starts every per-channel map empty. calibrators,
     * channelMessages and labelOverrides are the non-final fields that are replaced later.
     */
    public CommandHandler(ChannelRegistry deviceRegistry, Map<String, String> labels) {
        this.derivedSignals = new ArrayList<>();
        this.derivedTypes = new HashSet<>();
        this.filterChains = new SparseArray<>();
        this.lastSessionOffsets = new SparseIntArray();
        this.pendingTimestamps = new SparseArray<>();
        this.sessionOffsetsByChannel = new SparseArray<>();
        this.sampleOffsets = new SparseIntArray();
        this.deviceRegistry = deviceRegistry;
        this.labels = labels;
        this.pendingOffsets = new SparseIntArray();
        this.channelInfoCache = new SparseArray<>();
        this.channelMessages = new SparseArray<>();
        this.calibrators = new SparseArray<>();

        this.labelOverrides = new HashMap<>();
    }

    /**
     * Decides whether an existing Sensor already reflects a ChannelInfo, so createSignal can skip
     * rebuilding it. It compares channelId with getCount, label with getLabel, polarity, the
     * signal type's string form with getRange's, unit with getName, and samplingRate with getMin.
     * The first mismatch returns false.
     */
    public static boolean matchesChannelInfo(Sensor signal, ChannelInfo info) {
        if (info.channelId != signal.getCount()) {
            return false;
        } else if (!info.label.equals(signal.getLabel())) {
            return false;
        } else if (info.polarity != signal.getPolarity()) {
            return false;
        } else if (!info.signalType.toString().equals(signal.getRange().toString())) {
            return false;
        } else if (!info.unit.equals(signal.getName())) {
            return false;
        } else if (info.samplingRate != signal.getMin()) {
            return false;
        }
        return true;
    }

    /**
     * Builds filters in a fixed order: high-pass, then low-pass, then notch. A cutoff of zero or
     * less skips its stage, and the notch is added only above 130 Hz. Example: an EEG channel at
     * 256 Hz with high-pass 0.3 and low-pass 35 gets three filters. A flow channel at 25 Hz with
     * low-pass 4 and high-pass 0 gets only the low-pass. The result can be empty.
     */
    public static Filter[] buildFilters(double sampleRate, double notchFilter, double highPass, double lowPass) {
        ArrayList<Filter> filters = new ArrayList<>();
        if (highPass > 0) {
            filters.add(new PolynomialFilterDesign(2, 4, sampleRate, highPass, 0));
        }
        if (lowPass > 0) {
            filters.add(new PolynomialFilterDesign(1, 4, sampleRate, 0, lowPass));
        }
        if (sampleRate > 130) {
            filters.add(new NotchFilter(sampleRate, notchFilter, 35));
        }
        return filters.toArray(new Filter[0]);
    }

    /**
     * The keys are the ones later read from `labels` by the device handlers and by the EMG labels
     * in buildDerivedSignals, so a key renamed here must be renamed there too.
     */
    public static Map<String, String> buildLabelMap(Context context) {
        Map<String, String> labels = new HashMap<>();
        labels.put("nonin_pulse", context.getString(R.string.nonin_pulse));
        labels.put("nonin_spo2", context.getString(R.string.nonin_spo2));
        labels.put("radiometer_temperature", context.getString(R.string.radiometer_temperature));
        labels.put("radiometer_spo2", context.getString(R.string.radiometer_spo2));
        labels.put("radiometer_pulse", context.getString(R.string.radiometer_pulse));
        labels.put("radiometer_co2", context.getString(R.string.radiometer_co2));
        labels.put("sentec_temperature", context.getString(R.string.sentec_temperature));
        labels.put("sentec_spo2", context.getString(R.string.sentec_spo2));
        labels.put("sentec_pulse", context.getString(R.string.sentec_pulse));
        labels.put("sentec_pco2", context.getString(R.string.sentec_pco2));
        labels.put("nonin_respsense_etco2", context.getString(R.string.respsense_etco2));
        labels.put("nonin_respsense_respiratory_rate", context.getString(R.string.respsense_respiratory_rate));
        labels.put("resmed_cpap_respflow", context.getString(R.string.resmed_cpap_respflow));
        labels.put("resmed_cpap_leak", context.getString(R.string.resmed_cpap_leak));
        labels.put("resmed_cpap_maskpressure", context.getString(R.string.resmed_cpap_maskpressure));
        labels.put("resmed_cpap_snore", context.getString(R.string.resmed_cpap_snore));
        labels.put("emg_submental", context.getString(R.string.signaltype_emg_submental));
        return labels;
    }

    /**
     * Takes a lock-free snapshot of the raw sensors and drops non-renderable ones unless
     * includeUnmountable is set. It then always appends the derived signals and sorts everything
     * with ChannelComparator. Building the derived list can add new cached entries as a side
     * effect.
     */
    public Sensor[] getSignalsFiltered(boolean includeUnmountable) {
        Sensor[] signals = snapshotSignals();
        ArrayList<Sensor> filteredSignals = new ArrayList<>();
        for (Sensor signal : signals) {
            SignalType range = signal.getRange();
            if (includeUnmountable || range.isRenderable()) {
                filteredSignals.add(signal);
            }
        }
        Collections.addAll(filteredSignals, buildDerivedSignals());
        Collections.sort(filteredSignals, new SignalType.ChannelComparator());
        return filteredSignals.toArray(new Sensor[0]);
    }

    /**
     * Returns the Sensor for a channel, creating it from channelInfoCache on first use. It returns
     * null when no ChannelInfo is cached, so data for unknown channels is dropped. createSignal
     * also locks `signals`, which Java monitors allow because they are re-entrant.
     */
    public final Sensor getOrCreateSignal(final int channelId) {
        synchronized (signals) {
            Sensor s = signals.get(channelId);
            if (s == null) {
                ChannelInfo ci = channelInfoCache.get(channelId);
                if (ci != null) {
                    Logger.debug("Adding a signal from cache, channel id: %d", channelId);
                    s = createSignal(channelId);
                    if (s == null) {
                        // Math.random() above 0.98 limits this log to roughly 2% of occurrences,
                        // since it can fire for every packet.
                        if (Math.random() > 0.98)
                            Logger.debug("Could not add signal from cache (channelId: %d)", channelId);
                        return null;
                    }

                } else {
                    if (Math.random() > 0.98)
                        Logger.debug("Got data for channel without channelinfo (channelId: %d) (will only print this message in 2%% of cases)", channelId);
                    return null;
                }
            }

            // Reads the map again, so the caller gets exactly what createSignal stored.
            return signals.get(channelId);
        }
    }

    /**
     * Builds referenced signals from the current sensors in two passes. The first pass finds the
     * M1, M2 and submental 2/F reference sensors. The second pass, under the derivedSignals lock,
     * handles each unreferenced type that is not itself M1 or M2 and not yet in derivedTypes.
     * Results accumulate across calls, and a type that could not be completed is left unmarked so
     * a later call retries it once its reference exists.
     */
    public final Sensor[] buildDerivedSignals() {
        Sensor[] snapshot = snapshotSignals();
        Sensor eegM1 = null;
        Sensor eegM2 = null;
        Sensor emgSubmental2 = null;
        Sensor emgSubmentalF = null;
        for (Sensor s : snapshot) {
            if (s.getRange().equals(DeviceSettings.eegM1)) {
                eegM1 = s;
            } else if (s.getRange().equals(DeviceSettings.eegM2)) {
                eegM2 = s;
            } else if (s.getRange().equals(DeviceSettings.emgSubmental2)) {
                emgSubmental2 = s;
            } else if (s.getRange().equals(DeviceSettings.emgSubmentalF)) {
                emgSubmentalF = s;
            }
        }

        // Set only in the digit-parity branch, so the cached list is re-sorted only after such an
        // addition.
        boolean modified = false;
        synchronized (derivedSignals) {
            for (Sensor s : snapshot) {
                SignalType range = s.getRange();
                if (range.isUnreferenced()) {
                    if (eegM1 != s && eegM2 != s && !derivedTypes.contains(range)) {
                        // A non-unipolar unreferenced sensor is added to the derived list as
                        // itself, with no reference.
                        if (s.getPolarity() != Sensor.Polarity.Unipolar) {
                            derivedSignals.add(s);
                            derivedTypes.add(range);
                        } else {
                            String channelSuffix = range.getSubType();
                            // The last character of the subtype picks the reference, e.g. "X4"
                            // gives "4" and "X3" gives "3".
                            String lastChannelChar = TextUtils.substring(channelSuffix, channelSuffix.length() - 1, channelSuffix.length());
                            // Submental EMG is paired with the other submental electrodes rather
                            // than with M1 or M2.
                            if (range.getMainType().equals("EMG.Submental")) {
                                if (channelSuffix.equals("1")) {
                                    // Three-part pair types mark each individual pairing as done,
                                    // independent of the plain channel type.
                                    SignalType pair2 = new SignalType(range.getMainType(), channelSuffix, DeviceSettings.emgSubmental2.getSubType());
                                    SignalType pairF = new SignalType(range.getMainType(), channelSuffix, DeviceSettings.emgSubmentalF.getSubType());
                                    if (emgSubmental2 != null && !derivedTypes.contains(pair2)) {
                                        String label = String.format("%s (%s-%s)", labels.get("emg_submental"), channelSuffix, DeviceSettings.emgSubmental2.getSubType());
                                        derivedSignals.add(new ReferentialSignal(s, emgSubmental2, label));
                                        derivedTypes.add(pair2);
                                    }
                                    if (emgSubmentalF != null && !derivedTypes.contains(pairF)) {
                                        String label = String.format("%s (%s-%s)", labels.get("emg_submental"), channelSuffix, DeviceSettings.emgSubmentalF.getSubType());
                                        derivedSignals.add(new ReferentialSignal(s, emgSubmentalF, label));
                                        derivedTypes.add(pairF);
                                    }
                                    // The channel's own type is marked only when both pairings
                                    // exist. If only one reference sensor is present, a later call
                                    // can still add the other.
                                    if (derivedTypes.contains(pair2) && derivedTypes.contains(pairF)) {
                                        derivedTypes.add(range);
                                    }
                                }
                                // Subtype "2" is paired only with F. If F is absent, the type
                                // stays unmarked and is examined again on the next call.
                                if (channelSuffix.equals("2") && emgSubmentalF != null) {
                                    String label = String.format("%s (%s-%s)", labels.get("emg_submental"), channelSuffix, DeviceSettings.emgSubmentalF.getSubType());
                                    derivedSignals.add(new ReferentialSignal(s, emgSubmentalF, label));
                                    derivedTypes.add(range);
                                }
                            } else {

                                // A subtype whose last character is not a digit throws
                                // NumberFormatException, which is caught, so nothing is added and
                                // the type is re-examined on every call.
                                try {
                                    int ch = Integer.parseInt(lastChannelChar);

                                    // Even channels are referenced to M1, odd ones to M2
                                    Sensor ref = (ch % 2 == 0) ? eegM1 : eegM2;

                                    // With the chosen reference missing, nothing is marked, so the
                                    // pairing is made once M1 or M2 appears. Example: "X4" waits
                                    // for M1 and "X3" waits for M2.
                                    if (ref != null) {
                                        derivedSignals.add(new ReferentialSignal(s, ref));
                                        derivedTypes.add(range);
                                        modified = true;
                                    }

                                } catch (NumberFormatException e) {

                                }
                            }
                        }
                    }
                }
            }
            if (modified) {
                Collections.sort(derivedSignals, new SignalType.ChannelComparator());
            }
            // Returns a copy, so callers can use the array after the lock is released.
            return derivedSignals.toArray(new Sensor[derivedSignals.size()]);
        }
    }

    /**
     * Looks in the raw sensor map first. Only on a miss does it rebuild the derived list and match
     * by getCount, so a lookup can add derived signals as a side effect.
     */
    public Sensor findSignal(int channelId) {
        Sensor s;
        synchronized (signals) {
            s = signals.get(channelId);
        }

        if (s == null) {
            Sensor[] derived = buildDerivedSignals();
            for (Sensor candidate : derived) {
                if (candidate.getCount() == channelId) {
                    return candidate;
                }
            }
        }

        return s;
    }

    /**
     * Copies the values in index order (SparseArray keeps keys ascending) under the lock, so
     * callers can iterate without holding it.
     */
    public Sensor[] snapshotSignals() {
        synchronized (signals) {
            int length = signals.size();
            Sensor[] cpy = new Sensor[length];
            for (int i = 0; i < length; i++) {
                cpy[i] = signals.valueAt(i);
            }
            return cpy;
        }
    }

    /**
     * Pairs an impedance value with the measured sensor it belongs to, not with the impedance
     * sensor itself.
     */
    public static class ImpedanceReading {
        public ImpedanceReading(Sensor signal, double value) {
            this.value = value;
            this.signal = signal;
        }

        public final double value;
        public final Sensor signal;
    }

    /**
     * For each impedance sensor with at least one session, reads the single newest sample of its
     * last session with invalid data zero-filled. It attributes the value to the first sensor
     * whose type equals the impedance type with "Imp." removed. Sensors with no matching partner
     * produce no reading. More than one match is logged and the first is used.
     */
    public ImpedanceReading[] getImpedanceReadings() {
        ArrayList<ImpedanceReading> readings = new ArrayList<>();
        Sensor[] snapshot = snapshotSignals();
        for (Sensor s : snapshot) {
            SignalType range = s.getRange();
            if (range.isImpedance()) {
                ItemList samples = s.getScale();
                if (samples.getCount() > 0) {
                    SampleReader sample = samples.get(samples.getCount() - 1);
                    // Position minus one addresses the most recently written sample, and a count
                    // of 1 reads only that sample.
                    double[] vals = sample.readSamples(sample.getPosition() - 1, 1, SampleReader.InvalidDataPolicy.ZeroFillInvalidData);
                    if (vals.length > 0) {
                        double imp = vals[vals.length - 1];
                        // Example: an impedance type with main type "Imp.EEG" is matched against
                        // sensors of type "EEG" with the same subtype.
                        Sensor[] matching = findSignalsByType(s.getRange());
                        if (matching.length != 1) {
                            Logger.info("Invalid length of matching signals (%d) for signal %s", matching.length, s.getRange());
                        }

                        if (matching.length > 0) {
                            ImpedanceReading reading = new ImpedanceReading(matching[0], imp);
                            readings.add(reading);
                        }
                    } else {
                        Logger.info("No samples for imp signal, weird");
                    }
                }
            }
        }
        return readings.toArray(new ImpedanceReading[0]);
    }

    /**
     * Splits one raw packet from a single named channel into two derived channels using
     * SignalMonitor's parsers. Recording the channel id in SignalMonitor.lastPacketId lets the
     * TimeSyncMessage branch of handlePacket send that channel's timestamps to the two derived
     * ids.
     */
    public final void handleNoninDf19(DevicePacketChannelData data, DevicePacketChannelInfo info) {
        // generate data from the packet
        if (info.name.equals("nonin.df19.1")) {
            SignalMonitor.lastPacketId = info.channelId;

            DevicePacketChannelData spo2 = SignalMonitor.parseSpo2Packet(data.rawData);
            DevicePacketChannelData pulse = SignalMonitor.parsePulsePacket(data.rawData);

            appendDataPacket(spo2, SignalMonitor.getSpo2Scale());
            appendDataPacket(pulse, SignalMonitor.getPulseScale());
        }
    }

    /**
     * Turns ChannelSpecs into packets on the queue. If no Sensor exists yet, a channel-info
     * message goes first so the consumer can build the signal. Then comes an optional time sync,
     * then a data packet tagged with the channel's running byte position. The info message is
     * re-sent on every call until the consumer has created the Sensor. An interrupt restores the
     * thread's flag and abandons the remaining channels.
     */
    public final void enqueueSamples(ChannelSpec[] channels, ChannelEvent evt, BlockingQueue<Packet> queue) {
        for (ChannelSpec channel : channels) {
            synchronized (signals) {
                Sensor s = signals.get(channel.channelId);
                if (s == null) {
                    DevicePacketChannelInfo ci = new DevicePacketChannelInfo(channel.channelId,
                            1, 0xFF, 1,
                            0L, channel.resolution, channel.sampleRate * DevicePacketChannelInfo.maxValueFor(1),
                            channel.channelType, 0, channel.unit, "", channel.label, channel.type.toString());
                    try {
                        queue.put(ci);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            int currentOffset;
            synchronized (signals) {
                // The offset is read under the lock, but the queue puts happen outside it, so a
                // blocking put never holds `signals`.
                currentOffset = sampleOffsets.get(channel.channelId, 0);
            }
            byte[] buffer;
            try {
                // A negative event timestamp means no time sync is sent and the data keeps its
                // session's existing timing.
                if (evt.getTimestamp() > -1) {
                    queue.put(new TimeSyncMessage(evt.getTimestamp(), channel.channelId, channel.channelId));
                }
                // Two bytes per sample. The same value from ChannelSpec.offset, which the handlers
                // fill with the scaled reading, is written for every sample.
                buffer = new byte[2 * channel.samplesPerPacket];
                for (int i = 0; i < channel.samplesPerPacket; i++) {
                    byte[] value = ByteUtils.readBytes(channel.offset);

                    System.arraycopy(value, 0, buffer, 2 * i, 2);
                }

                DevicePacketChannelData ep = new DevicePacketChannelData(currentOffset, channel.channelId, buffer);
                queue.put(ep);
                synchronized (signals) {
                    // Example: a spec with two samples per packet writes 4 bytes, so successive
                    // packets carry offsets 0, 4, 8. appendDataPacket treats a jump in these
                    // offsets as a gap.
                    sampleOffsets.put(channel.channelId, currentOffset + buffer.length);
                }


            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Gate for the periodic purge in handlePacket. lastPurgeMicros holds the monotonic time of the
     * last purge and is set back to 0 by flush.
     */
    public boolean purgeEnabled = true;
    public long lastPurgeMicros = 0;

    /**
     * Trims buffered data for every sensor under the `signals` lock. Every session except the last
     * has its offset moved up to its current position. The last session is trimmed only once
     * finished, to the index 120 * 1,000,000 before its duration, and an index of 0 or less leaves
     * it alone.
     */
    public final void purgeOldData() {
        synchronized (signals) {
            int length = signals.size();
            for (int i = 0; i < length; i++) {
                Sensor s = signals.valueAt(i);
                ItemList source = s.getScale();
                int count = source.getCount();
                for (int j = 0; j < count; j++) {
                    SampleReader sample = source.get(j);
                    if (j < (count - 1)) {
                        sample.setOffset(sample.getPosition());
                    } else if (sample.isFinished()) {
                        int idx = sample.findIndex(sample.getDuration() - 120 * 1000000L);
                        if (idx > 0) {
                            sample.setOffset(idx);
                        }
                    }
                }
            }
        }
    }

    /**
     * Total frames passed to addSampleAndSync. It indexes the block buffer modulo 50 and triggers
     * work at multiples of 50 and 250.
     */
    public long sampleCount = 0;

    /**
     * Filled front to back and processed when the 50th frame of a block arrives, so each block is
     * handled once, with no overlap.
     */
    public ConsoleHeader[] sampleBuffer = new ConsoleHeader[50];

    /**
     * The newest sync pair of a host timestamp and a frame counter value. Both are -1 when no sync
     * is pending, and the next completed block consumes them.
     */
    public long syncTimestamp = -1;
    public long syncSampleNumber = -1;

    /**
     * Applies a block value to a channel's sensor, or raw or derived through findSignal. Otherwise
     * it parks the value in pendingOffsets until createSignal builds that channel.
     */
    public final void applyOffset(int value, int block) {
        Sensor s = findSignal(value);
        if (s == null) {
            pendingOffsets.put(value, block);
        } else {
            s.setPrecision(block);
        }
    }

    /**
     * Replaces the map reference, so only channel-info messages handled afterwards get the new
     * labels.
     */
    public void setLabelOverrides(Map<String, String> newValues) {
        labelOverrides = newValues;
    }

    public void addSample(ConsoleHeader frame) {
        addSampleAndSync(frame, -1L);
    }

    /**
     * Collects frames in blocks of 50. For each of the 14 header fields with a calibrator, the raw
     * value is scaled and calibrated, and every row is appended to channel 99900 + row. Rows
     * without a calibrator stay zero but are still passed to appendData, which drops them if that
     * channel has no ChannelInfo. A non-negative timestamp records a sync point for the next
     * block.
     */
    public void addSampleAndSync(ConsoleHeader frame, long timestamp) {
        long startTime = -1L;
        if (timestamp != -1L) {
            syncSampleNumber = frame.timestamp;
            syncTimestamp = timestamp;
        }
        sampleBuffer[(int) (sampleCount % 50L)] = frame;
        sampleCount++;

        // Every 250 frames, logs the time span of the first composed channel, 99900, as a progress
        // check.
        if (sampleCount % 250L == 0L) {
            int id = makeChannelId(999, 0);
            Sensor s = findSignal(id);
            if (s != null && s.isEnabled()) {
                Logger.info("Signal %d startTime: %d, stopTime: %d", id, s.getStartTime(), s.getEndTime()
                );
            }
        }

        if (sampleCount % 50L == 0L) {
            // Set once from the first block's first frame. Only flush resets it.
            if (firstSampleTime == -1L) {
                firstSampleTime = sampleBuffer[0].timestamp;
            }
            double[][] values = new double[14][50];
            for (int i = 0; i < 14; i++) {
                Calibrator cal = calibrators.get(i);
                if (cal != null) {
                    for (int j = 0; j < 50; j++) {
                        short raw;
                        switch (i) {
                            case 0:
                                raw = sampleBuffer[j].productId;
                                break;
                            case 1:
                                raw = sampleBuffer[j].hardwareRevision;
                                break;
                            case 2:
                                raw = sampleBuffer[j].firmwareVersion;
                                break;
                            case 3:
                                raw = sampleBuffer[j].statusFlags;
                                break;
                            case 4:
                                raw = sampleBuffer[j].deviceType;
                                break;
                            case 5:
                                raw = sampleBuffer[j].configFlags;
                                break;
                            case 6:
                                raw = sampleBuffer[j].reserved1;
                                break;
                            case 7:
                                raw = sampleBuffer[j].length;
                                break;
                            case 8:
                                raw = sampleBuffer[j].reserved2;
                                break;
                            case 9:
                                raw = sampleBuffer[j].reserved3;
                                break;
                            case 10:
                                raw = sampleBuffer[j].reserved4;
                                break;
                            case 11:
                                raw = sampleBuffer[j].reserved5;
                                break;
                            case 12:
                                raw = sampleBuffer[j].reserved6;
                                break;
                            case 13:
                                raw = sampleBuffer[j].reserved7;
                                break;
                            default:
                                throw new RuntimeException("Should not be reached");
                        }
                        // The raw short is multiplied by a fixed factor before it is calibrated.
                        values[i][j] = cal.calibrate(raw * 0.00015259254737998596);
                    }
                }
            }

            // Start time of the buffered block, derived from the last sync point at 250 samples per second
            if (syncTimestamp != -1L && syncSampleNumber != -1L) {
                // Example: sync at timestamp T with frame number 1000, and a last buffered frame
                // numbered 1100. That is 100 frames at 250 per second, so 100 * 1,000,000 / 250 =
                // 400,000 is added to T. The frame difference is truncated to int before the
                // multiplication.
                startTime = syncTimestamp
                        + (int) (sampleBuffer[sampleBuffer.length - 1].timestamp - syncSampleNumber) * 1000L * 1000L / 250L;
                // Cleared so that only this block is anchored. Later blocks pass -1 and keep their
                // session's running time.
                syncTimestamp = -1L;
                syncSampleNumber = -1L;
            }

            for (int i = 0; i < 14; i++) {
                int actualId = makeChannelId(999, i);
                appendData(actualId, values[i], startTime);
            }
        }
    }

    /**
     * Appends unfiltered values to the sensor's last session, creating a TimestampedSession at the
     * sensor's rate if there is none. A non-negative timestamp is applied with seekTo after the
     * values are written. Unlike appendDataPacket, it does no byte-offset or gap tracking.
     */
    public final void appendData(int channelId, double[] values, long timestamp) {

        Sensor s = getOrCreateSignal(channelId);
        if (s == null) {
            return;

        }

        ItemList samples = s.getScale();
        int count = samples.getCount();
        SampleReader sample;
        if (count > 0) {
            sample = samples.get(count - 1);
        } else {
            sample = new TimestampedSession(s.getMin());
            samples.add(sample);
        }
        sample.readInto(values);
        if (timestamp >= 0) {
            sample.seekTo(timestamp);
        }
    }

    /**
     * A later message for the same channel replaces the earlier one.
     */
    public final void storeChannelInfoMessage(DevicePacketChannelInfo ci) {
        channelMessages.put(ci.channelId, ci);
    }

    /**
     * Dispatches by packet type. Data goes to an external DataSink or is decoded and appended.
     * Time syncs become pending timestamps, and info messages create signals. Block messages apply
     * offsets, and connect or disconnect ranges update device state. After any packet, old data is
     * purged at most once every 33 seconds.
     */
    public void handlePacket(Packet p) {
        if (p instanceof DevicePacketChannelData) {
            DevicePacketChannelData packet = (DevicePacketChannelData) p;
            // Channels the registry reports as connected bypass decoding. Their raw bytes go to
            // the registry's DataSink, preceded by any pending timestamp, and the owning device is
            // marked connected.
            if (deviceRegistry.isChannelConnected(packet.channelId)) {
                DataSink ds = deviceRegistry.getHandler(packet.channelId);
                if (ds != null) {
                    Long time = pendingTimestamps.get(packet.channelId);
                    if (time != null) {
                        pendingTimestamps.delete(packet.channelId);
                        ds.onTimestamp(time);
                    }
                    Device info = deviceRegistry.getChannel(packet.channelId);

                    if (!deviceRegistry.isDeviceConnected(info.deviceType)) {
                        deviceRegistry.setDeviceConnected(info.deviceType, true);
                    }

                    byte[] arr = packet.getRawData();
                    ds.write(arr, 0, arr.length);
                }
            } else {
                // All other channels need a stored channel-info message to be decoded. Without
                // one, the data is dropped.
                DevicePacketChannelInfo info = getChannelInfo(packet.channelId);

                if (info != null) {
                    // Channels with dataType 10 go to the two-channel split. The RIP raw channels
                    // are converted and filtered through RipSignalProcessor, and everything else
                    // is appended as-is.
                    if (info.dataType == 10) {
                        handleNoninDf19(packet, info);
                    } else if (info.name.equals("RipThoraxRaw")) {
                        DevicePacketChannelData thorax = RipSignalProcessor.buildThoraxFrame(packet.rawData);
                        appendDataPacket(thorax, RipSignalProcessor.getThoraxStats());
                    } else if (info.name.equals("RipAbdomenRaw")) {
                        DevicePacketChannelData abdomen = RipSignalProcessor.buildAbdomenFrame(packet.rawData);
                        appendDataPacket(abdomen, RipSignalProcessor.getAbdomenStats());
                    } else {
                        if (SignalMonitor.isChannelId(info.channelId)) {
                            SignalMonitor.initChannels();
                        }

                        appendDataPacket(packet, info);
                    }
                } else {
                    // Same roughly 2% log sampling as in getOrCreateSignal.
                    if (Math.random() > 0.98)
                        Logger.debug("Got data for channel without channelinfo (channelId: %d) (will only print this message in 2%% of cases)", packet.channelId);
                }
            }

        } else if (p instanceof TimeSyncMessage) {
            TimeSyncMessage tsync = (TimeSyncMessage) p;
            // Inclusive range, e.g. channel 5 and level 7 give three channels: 5, 6 and 7. A level
            // below channel gives none.
            int channelCount = tsync.level - tsync.channel + 1;
            Logger.info("Got timestamp, channels %d - %d", tsync.channel, tsync.level);
            for (int i = 0; i < channelCount; i++) {
                int channelId = i + tsync.channel;
                // The split channel's data is appended under the SpO2 and pulse ids, so its
                // timestamp is stored under those ids too.
                if (channelId == SignalMonitor.lastPacketId) {
                    pendingTimestamps.put(SignalMonitor.getSpo2Value(), tsync.getTimestamp());
                    pendingTimestamps.put(SignalMonitor.getPulseValue(), tsync.getTimestamp());
                } else {
                    pendingTimestamps.put(channelId, tsync.getTimestamp());
                }
            }

        } else if (p instanceof DevicePacketChannelInfo) {
            DevicePacketChannelInfo ci = (DevicePacketChannelInfo) p;
            storeChannelInfoMessage(ci);
            // The label comes from labelOverrides and may be null when no override exists for the
            // signal type.
            ChannelInfo info = ChannelInfo.create(ci, getLabel(ci.signalType));
            // The split channel creates its two derived signals instead of a signal of its own.
            // The next code is a channel for which no signal is created at all.
            if (info.channelCode.equals("nonin.df19.1")) {
                // spo2 and pulse signals are generated from this channel
                addChannelInfo(SignalMonitor.getSpo2Metric());
                addChannelInfo(SignalMonitor.getPulseMetric());
                // the subsequent raw packages will then be transformed into real values
            } else if (info.channelCode.equals("nonin.df22")) {
                // no signals are created for this channel
            } else {
                // RIP raw channels are replaced by the sensors RipSignalProcessor provides for the
                // same channel id. Other RIP raw endings create nothing.
                if (info.signalType.toString().startsWith("Resp.RIPRaw")) {
                    if (info.signalType.toString().endsWith("Abdomen")) {
                        addChannelInfo(RipSignalProcessor.getAbdomenSensor(info.channelId));
                    } else if (info.signalType.toString().endsWith("Thorax")) {
                        addChannelInfo(RipSignalProcessor.getThoraxSensor(info.channelId));
                    }
                } else {
                    addChannelInfo(info);
                }
            }
        } else if (p instanceof ChannelBlocksMessage) {
            ChannelBlocksMessage msg = (ChannelBlocksMessage) p;
            for (ValuePair pair : msg.blocks) {
                applyOffset(pair.first, pair.second);
            }
        } else if (p instanceof RangeMessage) {
            RangeMessage rm = (RangeMessage) p;
            Logger.info("[CONNECT] connected from: %d, to: %d", rm.offset, rm.length);
            // Connect range, inclusive. For each channel, the device is marked connected, session
            // bookkeeping and pending timestamps are cleared, and sampleOffsets for its 100
            // composed sub-channels are reset. The next packet then finds lastSessionOffsets at
            // -1, closes the old session and starts a new one.
            int channelCount = rm.length - rm.offset + 1;
            for (int i = 0; i < channelCount; i++) {
                int channel = i + rm.offset;
                Device info = deviceRegistry.getChannel(channel);
                if (info != null) {
                    deviceRegistry.setDeviceConnected(info.deviceType, true);
                } else {
                    Logger.warn("Got device connect for unknown device (channel %d)", channel);
                }
                lastSessionOffsets.delete(channel);
                sessionOffsetsByChannel.remove(channel);
                pendingTimestamps.remove(channel);
                clearOffsets(channel);
            }
        } else if (p instanceof DeviceSettingsCommand) {
            DeviceSettingsCommand dsc = (DeviceSettingsCommand) p;
            Logger.info("[DISCONNECT] connected from: %d, to: %d", dsc.firstValue, dsc.secondValue);

            // Disconnect only marks devices as disconnected. Offsets and sessions are kept.
            int channelCount = dsc.secondValue - dsc.firstValue + 1;
            for (int i = 0; i < channelCount; i++) {
                int channel = i + dsc.firstValue;
                Device info = deviceRegistry.getChannel(channel);
                if (info != null) {
                    deviceRegistry.setDeviceConnected(info.deviceType, false);
                } else {
                    Logger.warn("Got device disconnect for unknown device (channel %d)", channel);
                }
            }
        }

        // nanoTime / 1000 gives microseconds, so 33,000,000 means 33 seconds between purges. The
        // purge runs on whichever thread calls handlePacket.
        long microTime = System.nanoTime() / 1000L;
        if (purgeEnabled && microTime > (lastPurgeMicros + 33000000L)) {
            purgeOldData();
            lastPurgeMicros = microTime;
            Logger.info("Purging data");
        }
    }

    /**
     * Returns null without cached ChannelInfo. If the existing Sensor still matches the info, it
     * is returned with its filters and precision untouched. Otherwise a new Sensor
     * (ReadChannelsCommand for external-device types, SignalImpl otherwise) replaces it in the
     * map, receives any parked pending offset, and gets a fresh filter chain.
     */
    public final Sensor createSignal(int channelId) {
        ChannelInfo i = channelInfoCache.get(channelId);
        if (i == null) {
            return null;
        }

        synchronized (signals) {
            Sensor existing = signals.get(channelId);
            if (existing != null && matchesChannelInfo(existing, i)) {
                Logger.debug("Duplicate channel info for channel: %d (%s)", channelId, i.signalType);
                return existing;
            }

            Sensor signal;
            if (i.signalType.isExternalDevice()) {
                signal = new ReadChannelsCommand(i);
            } else {
                signal = new SignalImpl(i);
            }

            // -1 means nothing is parked. The entry is deleted either way.
            int pendingOffset = pendingOffsets.get(channelId, -1);
            if (pendingOffset > -1) {
                signal.setPrecision(pendingOffset);
            }
            pendingOffsets.delete(channelId);
            signals.put(channelId, signal);

            Filter[] filters;
            // Filter table: EEG and EOG get high-pass 0.3 and low-pass 35. The three EMG types get
            // high-pass 10 and low-pass 70, and ECG gets 0.3 and 70. The listed flow types get
            // only low-pass 4. All of them pass 50 to buildFilters as the notch frequency, which
            // is used only above 130 Hz. Example: ECG at 200 Hz gets three filters.
            if (("EEG".equals(signal.getRange().getMainType()) || "EOG".equals(signal.getRange().getMainType())
                    || "EMG.Submental".equals(signal.getRange().getMainType()) || "ECG".equals(signal.getRange().getMainType())
                    || "EMG.Tibialis".equals(signal.getRange().getMainType()) || "EMG.Masseter".equals(signal.getRange().getMainType())
                    || DeviceSettings.resmedAirsenseFlow.equals(signal.getRange())
                    || DeviceSettings.resmedCpapFlow.equals(signal.getRange())
                    || DeviceSettings.respFlowTempNasalOral.equals(signal.getRange())
                    || DeviceSettings.respFlowTempNasal.equals(signal.getRange())
                    || DeviceSettings.respFlowTempNasalAlt.equals(signal.getRange())
            )) {
                double lowpass = 70;
                double highpass;
                String mainType = signal.getRange().getMainType();
                if ("EEG".equals(mainType) || "EOG".equals(mainType)) {
                    lowpass = 35;
                    highpass = 0.3;
                } else if ("EMG.Submental".equals(mainType) || "EMG.Tibialis".equals(mainType) || "EMG.Masseter".equals(mainType)) {
                    highpass = 10;
                } else if ("ECG".equals(mainType)) {
                    highpass = 0.3;
                } else if (DeviceSettings.resmedAirsenseFlow.equals(signal.getRange())
                        || DeviceSettings.resmedCpapFlow.equals(signal.getRange())
                        || DeviceSettings.respFlowTempNasalOral.equals(signal.getRange())
                        || DeviceSettings.respFlowTempNasal.equals(signal.getRange())
                        || DeviceSettings.respFlowTempNasalAlt.equals(signal.getRange())) {
                    lowpass = 4;
                    highpass = 0;
                } else {
                    lowpass = 0;
                    highpass = 0;
                }
                filters = buildFilters(signal.getMin(), 50, highpass, lowpass);
            } else {
                filters = new Filter[0];
            }
            filterChains.put(channelId, filters);

            return signal;
        }
    }

    /**
     * Caches the info before creating, since createSignal reads only from channelInfoCache.
     */
    public final Sensor addChannelInfo(ChannelInfo i) {
        putChannelInfo(i);
        return createSignal(i.channelId);
    }

    /**
     * Re-keys a channel under device prefix 999, so channelId n becomes 99900 + n, the id
     * addSampleAndSync appends row n to. The calibrator is stored under the plain n, which is the
     * row index that method reads.
     */
    public void applyChannelAssignment(C1AdcChannels channels) {
        ChannelInfo modified = new ChannelInfo(makeChannelId(999, channels.channelInfo.channelId),
                channels.channelInfo.samplingRate, channels.channelInfo.polarity,
                channels.channelInfo.unit, channels.channelInfo.channelCode,
                channels.channelInfo.label, channels.channelInfo.signalType,
                channels.channelInfo.physicalMinimum, channels.channelInfo.physicalMaximum);

        calibrators.put(channels.channelInfo.channelId, channels.scaling);

        addChannelInfo(modified);
    }

    public final void putChannelInfo(ChannelInfo info) {
        channelInfoCache.put(info.channelId, info);
    }

    /**
     * Clears running byte offsets for sub-channels 0 to 99 of one device id, the full range
     * makeChannelId can encode. Example: id 3 clears 300 to 399.
     */
    public final void clearOffsets(int id) {
        synchronized (signals) {
            for (int i = 0; i < 100; i++) {
                int key = makeChannelId(id, i);
                sampleOffsets.delete(key);
            }
        }
    }

    public static final int sampleScale = DevicePacketChannelInfo.maxValueFor(1);

    /**
     * Builds four ChannelSpecs, sub-channels 1 to 4, from one vitals sample and queues them. Each
     * reading is scaled by sampleScale divided by the number also given as the spec's sampleRate.
     * Example: temperature 25 with divisor 50 becomes half of sampleScale.
     */
    public void handleRadiometer(ChannelEvent value, BlockingQueue<Packet> queue) {
        ChannelSpec[] channels;
        VitalsParser.VitalsSample vv = (VitalsParser.VitalsSample) value;

        channels = new ChannelSpec[]{
                new ChannelSpec(makeChannelId(vv.getChannelId(), 1), 100L, sampleScale,
                        ByteUtils.normalizeLabel(labels.get("radiometer_co2")),
                        "mmHg", new SignalType("Radiometer", "CO2"),
                        (int) (vv.co2 * sampleScale / 100.0),
                        1, 2
                ),
                new ChannelSpec(makeChannelId(vv.getChannelId(), 2), 50L, sampleScale,
                        ByteUtils.normalizeLabel(labels.get("radiometer_temperature")), "C",
                        new SignalType("Radiometer", "Temperature"),
                        (int) (vv.temperature * sampleScale / 50.0),
                        1, 2
                ),
                new ChannelSpec(makeChannelId(vv.getChannelId(), 3), 100L, sampleScale,
                        ByteUtils.normalizeLabel(labels.get("radiometer_spo2")), "%", DeviceSettings.wristOxSpo2,
                        (vv.spo2 * sampleScale) / 100, 1, 2

                ),
                new ChannelSpec(makeChannelId(vv.getChannelId(), 4), 290L, sampleScale,
                        ByteUtils.normalizeLabel(labels.get("radiometer_pulse")), "bpm", DeviceSettings.wristOxPulse,
                        (vv.pulse * sampleScale) / 290,

                        1, 2
                ),
        };
        // The sample is also passed as the event, so its timestamp, if not negative, is sent as a
        // time sync for each channel.
        enqueueSamples(channels, vv, queue);
    }

    /**
     * Builds pulse (sub-channel 1) and SpO2 (sub-channel 2) specs from one frame, using the
     * frame's packet id as the device part of the channel id.
     */
    public void handleNonin(ChannelEvent value, BlockingQueue<Packet> queue) {
        // spo2
        ChannelSpec[] channels;
        FrameParser.Packet p = (FrameParser.Packet) value;
        channels = new ChannelSpec[]{
                new ChannelSpec(makeChannelId(p.getPacketId(), 1), 290L, sampleScale,
                        ByteUtils.normalizeLabel(labels.get("nonin_pulse")),
                        "bpm", DeviceSettings.wristOxPulse,
                        (p.getSignalValue() * sampleScale) / 290,
                        3, 1
                ),

                new ChannelSpec(makeChannelId(p.getPacketId(), 2), 100L, sampleScale,
                        ByteUtils.normalizeLabel(labels.get("nonin_spo2")), "%", DeviceSettings.wristOxSpo2,
                        (p.getAuxValue() * sampleScale) / 100,
                        3, 1
                )
        };
        enqueueSamples(channels, p, queue);
    }

    /**
     * Only respiration-rate and end-tidal CO2 packets produce a channel, as sub-channel 1 or 2 of
     * the packet's source. Any other packet type is ignored. The value is passed through unscaled,
     * with rate and resolution both 1.
     */
    public void handleRespSense(ChannelEvent value, BlockingQueue<Packet> queue) {
        FrameParser2.Co2Packet pack = (FrameParser2.Co2Packet) value;
        ChannelSpec[] channels;
        int sample;
        int channelId;
        SignalType filter;
        String unit;
        String label;
        if (pack.getPacketType() == FrameParser2.Co2Packet.PacketType.RespirationRate) {
            sample = 16;
            filter = DeviceSettings.noninRespSenseRespiratory;
            label = ByteUtils.normalizeLabel(labels.get("nonin_respsense_respiratory_rate"));
            channelId = makeChannelId(pack.getSource(), 1);
            unit = "rpm";
        } else if (pack.getPacketType() == FrameParser2.Co2Packet.PacketType.Etco2) {
            sample = 18;
            filter = DeviceSettings.noninRespSenseCo2;
            label = ByteUtils.normalizeLabel(labels.get("nonin_respsense_etco2"));
            channelId = makeChannelId(pack.getSource(), 2);
            unit = "mmHg";
        } else {
            return;
        }

        channels = new ChannelSpec[]{
                new ChannelSpec(
                        channelId,
                        1L, 1L,
                        label,
                        unit, filter,
                        pack.getScaledValue(),
                        sample, 1
                ),
        };

        enqueueSamples(channels, pack, queue);
    }

    /**
     * Decodes one data packet into the sensor's current session. If the packet's byte position
     * does not continue the last append, the session is closed. For a forward gap after a finished
     * session, a new session is started with a start time derived from the gap. Pending
     * timestamps, scaling, filtering and the expected next byte position are then handled in that
     * order.
     */
    public final void appendDataPacket(DevicePacketChannelData p, DevicePacketChannelInfo ci) {
        // The packet parsers can return null, which is simply ignored.
        if (p == null) {
            return;
        }
        int channel = p.channelId;
        Sensor signal = getOrCreateSignal(channel);
        if (signal == null) {
            return;
        }
        Filter[] filterChain = filterChains.get(channel);
        ItemList samples = signal.getScale();
        int count = samples.getCount();
        SampleReader lastSample = null;
        if (count > 0) {
            lastSample = samples.get(count - 1);
        }
        int lastSessionOffset = lastSessionOffsets.get(p.channelId, -1);
        // Example: the last append ended at byte 420. A packet at 420 continues the session, while
        // one at 440 or one after a reconnect (-1) closes it.
        if (lastSample != null && lastSessionOffset != p.totalCount) {
            lastSample.close();
            lastSample = null;
        }
        long scheduledStart = -1;
        // A gap path is taken only for a forward jump on an enabled sensor that has sessions. The
        // previous session must also be finished, otherwise the fallback below starts an untimed
        // session.
        if (lastSample == null && lastSessionOffset > -1 && lastSessionOffset < p.totalCount
                && count > 0 && signal.isEnabled()) {
            int lastIndex = count - 1;
            SampleReader previousSample = samples.get(lastIndex);
            if (previousSample.isFinished()) {
                SparseIntArray byteOffsets = sessionOffsetsByChannel.get(channel);
                if (byteOffsets == null) {
                    byteOffsets = new SparseIntArray();
                    sessionOffsetsByChannel.put(channel, byteOffsets);
                }
                // The new session's start byte is recorded under index count, one past the last
                // existing session.
                byteOffsets.put(count, (int) p.totalCount);

                long offsetPrevious = previousSample.getSampleCount();
                int previousEnd = byteOffsets.get(lastIndex, -1);
                if (previousEnd >= 0) {
                    int currentStart = (int) p.totalCount;
                    // Example: the previous session started at byte 1000 and this packet starts at
                    // 1600, with 2 bytes per sample, giving 300 samples. At 100 Hz that adds
                    // 3,000,000. A 20-byte packet holds 10 samples, so scheduledStart adds 9 *
                    // 1,000,000 / 100 = 90,000 more.
                    int diff = currentStart - previousEnd;
                    int bytesPerSample = DevicePacketChannelData.bytesPerSample(ci.dataType);
                    diff = diff / bytesPerSample;
                    double sampleRate = signal.getMin();
                    offsetPrevious += (long) ((diff / sampleRate) * 1000000L);
                    lastSample = signal.getChannel();
                    int sampleCount = p.getRawLength() / bytesPerSample;
                    int currentDuration = sampleCount - 1;
                    scheduledStart = offsetPrevious + (long) ((currentDuration * 1000000L) / sampleRate);
                } else {
                    // Without the previous start byte, no time can be derived, so the fallback
                    // below starts a session that waits for a time sync.
                    Logger.warn("Missing session byte offset for session %d. Will wait for next timestamp instead of adding data.", lastIndex);
                }
            }
            // The derived time takes precedence, so any pending sync for this channel is
            // discarded.
            pendingTimestamps.delete(p.channelId);
        }

        // Fallback for a first packet or an underivable gap. It starts a new session, drops any
        // pending timestamp, and resets the channel's start-byte map to this session alone.
        if (lastSample == null) {
            lastSample = signal.getChannel();
            int existingCount = samples.getCount();
            pendingTimestamps.delete(p.channelId);
            SparseIntArray byteOffsets = new SparseIntArray();
            byteOffsets.put(existingCount - 1, (int) p.totalCount);
            sessionOffsetsByChannel.put(channel, byteOffsets);

        }

        // Data is written only while the session's hasMore is false. Otherwise the packet is
        // dropped and a warning is logged.
        if (lastSample != null && !lastSample.hasMore()) {
            Long timeStart = pendingTimestamps.get(channel);
            if (timeStart != null) {
                lastSample.seekTo(timeStart);
                pendingTimestamps.delete(channel);
            }
            double[] scaledValues = p.toScaledValues(ci.dataType, ci.offset, ci.scaleDenom, ci.scaleNom);
            // The RIP stats objects are compared by identity, so only the exact instances
            // RipSignalProcessor returns select its filters. All other channels run through their
            // filter chain.
            if (ci == RipSignalProcessor.getAbdomenStats()) {
                scaledValues = RipSignalProcessor.filterAbdomen(scaledValues);
            } else if (ci == RipSignalProcessor.getThoraxStats()) {
                scaledValues = RipSignalProcessor.filterThorax(scaledValues);
            } else {
                for (Filter f : filterChain) {
                    f.apply(scaledValues);
                }
            }
            lastSample.readInto(scaledValues);
            // The expected next byte position is totalCount plus this packet's raw length.
            lastSessionOffsets.put(p.channelId, (int) p.totalCount + p.getRawLength());
            if (scheduledStart > -1) {
                // Seeking after the write sets the timing derived for the gap.
                lastSample.seekTo(scheduledStart);
            }
        }

        if (lastSample != null && lastSample.hasMore()) {
            Logger.warn("Should never get data on a locked signal with a non-null session");
        }
    }

    /**
     * Queues flow, leak and mask pressure from one CPAP reading as sub-channels 1 to 3. Each value
     * is multiplied by 100 and truncated to int, with resolution 100.
     */
    public void handleResMedCpap(ChannelEvent evt, BlockingQueue<Packet> queue) {
        ResMedMessages.ResMedValues in = (ResMedMessages.ResMedValues) evt;
        if (!(in instanceof ResMedMessages.ResMedValues)) {
            return;
        }
        ResMedMessages.ResMedValues vals = (ResMedMessages.ResMedValues) in;

        ChannelSpec[] channels = new ChannelSpec[]{
                new ChannelSpec(makeChannelId(in.getSequence(), 1), 1L, 100L,
                        ByteUtils.normalizeLabel(labels.get("resmed_cpap_respflow")),
                        "L/m", DeviceSettings.resmedAirsenseFlow,
                        (int) (vals.respFlow * 100.0),
                        25, 1),
                new ChannelSpec(makeChannelId(in.getSequence(), 2), 1L, 100L,
                        ByteUtils.normalizeLabel(labels.get("resmed_cpap_leak")),
                        "L/m", DeviceSettings.resmedAirsenseLeak,
                        (int) (vals.leak * 100.0),
                        25, 1),
                new ChannelSpec(makeChannelId(in.getSequence(), 3), 1L, 100L,
                        ByteUtils.normalizeLabel(labels.get("resmed_cpap_maskpressure")),
                        "cmH2O", DeviceSettings.resmedAirsensePressure,
                        (int) (vals.maskPressure * 100.0),
                        25, 1),
        };
        enqueueSamples(channels, in, queue);
    }

    /**
     * Same scheme as the handler above with four channels, adding snore as sub-channel 4, and with
     * flow and leak in l/s.
     */
    public void handleResMedCpapV2(ChannelEvent evt, BlockingQueue<Packet> queue) {
        ResMedAltMessages.ResMedAltValues in = (ResMedAltMessages.ResMedAltValues) evt;
        if (!(in instanceof ResMedAltMessages.ResMedAltValues)) {
            return;
        }
        ResMedAltMessages.ResMedAltValues vals = (ResMedAltMessages.ResMedAltValues) in;

        ChannelSpec[] channels = new ChannelSpec[]{
                new ChannelSpec(makeChannelId(in.getSequence(), 1), 1L, 100L,
                        ByteUtils.normalizeLabel(labels.get("resmed_cpap_respflow")),
                        "l/s", DeviceSettings.resmedCpapFlow,
                        (int) (vals.respFlow * 100.0),
                        25, 1),
                new ChannelSpec(makeChannelId(in.getSequence(), 2), 1L, 100L,
                        ByteUtils.normalizeLabel(labels.get("resmed_cpap_leak")),
                        "l/s", DeviceSettings.resmedCpapLeak,
                        (int) (vals.leak * 100.0),
                        25, 1),
                new ChannelSpec(makeChannelId(in.getSequence(), 3), 1L, 100L,
                        ByteUtils.normalizeLabel(labels.get("resmed_cpap_maskpressure")),
                        "cmH2O", DeviceSettings.resmedCpapPressure,
                        (int) (vals.maskPressure * 100.0),
                        25, 1),
                new ChannelSpec(makeChannelId(in.getSequence(), 4), 1L, 100L,
                        ByteUtils.normalizeLabel(labels.get("resmed_cpap_snore")),
                        "", DeviceSettings.resmedCpapSnore,
                        (int) (vals.snore * 100.0),
                        25, 1),
        };
        enqueueSamples(channels, in, queue);
    }


    /**
     * Builds CO2, temperature, SpO2 and pulse specs (sub-channels 1 to 4) for one sample, each
     * scaled by sampleScale over the number given as its sampleRate, using the same scheme as the
     * vitals handler.
     */
    public void handleSentec(ChannelEvent value, BlockingQueue<Packet> queue) {
        ChannelSpec[] channels;
        SentecLineParser.Sample s = (SentecLineParser.Sample) value;

        channels = new ChannelSpec[]{
                new ChannelSpec(
                        makeChannelId(s.getChannelId(), 1), 100L, sampleScale,
                        ByteUtils.normalizeLabel(labels.get("sentec_pco2")), "mmHg", new SignalType("SentecSDM", "CO2"),
                        (int) (s.pressure * sampleScale / 100.0),
                        1, 1),
                new ChannelSpec(
                        makeChannelId(s.getChannelId(), 2),
                        50L, sampleScale,
                        ByteUtils.normalizeLabel(labels.get("sentec_temperature")), "C", new SignalType("SentecSDM", "Temperature"),
                        (int) (s.temperature * sampleScale / 50.0),
                        1, 1),
                new ChannelSpec(
                        makeChannelId(s.getChannelId(), 3),
                        100L, sampleScale,
                        ByteUtils.normalizeLabel(labels.get("sentec_spo2")), "%", new SignalType("SentecSDM", "SpO2"),
                        (s.reading * sampleScale) / 100,
                        1, 1

                ),
                new ChannelSpec(
                        makeChannelId(s.getChannelId(), 4),
                        290L, sampleScale,
                        ByteUtils.normalizeLabel(labels.get("sentec_pulse")), "bpm", new SignalType("SentecSDM", "Pulse"),
                        (s.auxValue * sampleScale) / 290,
                        1, 1


                ),
        };
        enqueueSamples(channels, s, queue);
    }

    /**
     * Immutable description consumed by enqueueSamples. channelId, sampleRate, resolution, label,
     * unit, type and channelType go into the channel-info message. offset is the value written as
     * every sample, and samplesPerPacket sets the packet size at 2 bytes per sample.
     */
    public static class ChannelSpec {
        public final int channelId;
        public final long sampleRate;
        public final long resolution;
        public final String label;
        public final SignalType type;
        public final String unit;
        public final int offset;
        public final int channelType;
        public final int samplesPerPacket;

        public ChannelSpec(int channelId, long sampleRate, long resolution,
                           String label, String unit, SignalType type, int offset,
                           int channelType, int samplesPerPacket) {
            this.channelId = channelId;
            this.sampleRate = sampleRate;
            this.resolution = resolution;
            this.unit = unit;
            this.label = label;
            this.type = type;
            this.offset = offset;
            this.channelType = channelType;
            this.samplesPerPacket = samplesPerPacket;
        }
    }

    /**
     * Strips every "Imp." from the main type, keeps the subtype, and returns all sensors whose
     * type equals the result. It is read under the `signals` lock and returns an empty array when
     * none match.
     */
    public final Sensor[] findSignalsByType(SignalType type) {
        String imp = type.getMainType().replace("Imp.", "");
        SignalType matching = new SignalType(imp, type.getSubType());
        ArrayList<Sensor> list = new ArrayList<>();
        synchronized (signals) {
            for (int i = 0; i < signals.size(); i++) {
                Sensor s = signals.valueAt(i);
                if (matching.equals(s.getRange())) {
                    list.add(s);
                }
            }
        }
        return list.toArray(new Sensor[0]);
    }

    /**
     * Example: device 999, sub-channel 5 gives 99905. Sub-channel numbers outside 0 to 99 collide
     * with a neighbouring device, e.g. (3, 100) equals (4, 0).
     */
    public static int makeChannelId(int cid, int sid) {
        return cid * 100 + sid;
    }

    public void reset() {
        flush(true);
    }

    /**
     * Under the `signals` lock, clears sensors, derived signals and all session, offset and
     * timestamp bookkeeping. A full flush also drops channelInfoCache and resets both processors.
     * After a partial flush, the next data packet rebuilds sensors from the cached info.
     * channelMessages, filterChains and calibrators are not cleared here.
     */
    public void flush(boolean fullFlush) {
        synchronized (signals) {
            Logger.info("Flushing info for %d signals %s %d channelInfoCache", signals.size(), fullFlush ? "and" : "but not for", channelInfoCache.size());
            signals.clear();
            signalQueues.clear();
            derivedSignals.clear();
            derivedTypes.clear();
            lastSessionOffsets.clear();
            sessionOffsetsByChannel.clear();
            sampleOffsets.clear();
            lastPurgeMicros = 0;
            pendingTimestamps.clear();
            pendingOffsets.clear();
            if (fullFlush) {
                channelInfoCache.clear();
                RipSignalProcessor.reset();
                SignalMonitor.reset();
            }
            firstSampleTime = -1;
        }
    }

    /**
     * Returns null for any key without an override.
     */
    public final String getLabel(String key) {
        return labelOverrides.get(key);
    }

    public final DevicePacketChannelInfo getChannelInfo(int channelId) {
        return channelMessages.get(channelId);
    }

    public long firstSampleTime = -1;

    /**
     * Renderable raw sensors plus all derived signals.
     */
    public Sensor[] getSensors() {
        return getSignalsFiltered(false);
    }

    /**
     * Every raw sensor, renderable or not, plus all derived signals.
     */
    public Sensor[] getAllSensors() {
        return getSignalsFiltered(true);
    }
}
