package ice.net;

import java.io.FileNotFoundException;

/**
 * Thrown by getInputStream when the server answers 404 with no HTML page to show.
 */
public class URLNotFoundException extends FileNotFoundException {

	public URLNotFoundException(String msg) {
		super(msg);
	}
}
