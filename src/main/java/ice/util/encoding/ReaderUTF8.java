package ice.util.encoding;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads UTF-8 chars from an input stream.
 * <p>
 * Sequences of up to six bytes are decoded. Badly encoded bytes either cause
 * an {@link IOException} or are replaced by {@link #BROKEN_UTF8_CHAR_MARK};
 * values that do not fit in a Java char are replaced by
 * {@link #NONJAVA_CHAR_MARK}.
 * </p>
 */
public class ReaderUTF8 extends ReaderFromIS {
    /**
     * The maximum length of the byte representation of one UTF-8 character.
     * <p>
     * Value: <code>{@value}</code>
     * </p>
     */
    public static final int LONGEST_UTF8_CHAR_BYTES_LENGTH = 6;

    /**
     * The char to return instead of a badly encoded character when not
     * throwing an error.
     * <p>
     * Value: <code>{@value}</code>
     */
    public static final int BROKEN_UTF8_CHAR_MARK = '?';

    /**
     * The char to return when a UTF-8 char lies outside the range of a
     * single Java char.
     * <p>
     * Value: <code>{@value}</code>
     */
    public static final int NONJAVA_CHAR_MARK = 0xbf;

    /**
     * Whether to throw an {@link IOException} when a badly encoded UTF-8
     * character is found.
     */
    protected boolean throwOnBadUTF8;

    /**
     * Whether to accept overlong UTF-8, as opposed to sending error.
     */
    protected boolean acceptOverlong;

    public ReaderUTF8(InputStream is) {
        this(is, CharIO.DEFAULT_DECODING_BUFFER_SIZE);
    }

    /**
     * Create the reader.
     *
     * @param is
     *            the input stream to read from
     * @param bufSize
     *            the size of the internal buffer
     */
    public ReaderUTF8(InputStream is, int bufSize) {
        super(is, bufSize);
        // Defaults throw on bad bytes but accept overlong forms. CharIO turns both off.
        setThrowOnBadUTF8(true);
        setAcceptOverlong(true);
    }

    /**
     * Get whether to throw an {@link IOException} when a badly encoded UTF-8
     * character is found.
     */
    public boolean isThrowOnBadUTF8() {
        return throwOnBadUTF8;
    }

    /**
     * Set whether to throw an {@link IOException} when a badly encoded UTF-8
     * character is found.
     */
    public void setThrowOnBadUTF8(boolean v) {
        throwOnBadUTF8 = v;
    }

    /**
     * Get whether to accept overlong UTF-8, as opposed to sending an error.
     */
    public boolean isAcceptOverlong() {
        return acceptOverlong;
    }

    /**
     * Set whether to accept overlong UTF-8, as opposed to sending an error.
     */
    public void setAcceptOverlong(boolean v) {
        acceptOverlong = v;
    }

    public boolean ready() {
        int len = bufferEnd - cursor;
        // Ready only when a full longest sequence of 6 bytes is buffered or available, so a read
        // cannot block mid-char. A shorter tail near end of stream reports false.
        if (len >= LONGEST_UTF8_CHAR_BYTES_LENGTH) {
            return true;
        }

        try {
            // An IOException from available() counts as not ready.
            if (is.available() >= LONGEST_UTF8_CHAR_BYTES_LENGTH - len) {
                return true;
            }
        } catch (IOException e) {
        }
        return false;
    }

    public int read() throws IOException {
        if (cursor == bufferEnd) {
            if (!fillBuffer()) {
                return -1;
            }
        }

        // Bytes are signed, so b0 >= 0 means 0x00 to 0x7F, a complete one-byte char.
        int b0 = buffer[cursor++];
        if (b0 >= 0) {
            // ASCII
            return b0;
        }
        return readCharTail(b0);
    }

    public int read(char[] dst, int offset, int wantedLen) throws IOException {
        if (wantedLen == 0) {
            return 0;
        }

        if (cursor == bufferEnd) {
            if (!fillBuffer()) {
                return -1;
            }
        }

        int start = offset;
        int stop = offset + wantedLen;
        // Stops after the char that empties the buffer, even if more are wanted. readCharTail may
        // already have refilled to finish a sequence.
        do {
            int b = buffer[cursor++];
            if (b < 0) {
                b = readCharTail(b);
            }
            dst[offset++] = (char) b;
        } while (offset != stop && cursor != bufferEnd);
        return offset - start;
    }

    /**
     * Counts chars, not bytes, and like read it stops at the end of the current buffer.
     */
    public long skip(long chars) throws IOException {
        if (chars == 0) {
            return 0;
        }

        if (cursor == bufferEnd) {
            if (!fillBuffer()) {
                return -1;
            }
        }

        long r = chars;
        do {
            int b = buffer[cursor++];
            if (b < 0) {
                readCharTail(b);
            }
        } while (--chars != 0 && cursor != bufferEnd);
        return r - chars;
    }

    /**
     * Read the part of a UTF-8 sequence after the first byte.
     *
     * @param b0
     *            the first byte. It must have its highest bit set.
     * @return read char (0 to 0xffff), or {@link ReaderUTF8#NONJAVA_CHAR_MARK}.
     */
    protected final int readCharTail(int b0) throws IOException {
        // b0 arrives sign-extended and negative, but only its low 8 bits are tested. For example,
        // 0xC3 0xA9 has lead 110, so one continuation byte follows, and (0x03 << 6) | 0x29 gives
        // 0xE9.
        int lenBytes;

        // 10xxxxxx is a continuation byte with no lead byte before it.
        if ((b0 & 0xc0) != 0xc0) {
            return onBadBytes();
        } else if ((b0 & 0x20) == 0) {
            lenBytes = 1;
            b0 &= 0x1f;
        } else if ((b0 & 0x10) == 0) {
            lenBytes = 2;
            b0 &= 0xf;
        } else if ((b0 & 0x08) == 0) {
            lenBytes = 3;
            b0 &= 0x7;
        } else if ((b0 & 0x04) == 0) {
            lenBytes = 4;
            b0 &= 0x3;
        } else if ((b0 & 0x02) == 0) {
            lenBytes = 5;
            b0 &= 0x1;
        } else {
            // Lead bytes 0xFE and 0xFF start no sequence.
            return onBadBytes();
        }

        int value = b0;
        int minValue;
        switch (lenBytes) {
            // smallest value that needs this many continuation bytes;
            // anything below is overlong
            case 1:
                minValue = 0x00000080;
                break;
            case 2:
                minValue = 0x00000800;
                break;
            case 3:
                minValue = 0x00010000;
                break;
            case 4:
                minValue = 0x00200000;
                break;
            case 5:
                minValue = 0x04000000;
                break;
            default:
                throw new Error();
        }

        do {
            // A sequence may straddle two buffer fills. Refilling here keeps the bits already
            // shifted into value.
            if (cursor == bufferEnd) {
                if (!fillBuffer()) {
                    return onUnexpectedEof(value, lenBytes, minValue);
                }
            }

            int b = buffer[cursor++];
            if ((b & 0xc0) != 0x80) {
                // Steps back so the unexpected byte is decoded as the start of the next char
                // rather than lost.
                cursor--;
                return onBadBytes();
            }
            // With five continuation bytes the payload is 1 + 30 = 31 bits, so value stays
            // non-negative.
            value <<= 6;
            value |= b & 0x3f;
        } while (--lenBytes != 0);

        // Overlong example: C0 80 decodes to 0, which is below 0x80.
        if (value < minValue) {
            // overlong
            value = onOverlongChar(value);
        } else if (value > 0xffff) {
            // does not fit in a Java char
            value = onNonJavaChar(value);
        }

        return value;
    }

    /**
     * {@link IOException} if the {@link #throwOnBadUTF8} flag is true,
     * {@link #BROKEN_UTF8_CHAR_MARK} otherwise.
     */
    protected int onBadBytes() throws IOException {
        if (throwOnBadUTF8) {
            throw new IOException("Bad UTF-8 bytes");
        }

        return BROKEN_UTF8_CHAR_MARK;
    }

    /**
     * If the {@link #acceptOverlong} flag is true, we return
     * <code>value</code> unchanged; otherwise this is handled like
     * {@link #onBadBytes()}.
     */
    protected int onOverlongChar(int value) throws IOException {
        if (acceptOverlong) {
            return value;
        }

        return onBadBytes();
    }

    /**
     * {@link IOException} if the {@link #throwOnBadUTF8} flag is true,
     * {@link #BROKEN_UTF8_CHAR_MARK} otherwise.
     */
    protected int onUnexpectedEof(int value, int remainingSegments, int acceptAbove)
            throws IOException {
        // The bytes of the incomplete sequence are already consumed. remainingSegments is the
        // count of continuation bytes still missing.
        return onBadBytes();
    }

    /**
     * Applies regardless of throwOnBadUTF8. Valid chars above 0xFFFF also get this mark rather
     * than a surrogate pair.
     */
    protected int onNonJavaChar(int value) throws IOException {
        return NONJAVA_CHAR_MARK;
    }
}
