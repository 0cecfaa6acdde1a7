/*
 * Turns a raw byte stream into packets of 25 five-byte frames. write() stores each byte in a
 * five-slot ring buffer. Until synchronized it tests every position for a checksum match; once
 * locked it checks only at that offset and rebuilds a frame every fifth byte. A frame whose flag
 * bit is set starts a Packet stamped with the last onTimestamp value, and a full packet whose
 * first frame is flagged goes onto outQueue. Losing the checksum or reading an invalid frame drops
 * sync through resetParser and counts an error.
 */
package unnamed;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;

/**
 * Scans for sync markers and extracts valid packets
 */
public class FrameParser implements DataSink
{
    public FrameParser( BlockingQueue<ChannelEvent> outQueue, int packetIdBase )
    {
        this.outQueue = outQueue;
        this.packetIdBase = packetIdBase;
        this.frameBuffer = new int[ Frame.FRAME_SIZE ];
        this.sampleCount = 0;

        this.syncOffset = -1;
        this.currentPacket = null;

        this.packetCount = 0;
        this.timestamp = -1;
        this.errorCount = 0;

        // The fields are assigned first, but a null queue still makes the constructor throw
        // NullPointerException here.
        Objects.requireNonNull( outQueue, "outQueue should never be null" );
    }

    final public BlockingQueue<ChannelEvent> outQueue;

    /* Ring buffer of the most recently sampled bytes */
    public int[] frameBuffer;

    /* Total number of bytes we have sampled */
    public int sampleCount;

    /* offset of the sync byte within the frame */
    public int syncOffset;

    /**
     * Stays null until the first flagged frame, so frames that arrive earlier are read but not
     * kept.
     */
    public Packet currentPacket;

    public int packetCount;
    public long timestamp;
    public int errorCount;
    /**
     * Every Packet this parser builds gets this same id.
     */
    public final int packetIdBase;

    // Within the frame buffer, sampleCount%FRAME_SIZE is the index of the newest byte,
    // which holds the checksum of the four bytes before it once synchronized

    @Override
    public void write( byte[] buffer, int offset, int length )
    {
        // wrap the incoming bytes (insert into the circular frame buffer)
        for ( int q = 0; q < length; q++ )
        {
            // Bytes become 0 to 255 so the checksum sum cannot go negative.
            int sample = DataUtils.toUnsignedInt( buffer[ offset + q ] );

            frameBuffer[ sampleCount % Frame.FRAME_SIZE ] = sample;

            // While unsynchronized, every incoming byte is tested as a possible checksum, and each
            // mismatch adds to errorCount.
            if ( syncOffset < 0 )
            {
                if ( verifyChecksum() )
                {
                    syncOffset = ( sampleCount % Frame.FRAME_SIZE );

                    Logger.debug( "Found chksum, offset: %d", syncOffset );
                }
                else
                {
                    errorCount++;
                }
            }

            // The byte that sets syncOffset also passes this test, so the first frame is built
            // from the same byte that produced the match.
            if ( syncOffset >= 0 && ( sampleCount % Frame.FRAME_SIZE ) == syncOffset )
            {
                if ( verifyChecksum() )
                {
                    int[] vals = new int[ Frame.FRAME_SIZE ];
                    // Index of the oldest of the five buffered bytes. For example, at sampleCount
                    // 7 the newest byte is in slot 2 and start is wrapIndex(3, 5) = 3, giving
                    // slots 3, 4, 0, 1, 2.
                    int start = wrapIndex( sampleCount - Frame.FRAME_SIZE + 1, Frame.FRAME_SIZE );

                    for ( int i = 0; i < Frame.FRAME_SIZE; ++i )
                    {
                        vals[ i ] = frameBuffer[ ( start + i ) % Frame.FRAME_SIZE ];
                    }

                    Frame newFrame;

                    try
                    {
                        newFrame = new Frame( vals );
                    }
                    catch ( InvalidFrameException e )
                    {
                        resetParser( true );
                        e.printStackTrace();

                        // continue skips the increment at the bottom of the loop, so sampleCount
                        // is advanced here to keep ring positions in step.
                        sampleCount++;
                        continue;
                    }

                    // A flagged frame always starts a new packet and discards any unfinished one.
                    // Clearing timestamp means each timestamp stamps at most one packet; packets
                    // with no timestamp since the previous one get -1.
                    if ( newFrame.hasFlag() )
                    {
                        currentPacket = new Packet( timestamp, packetIdBase );

                        timestamp = -1;
                    }

                    if ( currentPacket != null )
                    {
                        try
                        {
                            currentPacket.addFrame( newFrame );
                        }
                        catch ( PacketOverflowException e )
                        {
                            resetParser( true );
                        }
                    }

                    // Only a full packet whose first frame is flagged is queued and then released.
                    // put() blocks while the queue is full.
                    if ( currentPacket != null && currentPacket.isFull() )
                    {
                        if ( currentPacket.isValid() )
                        {
                            try
                            {
                                outQueue.put( currentPacket );
                                packetCount++;
                            }
                            catch ( InterruptedException e )
                            {
                                // Restores the interrupt flag so the caller's thread can still see
                                // the interrupt.
                                Thread.currentThread().interrupt();
                                e.printStackTrace();
                            }

                            currentPacket = null;
                        }
                    }
                }
                else
                {
                    // Once synchronized, a single failed checksum at the locked offset drops sync,
                    // and scanning resumes from the next byte.
                    Logger.warn( "Lost checksum, resetting chksum location" );

                    resetParser( true );
                }
            }

            sampleCount++;
        }
    }

    @Override
    public void onTimestamp( long ts )
    {
        timestamp = ts;
    }

    /**
     * Clears only the sync offset; sampleCount, the ring contents and currentPacket are kept, so a
     * partly filled packet can keep collecting frames after resync.
     */
    public final void resetParser( boolean logged )
    {
        if ( logged )
        {
            errorCount++;
        }

        syncOffset = -1;
        Logger.warn( "Clearing parser state" );
    }

    /**
     * Gives a non-negative remainder for negative values; for example, wrapIndex(-4, 5) = ((-4 %
     * 5) + 5) % 5 = 1.
     */
    public static int wrapIndex( int value, int cycle )
    {
        return ( ( value % cycle ) + cycle ) % cycle;
    }

    /**
     * Checksum is sum of the bytes mod 256
     *
     * @return a <code>boolean</code> value
     */
    public final boolean verifyChecksum()
    {
        int chkSum = 0;

        for ( int i = 0; i < ( Frame.FRAME_SIZE - 1 ); ++i )
        {
            // Sums the four bytes that come before the newest one in the ring, oldest first.
            chkSum += frameBuffer[ wrapIndex( sampleCount - Frame.FRAME_SIZE + 1 + i, Frame.FRAME_SIZE ) ];
        }

        // For example, the bytes 0x80, 1, 2 and 3 sum to 134, so the newest byte must be 134 for a
        // match.
        return ( ( chkSum % 256 ) == frameBuffer[ sampleCount % Frame.FRAME_SIZE ] );
    }

    public static class InvalidFrameException extends Exception
    {
        private static final long serialVersionUID = 4448937605140821125L;

        public InvalidFrameException( String message )
        {
            super( message );
        }

    }

    public static class PacketOverflowException extends Exception
    {
        private static final long serialVersionUID = 635907526716423508L;

        public PacketOverflowException( String message )
        {
            super( message );
        }
    }

    /**
     * Holds up to 25 frames in arrival order, plus the timestamp and id it was created with.
     */
    public static class Packet implements ChannelEvent
    {
        public int frameCount;
        public final Frame[] frames;
        public final long timestamp;
        public final int packetId;

        public Packet( long ts, int packetId )
        {
            frameCount = 0;
            timestamp = ts;
            frames = new Frame[ 25 ];

            this.packetId = packetId;
        }

        @Override public long getTimestamp()
        {
            return timestamp;
        }

        /**
         * A null frame is reported as PacketOverflowException, the same error as a full packet, so
         * callers handle both alike.
         */
        public void addFrame( Frame x ) throws PacketOverflowException
        {
            if ( x == null )
            {
                throw new PacketOverflowException( "Frame is null" );
            }

            if ( frameCount > frames.length )
            {
                throw new PacketOverflowException( "Packet exceeded frame count" );
            }

            frames[ frameCount++ ] = x;
        }

        /**
         * Fourth byte of the first frame shifted by 7 bits, plus the fourth byte of the second frame
         *
         * @return a <code>int</code> value
         */
        public int getSignalValue()
        {
            // Combines byte 3 of frames 0 and 1 as high and low parts; for example, 5 and 10 give
            // 5 * 128 + 10 = 650.
            return ( Frame.getBytes( frames[ 0 ] )[ 3 ] << 7 ) + ( Frame.getBytes( frames[ 1 ] )[ 3 ] );
        }

        public int getAuxValue()
        {
            return ( Frame.getBytes( frames[ 2 ] )[ 3 ] );
        }

        public int getPacketId()
        {
            return packetId;
        }

        public boolean isFull()
        {
            return ( frameCount == 25 );
        }

        /**
         * Only the first frame's flag is checked; the other 24 frames are not inspected.
         */
        public boolean isValid()
        {
            if ( !frames[ 0 ].hasFlag() )
            {
                return false;
            }

            return true;
        }
    }

    public static class Frame
    {
        /**
         * Rejects any input that is not exactly five bytes long or whose first byte lacks bit 7.
         * The array is stored as given, not copied.
         */
        public Frame( int[] input ) throws InvalidFrameException
        {
            if ( input.length != FRAME_SIZE )
            {
                throw new InvalidFrameException( "Invalid length of frame" );
            }

            if ( ( input[ 0 ] & ( 1 << 7 ) ) == 0 )
            {
                throw new InvalidFrameException( "Always-on bit in Byte 1 not set" );
            }

            this.bytes = input;

        }

        /**
         * The flag is bit 0 of the first byte.
         */
        public boolean hasFlag()
        {
            return ( ( bytes[ 0 ] & 1 ) > 0 );
        }

        public static int[] getBytes( Frame f )
        {
            return f.bytes;
        }

        public static final int FRAME_SIZE = 5; // there are 5 bytes per frame
        public int[] bytes;
    }
}
