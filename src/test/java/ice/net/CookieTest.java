package ice.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URL;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CookieTest {

	static HttpServer server;
	static int port;
	CookieManager cookies = new CookieManager();

	@BeforeClass
	public static void start() throws IOException {
		server = TestServers.http(new HttpHandler() {
			public void handle(HttpExchange e) throws IOException {
				String q = e.getRequestURI().getQuery();
				if (q != null && q.startsWith("set=")) {
					// The cookie text is the whole remainder of the query, attributes included.
					e.getResponseHeaders().add("Set-Cookie", q.substring(4));
				} else if (q != null && q.startsWith("go=")) {
					e.getResponseHeaders().set("Location", q.substring(3));
					TestServers.reply(e, 302, "");
					return;
				}
				String c = e.getRequestHeaders().getFirst("Cookie");
				TestServers.reply(e, 200, c == null ? "none" : c);
			}
		});
		port = server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Before
	public void install() {
		HttpURLConnection.setCookieManager(cookies);
	}

	@After
	public void reset() {
		TestServers.reset();
	}

	static String get(String host, String query) throws IOException {
		return TestServers.get("http://" + host + ":" + port + "/p?" + query);
	}

	@Test
	public void sentBackToTheSameHostOnlyAndDroppedWhenExpired() throws IOException {
		assertEquals("none", get("127.0.0.1", "set=a=1; path=/"));
		get("127.0.0.1", "set=b=2");
		assertEquals("a=1; b=2", get("127.0.0.1", "x"));
		// Same server and port, but under another host name, so none of the cookies are sent.
		assertEquals("none", get("localhost", "x"));
		// an expiry in the past, in the RFC 850 form, removes the cookie
		get("127.0.0.1", "set=a=0; expires=Thursday, 01-Jan-70 00:00:01 GMT; path=/");
		assertEquals("b=2", get("127.0.0.1", "x"));
	}

	@Test
	public void aFullStoreKeepsItsCookiesWhenNothingIsAdded() throws IOException {
		// With room for two, the bare novalue adds nothing and b=3 replaces b=2 in place. Adding
		// c=4 then drops a=1.
		cookies.setMaxNumberOfCookies(2);
		get("127.0.0.1", "set=a=1");
		get("127.0.0.1", "set=b=2");
		get("127.0.0.1", "set=novalue");
		get("127.0.0.1", "set=b=3");
		assertEquals("a=1; b=3", get("127.0.0.1", "x"));
		get("127.0.0.1", "set=c=4");
		assertEquals("b=3; c=4", get("127.0.0.1", "x"));
	}

	@Test
	public void notCarriedAcrossARedirectToAnotherHost() throws IOException {
		get("127.0.0.1", "set=a=1");
		assertEquals("none", get("127.0.0.1", "go=http://localhost:" + port + "/p"));
	}

	@Test
	public void parsingRules() throws IOException {
		URL url = new URL("http://www.example.com/dir/page");
		Cookie c = Cookie.parseFromString(url, "n=v; domain=.example.com; expires=Sun, 06 Nov 2044 08:49:37 GMT");
		assertEquals(".example.com", c.domain);
		// Without a path attribute, the path is the URL's directory: /dir for /dir/page.
		assertEquals("/dir", c.path);
		assertFalse(c.isSessionCookie() || c.isExpired());
		// A domain the host does not belong to, and a cookie without =, both parse to null.
		assertNull(Cookie.parseFromString(url, "n=v; domain=other.com"));
		assertNull(Cookie.parseFromString(url, "novalue"));
	}
}
