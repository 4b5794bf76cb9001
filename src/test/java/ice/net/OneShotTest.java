/*
 * Checks that with ice.net.persistent set to "false" each request opens a socket of its own, and
 * that response bodies are read by Content-Length, by chunks, or up to the close of the
 * connection. The static block sets the property before any test in the class runs. The get helper
 * points a request at a raw server from TestServers that writes scripted response pieces.
 */
package ice.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.Test;

/**
 * Maven runs each test class in a JVM of its own, so ice.net.persistent is false here before
 * the connection classes read it.
 */
public class OneShotTest {

	static {
		System.setProperty("ice.net.persistent", "false");
	}

	/**
	 * Fetches / from a raw server that writes the pieces, adding the request heads it reads to
	 * heads; the finally closes the listening socket even when the read throws.
	 */
	static String get(String[] pieces, Vector heads) throws IOException {
		ServerSocket raw = TestServers.raw(heads, pieces);
		try {
			return TestServers.get("http://127.0.0.1:" + raw.getLocalPort() + "/");
		} finally {
			raw.close();
		}
	}

	@Test
	public void eachRequestGetsAConnectionOfItsOwn() throws IOException {
		assertEquals("false", System.getProperty("ice.net.persistent"));
		final Vector ports = new Vector();
		HttpServer server = TestServers.http(new HttpHandler() {
			public void handle(HttpExchange e) throws IOException {
				ports.addElement(e.getRemoteAddress().getPort() + " " + e.getRequestHeaders().getFirst("Connection"));
				e.getResponseHeaders().set("Connection", "keep-alive");
				TestServers.reply(e, 200, "hello");
			}
		});
		String url = TestServers.base(server) + "/";
		assertEquals("hello", TestServers.get(url));
		assertEquals("hello", TestServers.get(url));
		server.stop(0);
		// Different client ports show that the two gets used two sockets, although the server
		// answered keep-alive.
		assertFalse(ports.elementAt(0).equals(ports.elementAt(1)));
		// The handler logs the port, a space and the request's Connection header, so the first
		// request itself asked for Close.
		assertTrue(((String) ports.elementAt(0)).endsWith(" Close"));
	}

	@Test
	public void bodiesByLengthByChunksAndToTheEnd() throws IOException {
		Vector heads = new Vector();
		assertEquals("hello", get(new String[] {"HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello"}, heads));
		// CHUNKED sends the CRLF after a chunk in a later write and carries a chunk extension, so
		// the reader has to join writes and skip the extension.
		assertEquals("hello world", get(TestServers.CHUNKED, heads));
		// HTTP/1.0 with no length: the body runs until the server closes, across two writes 30 ms
		// apart.
		assertEquals("to the end", get(new String[] {"HTTP/1.0 200 OK\r\n\r\nto the", " end"}, heads));
		// with no status line, all that came is the document
		assertEquals("<p>hi</p>\nthere", get(new String[] {"<p>hi</p>\r\n", "there"}, heads));
	}
}
