/*
 * Runs a local server whose replies carry an ETag and either an Expires time or a max-age header,
 * depending on the path. It answers 304 when the request names that ETag and records each path
 * with the If-None-Match it got. install puts a CacheManager with one memory cache on
 * HttpURLConnection, so each test starts from an empty cache. The hit list shows which requests
 * reached the network. Other tests call CacheManager, CachedObject and CachedInputStream directly
 * to check expiry, clock skew and closing.
 */
package ice.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ice.util.MemoryManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CacheTest {

	static HttpServer server;
	static String base;
	static Vector hits = new Vector();

	@BeforeClass
	public static void start() throws IOException {
		server = TestServers.http(new HttpHandler() {
			public void handle(HttpExchange e) throws IOException {
				String path = e.getRequestURI().getPath();
				// On a first fetch the header is absent, so the entry reads like /stale null.
				hits.addElement(path + " " + e.getRequestHeaders().getFirst("If-None-Match"));
				SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
				f.setTimeZone(TimeZone.getTimeZone("GMT"));
				// fresh for an hour, or already stale, or for a minute after receipt
				long life = path.equals("/fresh") ? 3600000 : 0;
				if (path.equals("/age")) {
					e.getResponseHeaders().set("max-age", "60");
				} else {
					e.getResponseHeaders().set("Expires", f.format(new Date(System.currentTimeMillis() + life)));
				}
				e.getResponseHeaders().set("ETag", "\"v1\"");
				// A conditional request carrying the current tag gets 304 with no body (length
				// -1), so any body the client then shows must come from its cache.
				if ("\"v1\"".equals(e.getRequestHeaders().getFirst("If-None-Match"))) {
					e.sendResponseHeaders(304, -1);
					e.close();
				} else {
					TestServers.reply(e, 200, "body of " + path);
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
		hits.removeAllElements();
	}

	static CacheManager install() {
		CacheManager cm = new CacheManager();
		cm.useCache(true);
		// The only cache, at index 0, which aCopyExpiresOnceOlderThanItsMaxAge reads back through
		// getCache(0).
		cm.addCache(new MemoryCache("memory", 100000));
		HttpURLConnection.setCacheManager(cm);
		return cm;
	}

	@Test
	public void aFreshCopyIsServedWithoutTheNetwork() throws IOException {
		install();
		assertEquals("body of /fresh", TestServers.get(base + "/fresh"));
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/fresh").openConnection();
		assertEquals("body of /fresh", TestServers.read(c.getInputStream()));
		assertEquals(200, c.getResponseCode());
		// Only the first request reached the server; the second was answered from the cache, still
		// with status 200.
		assertEquals(1, hits.size());
	}

	@Test
	public void aResponseWithoutADateIsReadAndLeavesTheSkewUnmeasured() throws IOException {
		CacheManager cm = install();
		// The canned reply has no Date header, so nothing is available to compare with the local
		// clock.
		ServerSocket ss = TestServers.raw(new Vector(), new String[] {
			"HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello" });
		try {
			assertEquals("hello", TestServers.get("http://127.0.0.1:" + ss.getLocalPort() + "/"));
			// -1 means the skew was never measured.
			assertEquals(-1, cm.clockskew);
		} finally {
			ss.close();
		}
	}

	@Test
	public void aCopyExpiresOnceOlderThanItsMaxAge() throws IOException {
		CacheManager cm = install();
		TestServers.get(base + "/age");
		// Entries are keyed by the full URL string.
		CachedObject o = (CachedObject) cm.getCache(0).get(base + "/age");
		assertFalse(cm.isExpired(o));
		// Moving the receipt time back two minutes makes the copy older than its 60 s max-age.
		o.recieved -= 120000;
		assertTrue(cm.isExpired(o));
	}

	@Test
	public void closeEndsTheConnectionWhenTheCopyCannotBeCached() throws IOException {
		CacheManager cm = install();
		final boolean[] refuse = { false }, closed = { false };
		MemoryManager mm = MemoryManager.getInstance();
		// Replaces the shared MemoryManager so the test controls when caching may allocate;
		// finally restores the old one so later tests are unaffected.
		MemoryManager.setInstance(new MemoryManager() {
			public boolean canAllocate(int size) {
				return !refuse[0];
			}
		});
		try {
			// The stream sits over an unconnected JDK connection and a Connection that only
			// records close, with the five bytes of hello as its data.
			CachedInputStream in = new CachedInputStream(new java.net.HttpURLConnection(new URL(base)) {
				public void connect() {}
				public void disconnect() {}
				public boolean usingProxy() { return false; }
			}, cm, new Connection() {
				public boolean moreData() { return false; }
				public void close() { closed[0] = true; }
				public void disconnect() {}
				public java.io.InputStream getInputStream(HttpURLConnection u) { return null; }
			}, "hello".getBytes(), 0, 5);
			assertEquals(5, in.read(new byte[5], 0, 5));
			// Allocation is refused only after the bytes were read, so close finds the copy cannot
			// be kept and must still close the Connection.
			refuse[0] = true;
			in.close();
			assertTrue(closed[0]);
		} finally {
			MemoryManager.setInstance(mm);
		}
	}

	@Test
	public void aStaleCopyIsRevalidated() throws IOException {
		install();
		assertEquals("body of /stale", TestServers.get(base + "/stale"));
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/stale").openConnection();
		assertEquals("body of /stale", TestServers.read(c.getInputStream()));
		assertEquals(200, c.getResponseCode());
		// The second request carried the tag and got 304; the body it read, with status 200, came
		// from the cached copy.
		assertEquals("[/stale null, /stale \"v1\"]", hits.toString());
	}
}
