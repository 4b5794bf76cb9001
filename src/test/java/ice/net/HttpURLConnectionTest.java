/*
 * Tests ice.net.HttpURLConnection against a local server whose paths each trigger one behaviour,
 * and against raw sockets from TestServers.raw that send canned replies. The behaviours are
 * keep-alive, empty, large and streamed bodies, an echo of method and body, redirects and error
 * statuses. Requests go through java.net.URL, so the tests also check that the installed handler
 * factory yields this package's connection class. TestServers.reset runs after each test, since
 * some tests change static settings of HttpURLConnection. The ports vector records the client port
 * of each /hello request, which shows whether a socket was reused.
 */
package ice.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpURLConnectionTest {

	static HttpServer server;
	static String base;
	static Vector ports = new Vector();

	@BeforeClass
	public static void start() throws IOException {
		server = TestServers.http(new HttpHandler() {
			public void handle(HttpExchange e) throws IOException {
				String path = e.getRequestURI().getPath();
				// Every reply asks to keep the connection open, so the client may pool it.
				e.getResponseHeaders().set("Connection", "keep-alive");
				if (path.equals("/hello")) {
					ports.addElement(new Integer(e.getRemoteAddress().getPort()));
					TestServers.reply(e, 200, "hello");
				} else if (path.equals("/empty")) {
					TestServers.reply(e, 200, "");
				} else if (path.equals("/big")) {
					// 100000 NUL characters, so reading one byte leaves most of the body unread.
					TestServers.reply(e, 200, new String(new char[100000]));
				} else if (path.equals("/chunked")) {
					// A length of 0 makes the JDK server use chunked transfer encoding, and each
					// flush sends what was written as its own chunk.
					e.sendResponseHeaders(200, 0);
					OutputStream out = e.getResponseBody();
					for (int i = 0; i < 3; i++) {
						out.write(("part" + i + ";").getBytes());
						out.flush();
					}
					e.close();
				} else if (path.equals("/echo")) {
					String body = TestServers.read(e.getRequestBody());
					TestServers.reply(e, 200, e.getRequestMethod() + " " + body);
				} else if (path.startsWith("/moved")) {
					// /moved redirects to /hello with 302; any other path starting with /moved
					// redirects to /echo with 303.
					e.getResponseHeaders().set("Location", path.equals("/moved") ? "/hello" : "/echo");
					TestServers.reply(e, path.equals("/moved") ? 302 : 303, "moved");
				} else if (path.startsWith("/fail")) {
					// Every path under /fail gets 500 with an empty body.
					TestServers.reply(e, 500, "");
				} else if (path.equals("/forbidden")) {
					TestServers.reply(e, 403, "no");
				} else if (path.equals("/missing-html")) {
					e.getResponseHeaders().set("Content-Type", "text/html");
					TestServers.reply(e, 404, "<p>not here</p>");
				} else {
					e.getResponseHeaders().set("Content-Type", "text/plain");
					TestServers.reply(e, 404, "not here");
				}
			}
		});
		base = TestServers.base(server);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@After
	public void reset() {
		TestServers.reset();
	}

	@Test
	public void getThroughTheHandlerFactoryReusesAKeptAliveConnection() throws IOException {
		URLConnection c = new URL(base + "/hello").openConnection();
		assertTrue(c instanceof HttpURLConnection);
		assertEquals("hello", TestServers.read(c.getInputStream()));
		assertEquals(200, ((HttpURLConnection) c).getResponseCode());
		assertEquals("hello", TestServers.get(base + "/hello"));
		int n = ports.size();
		// Equal client ports on the last two /hello requests show that the second request reused
		// the first one's socket.
		assertEquals(ports.elementAt(n - 2), ports.elementAt(n - 1));
	}

	@Test(timeout = 10000)
	public void emptyAndEarlyClosedResponsesFreeThePooledConnection() throws IOException {
		// the pool holds 4 connections to a server: a fifth request waits for a free one
		for (int i = 0; i < 5; i++) {
			// read to the end but not closed
			assertEquals(-1, new URL(base + "/empty").openConnection().getInputStream().read());
		}
		// Large bodies read for one byte and then closed must also return their connection. If one
		// stayed taken, a later request here or the final /hello would wait until the 10 s
		// timeout.
		for (int i = 0; i < 5; i++) {
			InputStream in = new URL(base + "/big").openConnection().getInputStream();
			in.read();
			in.close();
		}
		assertEquals("hello", TestServers.get(base + "/hello"));
	}

	@Test
	public void chunkedBody() throws IOException {
		assertEquals("part0;part1;part2;", TestServers.get(base + "/chunked"));
	}

	@Test
	public void chunksSplitAcrossReadsAndChunkExtensions() throws IOException {
		// The raw server answers with TestServers.CHUNKED, which must decode to hello world.
		ServerSocket raw = TestServers.raw(new Vector(), TestServers.CHUNKED);
		assertEquals("hello world", TestServers.get("http://127.0.0.1:" + raw.getLocalPort() + "/"));
		raw.close();
	}

	@Test(timeout = 10000)
	public void aChunkedBodyCutByAResetIsAnError() throws IOException {
		// The chunk announces ten bytes (hex a) but only five follow before the reply ends, so
		// reading must throw instead of returning a short body.
		ServerSocket raw = TestServers.raw(new Vector(), new String[] {
			"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\nhello", null});
		try {
			TestServers.get("http://127.0.0.1:" + raw.getLocalPort() + "/");
			fail();
		} catch (IOException e) {
		}
		raw.close();
	}

	@Test(timeout = 10000)
	public void disconnectFromAnotherThreadLeavesNoBodyForTheNextRequest() throws Exception {
		final URLConnection[] c = new URLConnection[1];
		Thread t = new Thread() {
			public void run() {
				try {
					c[0] = new URL(base + "/big").openConnection();
					c[0].getInputStream().read();
				} catch (IOException e) {
				}
			}
		};
		t.start();
		// Joining first ensures the stream was opened and one byte read before disconnect is
		// called from this thread.
		t.join();
		((HttpURLConnection) c[0]).disconnect();
		// The rest of /big must not stay on a pooled connection, or this request would read it
		// instead of hello.
		assertEquals("hello", TestServers.get(base + "/hello"));
	}

	@Test
	public void postSendsTheBody() throws IOException {
		URLConnection c = new URL(base + "/echo").openConnection();
		// Writing a body makes the request a POST, as the echo shows.
		c.setDoOutput(true);
		c.getOutputStream().write("a=1&b=2".getBytes());
		assertEquals("POST a=1&b=2", TestServers.read(c.getInputStream()));
	}

	@Test
	public void redirectsAreFollowedAndAPostBecomesAGet() throws IOException {
		assertEquals("hello", TestServers.get(base + "/moved"));
		URLConnection c = new URL(base + "/moved-post").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write("data".getBytes());
		// After the 303 the request is a GET with no body, and getURL reports the redirect target.
		assertEquals("GET ", TestServers.read(c.getInputStream()));
		assertEquals(base + "/echo", c.getURL().toString());
	}

	@Test
	public void redirectIsReturnedWhenNotFollowed() throws IOException {
		// A static setting, so it reaches every connection opened after it.
		HttpURLConnection.setFollowRedirects(false);
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/moved").openConnection();
		assertEquals("moved", TestServers.read(c.getInputStream()));
		assertEquals(302, c.getResponseCode());
	}

	@Test
	public void forbiddenAndNotFoundAreExceptions() throws IOException {
		try {
			TestServers.get(base + "/forbidden");
			fail();
		} catch (ForbiddenException e) {
		}
		try {
			TestServers.get(base + "/missing");
			fail();
		} catch (URLNotFoundException e) {
		}
		// a 404 that is an HTML page is shown
		assertEquals("<p>not here</p>", TestServers.get(base + "/missing-html"));
	}

	@Test
	public void a400IsSentAgainAndTheLastIsReturnedWithItsBody() throws IOException {
		Vector heads = new Vector();
		ServerSocket raw = TestServers.raw(heads, new String[] {"HTTP/1.1 400 Bad Request\r\nContent-Length: 3\r\n\r\nbad"});
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + raw.getLocalPort() + "/").openConnection();
		assertEquals("bad", TestServers.read(c.getInputStream()));
		assertEquals(400, c.getResponseCode());
		// Six recorded heads for one call show the request was sent again after each 400, and the
		// last reply was returned with its body.
		assertEquals(6, heads.size());
		raw.close();
	}

	@Test
	public void aJoinedURLFallsBackAfterAnErrorStatus() throws IOException {
		// The path embeds a second absolute URL; after the outer URL fails with 500, the joined
		// one is fetched and hello returned.
		assertEquals("hello", TestServers.get(base + "/fail/" + base + "/hello"));
	}

	@Test
	public void a304WithoutACachedCopyIsReturned() throws IOException {
		ServerSocket raw = TestServers.raw(new Vector(), new String[] {"HTTP/1.1 304 Not Modified\r\n\r\n"});
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + raw.getLocalPort() + "/").openConnection();
		// A conditional request with no cached copy behind it, so the 304 is handed back with an
		// empty body.
		c.setIfModifiedSince(86400000L);
		assertEquals("", TestServers.read(c.getInputStream()));
		assertEquals(304, c.getResponseCode());
		raw.close();
	}

	@Test
	public void aFailedLookupFailsAgainOnTheNextCall() throws IOException {
		// Names under .invalid never resolve, so each call to getInputStream must throw
		// UnknownHostException again.
		URLConnection c = new URL("http://nohost.invalid/").openConnection();
		for (int i = 0; i < 2; i++) {
			try {
				c.getInputStream();
				fail();
			} catch (UnknownHostException e) {
			}
		}
	}
}
