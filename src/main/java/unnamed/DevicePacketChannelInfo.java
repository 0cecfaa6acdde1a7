/*
 * Describes one channel as a packet: four one-byte settings, three four-byte values, a two-byte
 * sample rate, a filtering byte, four one-byte string offsets, then a string area holding unit,
 * name, label and signal type as UTF-8. Instances come from the Builder (filled from a
 * ChannelInfo), from the field constructor, or from the PacketBuffer constructor, which reads back
 * the layout that toBytes writes. Both directions locate each string by an offset counted from the
 * end of the fixed fields. maxValueFor and minValueFor map a dataType code to a numeric range and
 * need no instance.
 */
package unnamed;

public class DevicePacketChannelInfo extends Packet {
    public final int channelId;
    public final int dataType;
    public final int polarity;
    public final int coupling;
    /**
     * offset, scaleDenom and scaleNom are long so that the unsigned four-byte values read with
     * readUInt32 fit; toBytes writes back only their low 32 bits.
     */
    public final long offset;
    public final long scaleDenom;
    public final long scaleNom;
    public final int sampleRate;
    public final int filtering;
    public final String unit;
    public final String name;
    public final String label;
    public final String signalType;

    /**
     * Returns the sample rate of this channel info.
     * @return Returns the sample rate
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Channel id, sample rate, unit, label and signal type always come from the ChannelInfo; the
     * other values keep the defaults below unless changed. offset, filtering and name have no
     * setter, so they stay 0, 0 and empty unless the public fields are assigned directly.
     */
    public static class Builder {
        public final int dataType;
        public final ChannelInfo config;
        public final int polarity;
        public int coupling = 0;
        public int offset = 0;
        public long scaleDenom = 1;
        public long scaleNom = 1;
        public int filtering = 0;
        public String name = "";

        public Builder(ChannelInfo channelInfo, int dataType) {
            config = channelInfo;
            this.dataType = dataType;
            // Bipolar maps to 1, Unipolar to 0, and any other polarity value to 0xFF.
            switch (channelInfo.polarity) {
                case Bipolar:
                    polarity = 1;
                    break;
                case Unipolar:
                    polarity = 0;
                    break;
                default:
                    polarity = 0xFF;
            }
        }

        public Builder setCoupling(int coupling) {
            this.coupling = coupling;
            return this;
        }

        public Builder setScaleDenom(long scaleDenom) {
            this.scaleDenom = scaleDenom;
            return this;
        }

        public Builder setScaleNom(long scaleNom) {
            this.scaleNom = scaleNom;
            return this;
        }

        /**
         * config.signalType.toString() throws NullPointerException when the ChannelInfo has no
         * signal type; the int offset widens to long for the constructor.
         */
        public DevicePacketChannelInfo build() {
            return new DevicePacketChannelInfo(
                config.channelId,
                dataType,
                polarity,
                coupling,

                offset,
                scaleDenom,
                scaleNom,

                config.samplingRate,
                filtering,

                config.unit,
                name,
                config.label,
                config.signalType.toString()
            );
        }
    }

    public DevicePacketChannelInfo(int channelId, int dataType, int polarity, int coupling,
                                    long offset, long scaleDenom, long scaleNom,
                                    int sampleRate, int filtering,
                                    String unit, String name, String label, String signalType) {
        // The payload length is 23 fixed bytes plus each string's UTF-8 length plus one terminator
        // per string; for unit "mV", empty name, label "EEG" and signal type "X" that is 23 + 2 +
        // 0 + 3 + 1 + 4 = 33.
        super(254,
                1 +    // 1 ChannelId
                        1 +    // 1 DataType
                        1 +    // 1 Polarity
                        1 +    // 1 Coupling
                        4 +    // 4 Offset
                        4 +    // 4 ScaleDenom
                        4 +    // 4 ScaleNom
                        2 +    // 2 SampleRate
                        1 +    // 1 Filtering
                        4 +    // 4 UnitOffset + nameOffset + labelOffset + signalTypeOffset
                        ByteUtils.byteLength(unit, Charsets.Utf8) + // unit String
                        ByteUtils.byteLength(name, Charsets.Utf8) + // name String
                        ByteUtils.byteLength(label, Charsets.Utf8) + // label String
                        ByteUtils.byteLength(signalType, Charsets.Utf8) + // signalType String
                        4      // 4 Null bytes terminating the strings
        );
        this.channelId = channelId;
        this.dataType = dataType;
        this.polarity = polarity;
        this.coupling = coupling;
        this.offset = offset;
        this.scaleDenom = scaleDenom;
        this.scaleNom = scaleNom;
        this.sampleRate = sampleRate;
        this.filtering = filtering;
        this.unit = unit;
        this.name = name;
        this.label = label;
        this.signalType = signalType;
    }

    public DevicePacketChannelInfo(PacketBuffer buffer) {
        super(254, buffer.getPayloadLength());

        // pos marks the start of the fields so the bytes consumed by the fixed part can be
        // subtracted from the inherited length below.
        final int pos = buffer.getPosition();

        channelId     = buffer.readUnsignedByte();
        dataType      = buffer.readUnsignedByte();
        polarity      = buffer.readUnsignedByte();
        coupling      = buffer.readUnsignedByte();
        offset        = buffer.readUInt32();
        scaleDenom    = buffer.readUInt32();
        scaleNom      = buffer.readUInt32();
        sampleRate    = buffer.readUInt16(); // 2
        filtering     = buffer.readUnsignedByte();

        int unitOffset       = buffer.readUnsignedByte();
        int nameOffset       = buffer.readUnsignedByte();
        int labelOffset      = buffer.readUnsignedByte();
        int signalTypeOffset = buffer.readUnsignedByte();

        // offset is where the string area begins; every string offset read above is relative to
        // it.
        final int offset = buffer.getPosition();

        // This is the size of the whole string area, i.e. the inherited length minus the 23 fixed
        // bytes; the last string's read length is derived from it because no offset follows the
        // signal type.
        final int signalTypeLength = length - (offset - pos);

        // The position already sits at the string area, so a relative skip reaches the unit; the
        // later strings use absolute positions instead.
        buffer.skip(unitOffset);
        unit          = buffer.readString(nameOffset      - unitOffset      );

        // Each read length is the gap to the next offset and so includes the terminator; with unit
        // "mV", empty name, label "EEG" and signal type "X" the offsets are 0, 3, 4, 8, the area
        // is 10 bytes, and the lengths are 3, 1, 4 and 2.
        buffer.setPosition(offset + nameOffset);
        name          = buffer.readString(labelOffset     - nameOffset      );

        buffer.setPosition(offset + labelOffset);
        label         = buffer.readString(signalTypeOffset     - labelOffset     );

        buffer.setPosition(offset + signalTypeOffset);
        signalType    = buffer.readString(signalTypeLength     - signalTypeOffset);
    }

    /**
     * Returns the largest value for a dataType code: 127 for 0 and 5, 32767 for 1, 8388607 for 2
     * and 8, Integer.MAX_VALUE for 3, 65535 for 7, 255 for 6, and 0 for 4 or any unknown code. The
     * cast binds before the division, e.g. (int)256 / 2 - 1 = 127. For 9, 2^32 - 1 does not fit an
     * int, so Math.min caps it at Integer.MAX_VALUE.
     */
    public static int maxValueFor(int dataType) {
        double convertFactor;

        switch (dataType) {
            case 0:
            case 5:
                convertFactor = Math.pow(2, 8);
                return (int)convertFactor / 2  - 1;

            case 1:
                convertFactor = Math.pow(2, 16);
                return (int)convertFactor / 2  - 1;

            case 2:
                convertFactor = Math.pow(2, 24);
                return (int)convertFactor / 2  - 1;

            case 3:
                return Integer.MAX_VALUE;

            case 7:
                convertFactor = Math.pow(2, 16);
                return (int)convertFactor  - 1;

            case 6:
                convertFactor = Math.pow(2, 8);
                return (int)convertFactor  - 1;

            case 8:
                convertFactor = Math.pow(2, 23);
                return (int)convertFactor  - 1;

            case 9:
                convertFactor = Math.pow(2, 32);
                return (int)Math.min(convertFactor  - 1, Integer.MAX_VALUE);

            case 4:
            default:
                return 0;
        }
    }

    /**
     * Returns -128 for 0, -32768 for 1, -8388608 for 2, Integer.MIN_VALUE for 3, and 0 for every
     * other code, including 5 and the unsigned-range codes handled in maxValueFor.
     */
    public static int minValueFor(int dataType) {
        double convertFactor;

        switch (dataType) {
            case 0:
                convertFactor = Math.pow(2, 8);
                return -(int)convertFactor / 2;

            case 1:
                convertFactor = Math.pow(2, 16);
                return -(int)convertFactor / 2;

            case 2:
                convertFactor = Math.pow(2, 24);
                return -(int)convertFactor / 2;

            case 3:
                return Integer.MIN_VALUE;

            case 4:
            case 5:
            default:
                return 0;
        }
    }

    @Override
    public void validate() throws Packet.PacketException {
        super.validate();
    }

    /**
     * Writes fields in exactly the order the PacketBuffer constructor reads them, so the two must
     * change together; the sizes written must also match the length computed in the field
     * constructor.
     */
    public byte[] toBytes() {
        final PacketBuffer buffer = createBuffer();

        buffer.writeByte((byte) channelId);
        buffer.writeByte((byte) dataType);
        buffer.writeByte((byte) polarity);
        buffer.writeByte((byte) coupling);

        buffer.writeInt((int)offset);
        buffer.writeInt((int)scaleDenom);
        buffer.writeInt((int)scaleNom);
        buffer.writeShort((short)sampleRate);
        buffer.writeByte((byte) filtering);

        // Each offset is the previous one plus that string's UTF-8 length plus one terminator,
        // e.g. unit "mV" gives nameOffset 3 and an empty name gives labelOffset 4.
        int unitOffset       = 0;                                                    // Beginning of Strings in Payload
        int nameOffset       = unitOffset       + 1 + ByteUtils.byteLength(unit      , Charsets.Utf8); // add 1 Null byte
        int labelOffset      = nameOffset       + 1 + ByteUtils.byteLength(name      , Charsets.Utf8);
        int signalTypeOffset = labelOffset      + 1 + ByteUtils.byteLength(label     , Charsets.Utf8);

        // Offsets are stored in one byte each, so they only round-trip while every offset stays
        // below 256; larger values are cut to their low eight bits.
        buffer.writeByte((byte)unitOffset);
        buffer.writeByte((byte)nameOffset);
        buffer.writeByte((byte)labelOffset);
        buffer.writeByte((byte)signalTypeOffset);
        buffer.writeString(unit      , Charsets.Utf8);
        buffer.writeString(name      , Charsets.Utf8);
        buffer.writeString(label     , Charsets.Utf8);
        buffer.writeString(signalType, Charsets.Utf8);

        // finish runs with the position reset to the start, the same order ChannelInfoRequest
        // uses.
        buffer.setPosition(0);
        finish(buffer);

        return buffer.toByteArray();
    }

    @Override
    public String toString() {
        return "DevicePacketChannelInfo{" +
                "sampleRate=" + sampleRate +
                ", channelId=" + channelId +
                ", dataType=" + dataType +
                ", polarity=" + polarity +
                ", coupling=" + coupling +
                ", filtering=" + filtering +
                ", offset=" + offset +
                ", scaleDenom=" + scaleDenom +
                ", scaleNom=" + scaleNom +
                ", unit='" + unit + '\'' +
                ", label='" + label + '\'' +
                ", name='" + name + '\'' +
                ", signalType='" + signalType + '\'' +
                '}';
    }
}
