/*
 * Checks that CharIO picks a decoding Reader by encoding name: its own readers for UTF-8 and for
 * Latin-1 and its aliases, JDK charsets for the rest, and a URL's content-type charset. It also
 * covers mapping an encoding to a language and a Locale. The helpers build readers over byte
 * arrays and read them to the end.
 */
package ice.util.encoding;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;

import org.junit.Test;

public class CharIOTest {

	static String read(Reader r) throws Exception {
		StringBuffer sb = new StringBuffer();
		// A buffer of only 3 chars forces several read calls per string, so decoding state carried
		// between calls is exercised.
		char[] buf = new char[3];
		int n;
		while ((n = r.read(buf, 0, buf.length)) >= 0) sb.append(buf, 0, n);
		return sb.toString();
	}

	static Reader reader(byte[] bytes, String enc) {
		return CharIO.createInputStreamReader(new ByteArrayInputStream(bytes), enc);
	}

	@Test
	public void decodesUtf8WithItsOwnReader() throws Exception {
		Reader r = reader("h\u00e9\u20ac!".getBytes("UTF-8"), "utf-8");
		assertTrue(r instanceof ReaderUTF8);
		assertEquals("h\u00e9\u20ac!", read(r));
	}

	@Test
	public void badUtf8BecomesAMarkNotAnError() throws Exception {
		// 0xC3 starts a two-byte sequence that 'b' does not continue, and 0xC0 0x80 is an overlong
		// NUL; the test expects a mark in their place, neither an exception nor the byte read as
		// Latin-1.
		String s = read(reader(new byte[] { 'a', (byte)0xC3, 'b', (byte)0xC0, (byte)0x80 }, "UTF8"));
		assertEquals('a', s.charAt(0));
		assertTrue(s.indexOf('b') > 0);
		assertFalse(s.equals("a\u00c3b"));
		assertFalse(s.indexOf('\0') >= 0);	// an overlong NUL is refused
	}

	@Test
	public void decodesLatin1AndItsAliases() throws Exception {
		byte[] b = { 'c', (byte)0xE9, (byte)0xFF };
		assertTrue(reader(b, "ISO-8859-1") instanceof ReaderLatin1);
		assertEquals("c\u00e9\u00ff", read(reader(b, "ISO-8859-1")));
		assertEquals("c\u00e9\u00ff", read(reader(b, "latin1")));
		// US-ASCII is handled by the same Latin-1 reader.
		assertTrue(reader(b, "US-ASCII") instanceof ReaderLatin1);
	}

	@Test
	public void otherCharsetsGoToTheJdk() throws Exception {
		assertEquals("\u0416", read(reader(new byte[] { (byte)0xC6 }, "windows-1251")));
		assertEquals("\u65e5", read(reader("\u65e5".getBytes("Shift_JIS"), "SJIS")));
		// Without the extra argument an unknown charset yields null; passing true still returns a
		// reader.
		assertNull(reader(new byte[0], "no-such-charset"));
		assertNotNull(CharIO.createInputStreamReader(new ByteArrayInputStream(new byte[0]), "no-such-charset", true));
	}

	@Test
	public void urlReaderTakesTheCharsetOfTheContentType() throws Exception {
		// A handler with a fixed content type and body lets createURLReader run without a network;
		// the declared ISO-8859-1 makes byte 0xE9 decode to é.
		URL u = new URL(null, "x:page", new URLStreamHandler() {
			protected URLConnection openConnection(URL u) {
				return new URLConnection(u) {
					public void connect() {}
					public String getContentType() { return "text/html; charset=ISO-8859-1"; }
					public InputStream getInputStream() {
						return new ByteArrayInputStream(new byte[] { 'c', (byte)0xE9 });
					}
				};
			}
		});
		assertEquals("c\u00e9", read(CharIO.createURLReader(u)));
	}

	@Test
	public void encodingToLanguage() {
		assertEquals("ja", CharIO.getEncodingLanguage("SJIS"));
		assertEquals("zh", CharIO.getEncodingLanguage("euc_cn"));
		// Encodings not tied to one language, such as UTF-8 or ISO8859_1, map to null.
		assertNull(CharIO.getEncodingLanguage("UTF-8"));
		assertNull(CharIO.getEncodingLanguage("ISO8859_1"));
		assertEquals(new Locale("ja"), CharIO.getEncodingLocale("SJIS"));
	}
}
