package unnamed;

import android.util.Log;

import java.io.Writer;

/**
 * A writer that sends each completed line to the debug log under a fixed tag.
 *
 * <p>
 * Characters are collected until a newline arrives, then the collected line is logged.
 */
public final class LogWriter extends Writer {

    /** The destination tag for this writer */
    public final String tag;

    /**
     * A single-line buffer holding characters until the next newline or flush.
     */
    public StringBuilder buffer = new StringBuilder(128);

    /**
     * Logs the collected text as one line and empties the buffer. An empty buffer logs nothing, so
     * a blank line between two newlines is dropped.
     */
    public final void flushBuffer() {
        if (buffer.length() > 0) {
            Log.d(tag, buffer.toString());
            buffer.delete(0, buffer.length());
        }
    }

    /**
     * Constructs an instance using the given tag
     * @param tag Output messages are tagged using this information
     */
    public LogWriter( String tag ) { this.tag = tag; }

    /** {@inheritDoc} */
    @Override public void close() { flushBuffer(); }

    /** {@inheritDoc} */
    @Override public void flush() { flushBuffer(); }

    /** {@inheritDoc} */
    @Override public void write( char[] data, int start, int count ) {

        for (int i=0; i<count; ++i) {
            char ch = data[start + i];

            // The newline itself is never stored. A carriage return before it is kept and ends up
            // in the logged text.
            if (ch == '\n') {
                flushBuffer();
            } else {
                buffer.append( ch );
            }
        }
    }
}
