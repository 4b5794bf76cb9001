/*
 * Checks that a ProxyManager built with http.proxyHost and http.proxyPort set sends requests to
 * that proxy only after setProxyUse(true), puts the whole URL in the request line, and answers a
 * 407 with credentials. The managers on HttpURLConnection are static, so reset runs after each
 * test, clearing them and the proxy properties so that no setting leaks into the next test. The
 * host example.invalid is never reached; every answer comes from a local stub.
 */
package ice.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class ProxyTest {

	@After
	public void reset() {
		TestServers.reset();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void requestGoesToTheChosenProxyWithTheWholeURL() throws IOException {
		Vector heads = new Vector();
		ServerSocket proxy = TestServers.raw(heads, new String[] {
			"HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nvia proxy"});
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
		ProxyManager pm = new ProxyManager();
		HttpURLConnection.setProxyManager(pm);
		// proxy use is off until it is turned on
		assertNull(pm.whatProxy("example.invalid"));
		pm.setProxyUse(true);

		// the host is never looked up: only the proxy is reached
		assertEquals("via proxy", TestServers.get("http://example.invalid/page"));
		// Sent to a proxy, the request line carries the absolute URL, not just the path; the raw
		// server records the head up to the blank line.
		assertTrue(((String) heads.elementAt(0)).startsWith("GET http://example.invalid/page HTTP/1.1\r\n"));
		proxy.close();
	}

	@Test
	public void proxyCredentialsGoToTheProxyAloneAndWithAPost() throws IOException {
		final Vector sent = new Vector();
		// The stub proxy answers 407 with a Basic challenge until a Proxy-Authorization header
		// arrives, then 200; the body echoes the method and the request body, and sent logs both
		// authorization headers.
		HttpServer proxy = TestServers.http(new HttpHandler() {
			public void handle(HttpExchange e) throws IOException {
				String p = e.getRequestHeaders().getFirst("Proxy-Authorization");
				sent.addElement(p + " " + e.getRequestHeaders().getFirst("Authorization"));
				if (p == null) {
					e.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
				}
				TestServers.reply(e, p == null ? 407 : 200, e.getRequestMethod() + " " + TestServers.read(e.getRequestBody()));
			}
		});
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + proxy.getAddress().getPort());
		ProxyManager pm = new ProxyManager();
		pm.setProxyUse(true);
		HttpURLConnection.setProxyManager(pm);
		// The listener supplies the password that the challenge is answered with.
		new AuthenticationTest.Listener(new String[] {"pass"});

		assertEquals("GET ", TestServers.get("http://example.invalid/page"));
		// The first try goes out bare and gets 407; the retry carries Proxy-Authorization only,
		// and Authorization stays null both times.
		assertEquals("[null null, Basic dXNlcjpwYXNz null]", sent.toString());
		// the stored credentials go with a POST, whose getOutputStream connects first
		URLConnection c = new URL("http://example.invalid/form").openConnection();
		// With doOutput set, the write goes through a connection that getOutputStream opens before
		// any body is known.
		c.setDoOutput(true);
		c.getOutputStream().write("a=1".getBytes());
		// The echo shows that the POST reached the proxy with its body.
		assertEquals("POST a=1", TestServers.read(c.getInputStream()));
		proxy.stop(0);
	}
}
