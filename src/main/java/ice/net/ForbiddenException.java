package ice.net;

import java.io.IOException;

/**
 * Thrown by getInputStream when the server answers 403.
 */
public class ForbiddenException extends IOException {

	public ForbiddenException(String msg) {
		super(msg);
	}
}
