/*
 * Builds a TLS setup from scratch and serves over a JDK HttpsServer on a free local port. It makes
 * a new SSLContext from the generated keystore and sets it as the JVM default. The handler echoes
 * the protocol version and the Connection header it received, so the tests can see how the client
 * spoke. One test connects directly. The other goes through a small CONNECT proxy thread that
 * records the request head and then relays bytes both ways through relay. The https proxy
 * properties are cleared after each test.
 */
package ice.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpsTest {

	static HttpsServer server;
	static int port;

	/**
	 * A test certificate for 127.0.0.1 and localhost, made by keytool, serves the
	 * server and is the client's only trusted one.
	 */
	@BeforeClass
	public static void start() throws Exception {
		File ks = File.createTempFile("ice-net-test", ".p12");
		// Only the unique name is wanted; the empty file is removed so keytool writes a new store
		// at that path.
		ks.delete();
		ks.deleteOnExit();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-keyalg", "RSA", "-alias", "test", "-dname", "CN=localhost", "-validity", "2",
			"-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
			"-keystore", ks.getPath(), "-storepass", "changeit").inheritIO().start();
		// Exit code 0 means the store was written; anything else would make the load below fail.
		assertEquals(0, p.waitFor());
		char[] pass = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(ks), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Made the default so connections that use the default context trust the generated
		// certificate.
		SSLContext.setDefault(ctx);

		// Port 0 takes a free port; a backlog of 0 leaves the system default.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange e) throws java.io.IOException {
				TestServers.reply(e, 200, "secure " + e.getProtocol() + " "
					+ e.getRequestHeaders().getFirst("Connection"));
			}
		});
		server.start();
		port = server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@After
	public void reset() {
		TestServers.reset();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	@Test
	public void getThroughTheHandlerFactory() throws Exception {
		URLConnection c = new URL("https://127.0.0.1:" + port + "/").openConnection();
		assertTrue(c instanceof HttpsURLConnection);
		// The echo shows the client spoke HTTP/1.0 and asked for the connection to be closed.
		assertEquals("secure HTTP/1.0 Close", TestServers.read(c.getInputStream()));
	}

	@Test
	public void getThroughAProxyTunnel() throws Exception {
		final Vector heads = new Vector();
		final ServerSocket proxy = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					Socket client = proxy.accept();
					InputStream in = client.getInputStream();
					StringBuffer head = new StringBuffer();
					// Reads one byte at a time up to the blank line, so nothing after the CONNECT
					// head is consumed before relaying starts.
					while (head.indexOf("\r\n\r\n") == -1) {
						head.append((char) in.read());
					}
					heads.addElement(head.toString());
					Socket target = new Socket("127.0.0.1", port);
					// The 200 goes out before relaying begins; after it, the TLS handshake passes
					// through the tunnel unchanged.
					client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
					relay(target.getInputStream(), client.getOutputStream());
					relay(in, target.getOutputStream());
				} catch (Exception e) {
				}
			}
		}.start();
		// The proxy is named through these properties, which reset clears after each test.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + proxy.getLocalPort());
		ProxyManager pm = new ProxyManager();
		pm.setProxyUse(true);
		HttpURLConnection.setProxyManager(pm);

		assertEquals("secure HTTP/1.0 Close", TestServers.get("https://localhost:" + port + "/"));
		// The tunnel is asked for the host exactly as written in the URL, localhost, together with
		// its port.
		assertTrue(((String) heads.elementAt(0)).startsWith("CONNECT localhost:" + port + " HTTP/1.0"));
		proxy.close();
	}

	/**
	 * Copies in to out on a thread of its own until in ends.
	 */
	static void relay(final InputStream in, final OutputStream out) {
		new Thread() {
			public void run() {
				try {
					byte[] b = new byte[4096];
					int n;
					while ((n = in.read(b)) != -1) {
						out.write(b, 0, n);
					}
					// Closing out when input ends passes the end of the stream on to the other
					// side.
					out.close();
				} catch (Exception e) {
				}
			}
		}.start();
	}
}
