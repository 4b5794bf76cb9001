package ice.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Executors;

/**
 * Servers on 127.0.0.1 for the ice.net tests and for the tests of the pages that the program
 * loads over http, and the URL handler factory, which a JVM can install only once.
 */
public class TestServers {

	/**
	 * A chunked response whose CRLF after a chunk comes in a later write, with a chunk
	 * extension.
	 */
	static final String[] CHUNKED = {
		"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5;x=y\r\nhello",
		"\r\n6\r\n world", "\r\n", "0\r\n\r\n"
	};

	static {
		try {
			URL.setURLStreamHandlerFactory(new ice.util.net.URLStreamHandlerFactory());
		} catch (Error e) {
			// already installed in this JVM
		}
	}

	public static HttpServer http(HttpHandler h) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", h);
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
		return s;
	}

	/**
	 * Serves the files of the folder as the types that their names give, and notes each path
	 * asked for.
	 */
	public static HttpServer files(final File folder, final Vector asked) throws IOException {
		return http(new HttpHandler() {
			public void handle(HttpExchange e) throws IOException {
				String path = e.getRequestURI().getPath();
				asked.addElement(path);
				e.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(path));
				reply(e, 200, Files.readAllBytes(new File(folder, path).toPath()));
			}
		});
	}

	public static String base(HttpServer s) {
		return "http://127.0.0.1:" + s.getAddress().getPort();
	}

	public static void reply(HttpExchange e, int code, String body) throws IOException {
		reply(e, code, body.getBytes("ISO8859_1"));
	}

	public static void reply(HttpExchange e, int code, byte[] b) throws IOException {
		e.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		e.getResponseBody().write(b);
		e.close();
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1000];
		int n;
		while ((n = in.read(b, 0, b.length)) != -1) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toString("ISO8859_1");
	}

	static String get(String url) throws IOException {
		return read(new URL(url).openConnection().getInputStream());
	}

	/**
	 * Answers every connection with the given bytes, written in the given pieces with
	 * a pause between them, and closes it, or resets it at a null piece. The request heads go into heads.
	 */
	static ServerSocket raw(final Vector heads, final String[] pieces) throws IOException {
		final ServerSocket ss = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = ss.accept();
						InputStream in = s.getInputStream();
						StringBuffer head = new StringBuffer();
						while (head.indexOf("\r\n\r\n") == -1) {
							head.append((char) in.read());
						}
						heads.addElement(head.toString());
						OutputStream out = s.getOutputStream();
						for (int i = 0; i < pieces.length; i++) {
							if (pieces[i] == null) {
								// a null piece resets the connection
								s.setSoLinger(true, 0);
								break;
							}
							out.write(pieces[i].getBytes("ISO8859_1"));
							out.flush();
							Thread.sleep(30);
						}
						s.close();
					}
				} catch (Exception e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return ss;
	}

	/**
	 * Puts back the static settings of HttpURLConnection that tests change.
	 */
	static void reset() {
		HttpURLConnection.setCookieManager(null);
		HttpURLConnection.setAuthenticationManager(null);
		HttpURLConnection.setProxyManager(null);
		HttpURLConnection.setCacheManager(null);
		HttpURLConnection.setFollowRedirects(true);
	}
}
