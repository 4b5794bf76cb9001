package ice.net;

/**
 * One proxy: where it is, whether requests through it are tunnelled with CONNECT,
 * and the credentials it asked for.
 */
public class Proxy {

	private String host;
	private int port;
	private boolean tunneling;
	private Authentication proxyAuthentication;

	public Proxy(String host, int port, boolean tunneling) {
		this.host = host;
		this.port = port;
		this.tunneling = tunneling;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isTunneling() {
		return tunneling;
	}

	/**
	 * Null until the proxy has answered 407.
	 */
	public Authentication getProxyAuthentication() {
		return proxyAuthentication;
	}

	public void setProxyAuthentication(Authentication a) {
		proxyAuthentication = a;
	}
}
