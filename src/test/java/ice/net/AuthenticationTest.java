/*
 * Runs a local HTTP server that answers 200 to one fixed Basic credential and 401 with a realm
 * otherwise, and records each Authorization header it gets. Listener installs a fresh
 * AuthenticationManager on HttpURLConnection and hands out its passwords in turn each time a
 * connection asks after a 401. After each test, reset clears the recorded headers and TestServers'
 * state, so no test sees another's credentials.
 */
package ice.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AuthenticationTest {

	static HttpServer server;
	static String base;
	/**
	 * Filled on the handler thread and read by the tests; Vector's synchronization makes that safe
	 * to share.
	 */
	static Vector sent = new Vector();

	@BeforeClass
	public static void start() throws IOException {
		server = TestServers.http(new HttpHandler() {
			public void handle(HttpExchange e) throws IOException {
				String auth = e.getRequestHeaders().getFirst("Authorization");
				// A request without the header is recorded as none, so the order of attempts reads
				// as plain strings.
				sent.addElement(auth == null ? "none" : auth);
				// user:pass
				if ("Basic dXNlcjpwYXNz".equals(auth)) {
					TestServers.reply(e, 200, "secret");
				} else {
					e.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test realm\"");
					TestServers.reply(e, 401, "who are you");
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
		sent.removeAllElements();
	}

	/**
	 * Answers each request with the next password of its list, or with none when the
	 * list is used up, as a user who cancels.
	 */
	static class Listener implements AuthenticationListener {
		String[] passwords;
		Vector asked = new Vector();

		Listener(String[] passwords) {
			this.passwords = passwords;
			AuthenticationManager m = new AuthenticationManager();
			m.addAuthenticationListener(this);
			HttpURLConnection.setAuthenticationManager(m);
		}

		public void onAuthenticationEvent(AuthenticationEvent e) {
			Authentication a = e.getAuthentication();
			asked.addElement(a.getHost() + " " + a.getRealm());
			// The count already includes this request, so the first call uses passwords[0]. Once
			// the list is used up, user and password stay unset, as for a user who cancels.
			if (asked.size() <= passwords.length) {
				a.setUser("user");
				a.setPassword(passwords[asked.size() - 1]);
			}
		}
	}

	@Test
	public void a401AsksTheListenersAndAcceptedCredentialsAreSentUpFront() throws IOException {
		Listener l = new Listener(new String[] {"wrong", "pass"});
		assertEquals("secret", TestServers.get(base + "/a"));
		// Two asks: the wrong password brings another 401 and the second one is accepted.
		assertEquals(2, l.asked.size());
		assertEquals("127.0.0.1 test realm", l.asked.elementAt(0));
		// The first request goes out with no credentials, since none are known before the 401.
		assertEquals("none", sent.elementAt(0));
		sent.removeAllElements();
		assertEquals("secret", TestServers.get(base + "/b"));
		// There is no further ask: the accepted credentials go out on the first request for /b, so
		// the server records just one header.
		assertEquals(2, l.asked.size());
		assertEquals("[Basic dXNlcjpwYXNz]", sent.toString());
	}

	@Test
	public void withoutCredentialsThe401PageIsReturned() throws IOException {
		Listener l = new Listener(new String[0]);
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/a").openConnection();
		// When no credentials are supplied, the 401 body is read as an ordinary response instead
		// of the call throwing.
		assertEquals("who are you", TestServers.read(c.getInputStream()));
		assertEquals(401, c.getResponseCode());
		assertEquals(1, l.asked.size());
	}
}
