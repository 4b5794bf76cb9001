package ice.util.encoding;

import ice.util.Defs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Utility methods to work with chars, input streams and encodings. Supports
 * UTF-8, ISO-8859-1 and other encodings.
 */
public class CharIO {
    /**
     * The default size for internal decoding buffers.
     */
    public static final int DEFAULT_DECODING_BUFFER_SIZE = 1024 * 4;

    /**
     * The encoding name for UTF-8.
     * <p>
     * Value: <code>{@value}</code>
     */
    public static final String ENC_UTF8 = "UTF8";

    /**
     * The encoding name for ISO-8859-1.
     * <p>
     * Value: <code>{@value}</code>
     */
    public static final String ENC_ISO8859_1 = "ISO8859_1";

    /**
     * Set once at class load from the platform default. It may be one of the ENC_ constants, and
     * createBaseReader compares against this exact instance.
     */
    private static final String defaultEncoding;

    private static Hashtable otherEncodingAliases;

    static {
        defaultEncoding = buildDefaultEncoding();
    }

    private static String buildDefaultEncoding() {
        // An empty stream is enough, because the reader only has to report the charset it would
        // use, not decode anything.
        ByteArrayInputStream is = new ByteArrayInputStream(Defs.EMPTY_BYTE_ARRAY);
        InputStreamReader r = new InputStreamReader(is);
        String enc = r.getEncoding();
        // mapDef must be false here: defaultEncoding is still null, and the mapDef branch reads
        // its length.
        return resolveBaseAliases(enc, false);
    }

    /**
     * Get default encoding, always a non-null string.
     */
    public static String getDefaultEncoding() {
        return defaultEncoding;
    }

    // XXX very incomplete
    private static String resolveBaseAliases(String name, boolean mapDef) {
        // Maps Latin-1, ASCII and UTF-8 spellings to the ENC_ISO8859_1 or ENC_UTF8 instance so
        // callers can test with ==. Other names come back unchanged. The length picks one
        // candidate to compare: "utf-8" has 5 chars and starts with 'u', so it is checked against
        // "UTF_8" and yields ENC_UTF8. ASCII names also get the Latin-1 constant.
        String canonical = null;
        // default: for Latin-1 aliases
        String optimized = ENC_ISO8859_1;

        int len = name.length();
        switch (len) {
            case 4: // one encoding
                optimized = ENC_UTF8;
                canonical = "UTF8";
                break;
            case 5:
                char c0 = name.charAt(0);
                if (c0 == 'A' || c0 == 'a') {
                    canonical = "ASCII";
                } else if (c0 == 'U' || c0 == 'u') {
                    optimized = ENC_UTF8;
                    canonical = "UTF_8";
                }
                break;
            case 6:
                c0 = name.charAt(0);
                if (c0 == '8') {
                    canonical = "8859_1";
                } else if (c0 == 'L' || c0 == 'l') {
                    canonical = "LATIN1";
                }
                break;
            case 7:
                canonical = "LATIN_1";
                break;
            case 8:
                canonical = "US_ASCII";
                break;
            case 9: // one encoding
                canonical = ENC_ISO8859_1;
                break;
            case 10:
                canonical = "ISO_8859_1";
                break;
        }

        if (canonical != null) {
            // The switch only picks a canonical name with exactly len chars, so compareEncodings
            // stays in bounds.
            if (canonical == name || compareEncodings(name, canonical, len)) {
                return optimized;
            }
        }

        // Hands back the defaultEncoding instance itself so that createBaseReader's identity test
        // recognizes it. This match is case-sensitive.
        if (mapDef && len == defaultEncoding.length()) {
            if (defaultEncoding.equals(name)) {
                return defaultEncoding;
            }
        }

        return name;
    }

    //
    // Need to call charset methods by their Java names? Add aliases here.
    //

    private static void fillOtherAliases(Hashtable table) {
        // Keys must be upper-case, because resolveOtherAliases upper-cases the name before lookup.
        table.put("X-SJIS", "SJIS");
        table.put("SHIFT-JIS", "SJIS");
        table.put("SHIFT_JIS", "SJIS");
        table.put("ISO-2022-JP", "ISO2022JP");
        table.put("GB2312", "EUC_CN");
        table.put("JISAUTODETECT", "JISAutoDetect");
    }

    private static Hashtable getOtherAliases() {
        // The table is filled completely before it is stored in the field.
        if (otherEncodingAliases == null) {
            Hashtable acc = new Hashtable();
            fillOtherAliases(acc);
            otherEncodingAliases = acc;
        }
        return otherEncodingAliases;
    }

    /**
     * Call this method to add additional aliases to encoding names.
     *
     * @param alias
     *            an encoding name which is not supported in Java
     * @param registered
     *            a supported encoding name
     */
    public static void addEncodingAlias(String alias, String registered) {
        String a = alias.toUpperCase();
        // Resolving with mapDef true stores the constant or default instance, so an alias to
        // "utf-8" later reaches ReaderUTF8 through createBaseReader.
        String r = resolveBaseAliases(registered.toUpperCase(), true);
        getOtherAliases().put(a, r);
    }

    private static String resolveOtherAliases(String enc) {
        // When no alias matches, the upper-cased name is returned, not the original.
        String resolved = enc.toUpperCase();
        String m = (String) getOtherAliases().get(resolved);
        if (m != null) {
            resolved = m;
        }
        return resolved;
    }

    /**
     * Returns true if two encoding names are equal, ignoring case and
     * considering - and _ to be identical.
     *
     * @param enc1
     *            the first encoding name
     * @param enc2
     *            the second encoding name
     * @param len
     *            the number of chars to compare; both names must be at least
     *            this long
     */
    private static boolean compareEncodings(String enc1, String enc2, int len) {
        // Walks from the last char to the first. Only ASCII letters are case-folded, so "Utf-8"
        // equals "UTF_8".
        while (len != 0) {
            --len;
            char c1 = enc1.charAt(len);
            if (c1 == '-') {
                c1 = '_';
            } else if (c1 >= 'a' && c1 <= 'z') {
                c1 += ('A' - 'a');
            }
            char c2 = enc2.charAt(len);
            if (c2 == '-') {
                c2 = '_';
            } else if (c2 >= 'a' && c2 <= 'z') {
                c2 += ('A' - 'a');
            }
            if (c1 != c2) {
                return false;
            }
        }
        return true;
    }

    private static String normalizeEncoding(String enc) {
        return enc.toUpperCase();
    }

    /**
     * Create a reader for an input stream with an explicit encoding, returning
     * null if the encoding is not supported.
     * <p>
     * This method is like {@link #createInputStreamReader(InputStream, String, boolean)}
     * with <code>revertToDef</code> = <code>false</code>.
     * </p>
     */
    public static Reader createInputStreamReader(InputStream is, String enc) {
        return createInputStreamReader(is, enc, false);
    }

    /**
     * Create a reader for an input stream with an explicit encoding.
     * <p>
     * If the encoding is not supported, this method can either return null or
     * revert to the default encoding, depending on the value of <code>revertToDef</code>.
     * </p>
     * ISO-8859-1 and UTF-8 always use working implementations.
     *
     * @param is
     *            the input stream
     * @param enc
     *            the encoding, or null for the default encoding
     * @param revertToDef
     *            whether to fall back to the default encoding when the
     *            encoding is not supported
     * @return a functional reader, or null if the encoding is not supported.
     */
    public static Reader createInputStreamReader(InputStream is, String enc, boolean revertToDef) {
        Reader r = null;
        // Tried in order: built-in readers, the alias table, the Java charset lookup, and finally
        // the default. None of the failed attempts reads from the stream.
        String baseEnc = enc == null ? defaultEncoding : resolveBaseAliases(enc, true);
        r = createBaseReader(is, baseEnc);
        if (r == null) {
            baseEnc = resolveOtherAliases(baseEnc);
            // Catches aliases that point to UTF-8, Latin-1 or the default encoding.
            r = createBaseReader(is, baseEnc);
            if (r == null) {
                try {
                    // Unknown names throw UnsupportedEncodingException, and malformed ones can
                    // throw a RuntimeException. Both leave r null.
                    r = new InputStreamReader(is, baseEnc);
                } catch (UnsupportedEncodingException uenc) {
                } catch (RuntimeException ignored) {
                }
                if (r == null && revertToDef) {
                    baseEnc = defaultEncoding;
                    // createBaseReader always returns a reader for the defaultEncoding instance,
                    // so with revertToDef true the result is never null.
                    r = createBaseReader(is, baseEnc);
                }
            }
        }
        return r;
    }

    /**
     * Identity comparisons: only the instances produced by the resolve methods, or equal literals,
     * match. Any other name gives null.
     */
    private static Reader createBaseReader(InputStream is, String enc) {
        Reader r;
        if (enc == ENC_UTF8) {
            // Lenient decoding: bad bytes and overlong forms both become BROKEN_UTF8_CHAR_MARK
            // instead of throwing.
            ReaderUTF8 utf = new ReaderUTF8(is, DEFAULT_DECODING_BUFFER_SIZE);
            utf.setThrowOnBadUTF8(false);
            utf.setAcceptOverlong(false);
            r = utf;
        } else if (enc == ENC_ISO8859_1) {
            r = new ReaderLatin1(is, DEFAULT_DECODING_BUFFER_SIZE);
        } else if (enc == defaultEncoding) {
            r = new InputStreamReader(is);
        } else {
            r = null;
        }
        return r;
    }

    // XXX move this
    public static Reader createURLReader(String url) throws IOException {
        return createURLReader(new URL(url));
    }

    /**
     * Create a reader for a URL, using the charset of the content type reported
     * by the connection.
     * <p>
     * If that charset is missing or unsupported, we revert to the default
     * encoding.
     * </p>
     *
     * @param url
     *            the url to open
     * @return a Reader for the URL's content
     */
    public static Reader createURLReader(URL url) throws IOException {
        URLConnection uc = url.openConnection();
        // the charset parameter of the content type (null means default); the content encoding
        // names a compression
        String enc = charsetOf(uc.getContentType());
        InputStream is = uc.getInputStream();
        // revertToDef is true, so a null or unsupported encoding still yields a reader in the
        // default encoding.
        return createInputStreamReader(is, enc, true);
    }

    /**
     * The charset parameter of a content type, or null.
     */
    public static String charsetOf(String contentType) {
        if (contentType == null) return null;
        int i = 0, n = contentType.length();
        while (i < n && !contentType.regionMatches(true, i, "charset=", 0, 8)) i++;
        if (i == n) return null;
        i += 8;
        while (i < n && " \t\"'".indexOf(contentType.charAt(i)) >= 0) i++;
        int j = i;
        while (j < n && " \t;\"'>/".indexOf(contentType.charAt(j)) < 0) j++;
        return j > i ? contentType.substring(i, j) : null;
    }

    //
    // HTML LANG
    //

    private static void fillEncodingToLanguageMap(Hashtable table) {
        // Keys are upper-case because getEncodingLanguage upper-cases the resolved name before
        // lookup.
        table.put("SJIS", "ja");
        table.put("ISO2022JP", "ja");
        table.put("ISO2022JP", "ja");
        table.put("JISAUTODETECT", "ja");
        table.put("EUC_CN", "zh");
    }

    private static Hashtable encodingToLanguageMap;

    private static Hashtable encodingToLanguageMap() {
        if (encodingToLanguageMap == null) {
            Hashtable acc = new Hashtable();
            fillEncodingToLanguageMap(acc);
            encodingToLanguageMap = acc;
        }
        return encodingToLanguageMap;
    }

    /**
     * Find the HTML lang code for an encoding name, or null if none is known.
     */
    public static String getEncodingLanguage(String enc) {
        String result = null;
        // enc must not be null, since resolveBaseAliases reads its length.
        String baseEnc = resolveBaseAliases(enc, false);
        // well known base encodings have no specific language
        if (baseEnc != ENC_ISO8859_1 && baseEnc != ENC_UTF8) {
            baseEnc = resolveOtherAliases(baseEnc);
            // Needed because the alias table can map to mixed case: "JISAUTODETECT" resolves to
            // "JISAutoDetect", which must be upper-cased again to match the key.
            baseEnc = baseEnc.toUpperCase();
            result = (String) encodingToLanguageMap().get(baseEnc);
        }
        return result;
    }

    /**
     * Returns a language-only Locale, or null when no language is known for the encoding.
     */
    public static Locale getEncodingLocale(String enc) {
        String lang = getEncodingLanguage(enc);
        if (lang != null) {
            return new Locale(lang, "", "");
        }
        return null;
    }

}
