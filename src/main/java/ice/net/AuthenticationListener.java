package ice.net;

import java.util.EventListener;

/**
 * Supplies credentials. The call is synchronous: the user and password must be in
 * the Authentication when it returns.
 */
public interface AuthenticationListener extends EventListener {

	public void onAuthenticationEvent(AuthenticationEvent e);
}
