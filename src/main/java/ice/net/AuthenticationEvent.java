package ice.net;

import java.util.EventObject;

/**
 * Asks a listener for the credentials of a server or proxy that answered 401 or 407.
 */
public class AuthenticationEvent extends EventObject {

	private Authentication authentication;

	public AuthenticationEvent(AuthenticationManager source, Authentication a) {
		super(source);
		authentication = a;
	}

	/**
	 * The Authentication to fill in.
	 */
	public Authentication getAuthentication() {
		return authentication;
	}
}
