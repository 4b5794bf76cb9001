package ice.util.encoding;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads ISO-8859-1 chars from an input stream. Each byte is mapped directly
 * to the char with the same value.
 */
public class ReaderLatin1 extends ReaderFromIS {
    /**
     * Create the reader, with a default buffer size.
     *
     * @param is
     *            the input stream to read from
     */
    public ReaderLatin1(InputStream is) {
        this(is, CharIO.DEFAULT_DECODING_BUFFER_SIZE);
    }

    /**
     * Create the reader, with an explicit buffer size.
     *
     * @param is
     *            the input stream to read from
     * @param bufSize
     *            the size of the internal buffer
     */
    public ReaderLatin1(InputStream is, int bufSize) {
        super(is, bufSize);
    }

    public boolean ready() throws IOException {
        // Ready while bytes are buffered or the stream reports some available.
        if (cursor == bufferEnd && is.available() <= 0) {
            return false;
        }
        return true;
    }

    public int read() throws IOException {
        if (cursor == bufferEnd) {
            if (!fillBuffer()) {
                return -1;
            }
        }
        // Masking undoes sign extension: byte 0xE9 is -23 as a byte and becomes char 233.
        return 0xff & buffer[cursor++];
    }

    /**
     * Only serves bytes already buffered and refills only when the buffer is empty, so it may
     * return fewer chars than wanted.
     */
    public int read(char[] dst, int offset, int wantedLen) throws IOException {
        if (wantedLen <= 0) {
            return 0;
        }

        if (cursor == bufferEnd) {
            if (!fillBuffer()) {
                return -1;
            }
        }

        byte[] buf = buffer;
        int len = bufferEnd - cursor;
        int remainingLen;
        if (wantedLen > len) {
            remainingLen = len;
        } else {
            remainingLen = wantedLen;
        }

        int k = remainingLen;
        int i = cursor;
        do {
            dst[offset++] = (char) (0xff & buf[i++]);
        } while (--k != 0);
        cursor = i;
        return remainingLen;
    }

    public long skip(long toSkip) throws IOException {
        if (toSkip <= 0) {
            return 0;
        }

        if (cursor == bufferEnd) {
            if (!fillBuffer()) {
                return -1;
            }
        }

        int len = bufferEnd - cursor;
        // Skips within the current buffer only. At end of stream it returns -1.
        long realSkip = toSkip > len ? len : toSkip;
        cursor += realSkip;
        return realSkip;
    }
}
