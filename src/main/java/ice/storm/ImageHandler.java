package ice.storm;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler of the image: protocol, through which ImageCache loads its images so that their
 * loading can be stopped. ImageCache registers it by name.
 */
public class ImageHandler extends URLStreamHandler {

    protected URLConnection openConnection(URL u) {
	return new ImageConnection(u);
    }
}
