package ice.net;

import java.util.Hashtable;

/**
 * Chooses the proxy of a request. The proxies are those of the standard system
 * properties: http.proxyHost and http.proxyPort (default 80) for http, and
 * https.proxyHost and https.proxyPort (default 443) for https, which is tunnelled.
 * Nothing is proxied until setProxyUse(true).
 */
public class ProxyManager {

	private boolean useProxy = false;
	/**
	 * One Proxy for each protocol and address, so the credentials a proxy asked for are
	 * sent on every later request through it.
	 */
	private Hashtable proxies = new Hashtable();

	public void setProxyUse(boolean use) {
		useProxy = use;
	}

	/**
	 * The proxy for an http request to host, or null to go direct.
	 */
	public Proxy whatProxy(String host) {
		return whatProxy(host, "http");
	}

	public synchronized Proxy whatProxy(String host, String protocol) {
		String proxyHost = System.getProperty(protocol + ".proxyHost");
		if (!useProxy || proxyHost == null || proxyHost.length() == 0) {
			return null;
		}
		boolean https = protocol.equals("https");
		int port = Integer.getInteger(protocol + ".proxyPort", https ? 443 : 80).intValue();
		String key = protocol + "://" + proxyHost + ":" + port;
		Proxy p = (Proxy) proxies.get(key);
		if (p == null) {
			p = new Proxy(proxyHost, port, https);
			proxies.put(key, p);
		}
		return p;
	}
}
