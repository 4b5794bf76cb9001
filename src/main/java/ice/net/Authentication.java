package ice.net;

import java.util.Base64;

/**
 * The credentials of one protection space: a realm on a host and port, or a proxy.
 * A listener of the AuthenticationManager fills in the user and password; an
 * Authentication left without a user gives up.
 */
public class Authentication {

	private String host;
	private int port;
	private String realm;
	private boolean proxy;
	private String user;
	private String password;
	private boolean confirmed = false;

	Authentication(String host, int port, String realm, boolean proxy) {
		this.host = host;
		this.port = port;
		this.realm = realm;
		this.proxy = proxy;
	}

	public String getHost() {
		return host;
	}

	public String getRealm() {
		return realm;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * True when no credentials were given, e.g. the user cancelled the dialog.
	 */
	public boolean giveUp() {
		return user == null;
	}

	/**
	 * The value of the Authorization or Proxy-Authorization header: Basic
	 * credentials.
	 */
	public String getAuthString() {
		String pair = user + ":" + (password == null ? "" : password);
		return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes());
	}

	/**
	 * Set once a server has accepted the credentials.
	 */
	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	boolean isConfirmed() {
		return confirmed;
	}

	/**
	 * True when these credentials serve a request to host and port.
	 */
	boolean appliesTo(String host, int port) {
		return !proxy && this.host.equalsIgnoreCase(host) && this.port == port;
	}
}
