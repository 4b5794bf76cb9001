package ice.util.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler of a vetoed protocol: its URLs can be built but not opened.
 */
public class VetoProtocol extends URLStreamHandler {

	protected URLConnection openConnection(URL u) throws IOException {
		throw new IOException("protocol " + u.getProtocol() + " is vetoed");
	}
}
