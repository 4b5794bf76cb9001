package ice.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler of https URLs, loaded by name by ice.util.net.URLStreamHandlerFactory.
 */
public class HttpsURLStreamHandler extends URLStreamHandler {

	protected URLConnection openConnection(URL u) throws IOException {
		return new HttpsURLConnection(u);
	}

	protected int getDefaultPort() {
		return 443;
	}
}
