package ice.net;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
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
		assertTrue(((String) heads.elementAt(0)).startsWith("GET http://example.invalid/page HTTP/1.1\r\n"));
		proxy.close();
	}
}
