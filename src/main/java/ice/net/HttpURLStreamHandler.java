package ice.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler of http URLs, loaded by name by ice.util.net.URLStreamHandlerFactory.
 */
public class HttpURLStreamHandler extends URLStreamHandler {

	protected URLConnection openConnection(URL u) throws IOException {
		return new HttpURLConnection(u);
	}

	protected int getDefaultPort() {
		return 80;
	}
}
