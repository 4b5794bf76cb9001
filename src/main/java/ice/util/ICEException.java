package ice.util;

import java.io.IOException;

/**
 * An I/O failure that carries a code telling the engine what to do about it.
 * Every caller raises it when memory runs out: the source is 1 for a pilot and
 * 2 for the network, the reason 1 when a buffer was refused at connect and 3
 * while reading. Problem 2 asks to stop loading the viewport.
 */
public class ICEException extends IOException {

	public int problem;

	public ICEException(int source, int reason, int problem) {
		super("not enough memory to load the document");
		this.problem = problem;
	}
}
