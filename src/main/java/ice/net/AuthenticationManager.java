package ice.net;

import java.io.IOException;
import java.net.URL;
import java.util.Vector;

/**
 * Keeps the credentials of each protection space. On a 401 or 407 it asks its
 * listeners for new ones; those a server accepts are sent up front on later requests
 * to the same host and port.
 */
public class AuthenticationManager {

	private Vector listeners = new Vector();
	private Vector authentications = new Vector();

	public void addAuthenticationListener(AuthenticationListener l) {
		listeners.addElement(l);
	}

	/**
	 * Returns accepted credentials for the URL's host and port, or null.
	 */
	Authentication applyAuthentication(URL url, HttpURLConnection conn) {
		int port = (url.getPort() < 0) ? url.getDefaultPort() : url.getPort();
		for (int i = 0; i < authentications.size(); i++) {
			Authentication a = (Authentication) authentications.elementAt(i);
			if (a.isConfirmed() && a.appliesTo(url.getHost(), port)) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Builds the Authentication that the 401 or 407 response of conn asks for, and lets
	 * the listeners fill it in. It gives up when none did.
	 */
	Authentication extractAuthentication(URL url, HttpURLConnection conn) throws IOException {
		boolean proxy = conn.getResponseCode() == 407 && conn.getProxy() != null;
		String challenge = conn.getHeaderField(proxy ? "proxy-authenticate" : "www-authenticate");
		String realm = "";
		int i = (challenge == null) ? -1 : challenge.indexOf("realm=\"");
		if (i != -1) {
			int end = challenge.indexOf('"', i + 7);
			realm = challenge.substring(i + 7, (end == -1) ? challenge.length() : end);
		}
		Authentication a;
		if (proxy) {
			a = new Authentication(conn.getProxy().getHost(), conn.getProxy().getPort(), realm, true);
		} else {
			int port = (url.getPort() < 0) ? url.getDefaultPort() : url.getPort();
			a = new Authentication(url.getHost(), port, realm, false);
		}

		AuthenticationEvent e = new AuthenticationEvent(this, a);
		for (int j = 0; j < listeners.size() && a.giveUp(); j++) {
			((AuthenticationListener) listeners.elementAt(j)).onAuthenticationEvent(e);
		}
		if (!a.giveUp()) {
			authentications.addElement(a);
		}
		return a;
	}

	/**
	 * The credentials were accepted.
	 */
	void acknowledgeAuthentication(Authentication a) {
		a.setConfirmed(true);
	}

	/**
	 * The credentials were refused; a may be null when none were sent.
	 */
	void removeBadAuthentication(Authentication a) {
		authentications.removeElement(a);
	}

	void removeAuthentication(Authentication a) {
		authentications.removeElement(a);
	}
}
