/*
 * Describes one data channel: its id, sampling rate, polarity, unit, code, label, signal type and
 * physical range, all fixed once built. Instances come from a device channel record through
 * create(), from the Builder, or from the byte array produced by toBytes(). toBytes() and the
 * byte-array constructor must read and write the fields in the same order.
 */
package unnamed;

import java.nio.ByteBuffer;

public class ChannelInfo
{

    final public int channelId;
    final public int samplingRate;

    final public Sensor.Polarity polarity;

    final public String unit;
    final public String channelCode;

    final public String label;

    final public SignalType signalType;

    final public double physicalMaximum;
    final public double physicalMinimum;

    public ChannelInfo( int channelId,
                        int samplingRate,
                        Sensor.Polarity polarity,
                        String unit,
                        String channelCode,
                        String label,
                        SignalType signalType,
                        double physicalMinimum,
                        double physicalMaximum )
    {
        this.channelId = channelId;
        this.samplingRate = samplingRate;
        this.polarity = polarity;
        this.unit = unit;
        this.channelCode = channelCode;
        this.label = label;
        this.signalType = signalType;
        this.physicalMinimum = physicalMinimum;
        this.physicalMaximum = physicalMaximum;
    }

    /**
     * Turns the device record into a ChannelInfo. The numeric polarity code becomes an enum value,
     * the signal type string is parsed, and the physical range is the minimum and maximum of the
     * record's data type rather than anything measured.
     */
    public static ChannelInfo create( DevicePacketChannelInfo info, String id )
    {
        Sensor.Polarity polarity = Sensor.Polarity.Undefined;

        // Code 0 maps to Unipolar and 1 to Bipolar. Any other code, such as 2 or -1, leaves the
        // Undefined value set above.
        switch ( info.polarity )
        {

        case 0:
            polarity = Sensor.Polarity.Unipolar;
            break;
        case 1:
            polarity = Sensor.Polarity.Bipolar;
            break;
        default:
            break;
        }

        // A non-null id replaces the device label. With a null id the record's own label is kept,
        // while info.name always becomes the channel code.
        return new ChannelInfo (
            info.channelId,
            info.getSampleRate(),
            polarity,
            info.unit,
            info.name,
            id == null ? info.label : id,
            SignalType.parse( info.signalType ),
            DevicePacketChannelInfo.minValueFor( info.dataType ),
            DevicePacketChannelInfo.maxValueFor( info.dataType ) );
    }

    /**
     * Writes channelId, samplingRate and the polarity ordinal as three ints, then unit, channel
     * code, label and the signal type's text through DataUtils.encodeString, then the minimum and
     * maximum as doubles. ByteBuffer writes them big-endian by default.
     */
    public byte[] toBytes()
    {
        byte[] bUnit = DataUtils.encodeString( unit );
        byte[] bChannelCode = DataUtils.encodeString( channelCode );
        byte[] bLabel = DataUtils.encodeString( label );
        byte[] bSignalType = DataUtils.encodeString( signalType.toString() );

        int totalBytes = bUnit.length + 32 + bChannelCode.length + bLabel.length + bSignalType.length;

        ByteBuffer buffer = ByteBuffer.allocate( totalBytes );

        buffer.putInt( channelId );
        buffer.putInt( samplingRate );
        // Polarity is stored by its ordinal, so reordering the Sensor.Polarity constants would
        // change how previously written bytes decode.
        buffer.putInt( polarity.ordinal() );

        buffer.put( bUnit );
        buffer.put( bChannelCode );
        buffer.put( bLabel );
        buffer.put( bSignalType );

        buffer.putDouble( physicalMinimum );
        buffer.putDouble( physicalMaximum );

        // array() returns the buffer's whole backing array, including any allocated bytes that the
        // puts did not fill.
        return buffer.array();
    }

    @Override
    public String toString()
    {
        return "ChannelInfo{" +
               "samplingRate=" + samplingRate +
               ", polarity=" + polarity +
               ", channelId=" + channelId +
               ", unit='" + unit + '\'' +
               ", channelCode='" + channelCode + '\'' +
               ", label='" + label + '\'' +
               ", signalType=" + signalType +
               ", physicalMininum=" + physicalMinimum +
               ", physicalMaximum=" + physicalMaximum +
               '}';
    }

    /**
     * Reads the fields back in the order toBytes() writes them; changing either method alone
     * shifts every later field. An ordinal outside Polarity.values() throws
     * ArrayIndexOutOfBoundsException, and a short array makes ByteBuffer throw
     * BufferUnderflowException.
     */
    public ChannelInfo( byte[] input )
    {
        ByteBuffer buffer = ByteBuffer.wrap( input );

        channelId = buffer.getInt();
        samplingRate = buffer.getInt();

        polarity = Sensor.Polarity.values()[ buffer.getInt() ];

        unit = DataUtils.decodeString( buffer );
        channelCode = DataUtils.decodeString( buffer );
        label = DataUtils.decodeString( buffer );
        signalType = SignalType.parse( DataUtils.decodeString( buffer ) );

        physicalMinimum = buffer.getDouble();
        physicalMaximum = buffer.getDouble();
    }

    /**
     * Collects the fields for a ChannelInfo. Id, signal type and unit are fixed in the
     * constructor; the rest start at sampling rate 1, Undefined polarity, a 0 to 0 range and empty
     * code and label.
     */
    public static class Builder
    {
        final public int channelId;

        final public SignalType signalType;

        final public String unit;

        /**
         * Polarity and channelCode have no setter, so they can only be changed by assigning these
         * public fields directly.
         */
        public int samplingRate = 1;
        public Sensor.Polarity polarity = Sensor.Polarity.Undefined;

        public double physicalMinimum = 0;
        public double physicalMaximum = 0;

        public String channelCode = "";

        public String label = "";

        public Builder( int channelId, SignalType signalType, String unit )
        {
            this.channelId = channelId;
            this.signalType = signalType;
            this.unit = unit;
        }

        public Builder setSamplingRate( int samplingRate )
        {
            this.samplingRate = samplingRate;
            return this;
        }

        public Builder setLabel( String label )
        {
            this.label = label;
            return this;
        }

        public Builder setPhysicalMinimum( double physicalMinumum )
        {
            this.physicalMinimum = physicalMinumum;
            return this;
        }

        public Builder setPhysicalMaximum( double physicalMaximum )
        {
            this.physicalMaximum = physicalMaximum;
            return this;
        }

        /**
         * Each call builds a new, independent ChannelInfo from the builder's current values, so
         * one builder can produce several instances.
         */
        public ChannelInfo build()
        {
            return new ChannelInfo( channelId,
                                    samplingRate,
                                    polarity,
                                    unit,
                                    channelCode,
                                    label,
                                    signalType,
                                    physicalMinimum,
                                    physicalMaximum );
        }
    }
}
