package ice.util.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads chars from an input stream.
 */
public abstract class ReaderFromIS extends Reader {
    /**
     * The source of the chars that we read.
     */
    protected InputStream is;

    /**
     * The internal buffer.
     */
    protected byte[] buffer;

    /**
     * Index of the first byte in {@link #buffer} to be read.
     */
    protected int cursor;

    /**
     * Index of the last byte in {@link #buffer} to be read, plus 1.
     */
    protected int bufferEnd;

    /**
     * Create the reader.
     *
     * @param is
     *            the input stream to read from
     * @param bufSize
     *            the size of the internal buffer
     */
    public ReaderFromIS(InputStream is, int bufSize) {
        // cursor and bufferEnd start at 0, so the buffer counts as empty and the first read fills
        // it.
        this.is = is;
        buffer = new byte[bufSize];
    }

    public void close() throws IOException {
        is.close();
    }

    /**
     * Read more data from the input stream into the buffer, resetting the
     * cursor.
     *
     * @return true if data was read, false if EOF reached
     */
    protected boolean fillBuffer() throws IOException {
        // At end of stream, cursor and bufferEnd are left as they were, so the buffer stays empty.
        int r = is.read(buffer, 0, buffer.length);
        if (r >= 0) {
            cursor = 0;
            bufferEnd = r;
            return true;
        }
        return false;
    }
}
