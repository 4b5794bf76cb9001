package ice.net;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;

/**
 * One cookie, parsed from a Set-Cookie header. The CookieManager reads the fields
 * directly, and saves cookies by serialization.
 */
public class Cookie implements Serializable {

	String name;
	String value;
	/**
	 * The host or domain the cookie is sent back to: the page's host when the header
	 * names none.
	 */
	String domain;
	String path;
	/**
	 * Null for a session cookie.
	 */
	Date expires;
	/**
	 * The last time the cookie was sent.
	 */
	long lastUsed;

	/**
	 * Parses "name=value; expires=...; path=...; domain=...; secure". Returns null when
	 * the text has no name=value pair, or when it names a domain that the URL's host is
	 * not in.
	 */
	static Cookie parseFromString(URL url, String s) {
		String[] parts = s.split(";");
		int eq = parts[0].indexOf('=');
		if (eq < 1) {
			return null;
		}
		Cookie c = new Cookie();
		c.name = parts[0].substring(0, eq).trim();
		c.value = parts[0].substring(eq + 1).trim();
		c.domain = url.getHost();
		String dir = url.getPath();
		c.path = (dir.lastIndexOf('/') > 0) ? dir.substring(0, dir.lastIndexOf('/')) : "/";

		for (int i = 1; i < parts.length; i++) {
			String attr = parts[i].trim();
			eq = attr.indexOf('=');
			if (eq == -1) {
				continue;
			}
			String key = attr.substring(0, eq).trim().toLowerCase();
			String val = attr.substring(eq + 1).trim();
			if (key.equals("expires")) {
				c.expires = Util.parseDate(val);
			} else if (key.equals("path")) {
				c.path = val;
			} else if (key.equals("domain")) {
				String host = url.getHost().toLowerCase();
				String d = val.toLowerCase();
				String bare = d.startsWith(".") ? d.substring(1) : d;
				if (!host.equals(bare) && !host.endsWith("." + bare)) {
					return null;
				}
				c.domain = val;
			}
		}
		return c;
	}

	boolean isSessionCookie() {
		return expires == null;
	}

	boolean isExpired() {
		return expires != null && expires.before(new Date());
	}

	void use() {
		lastUsed = System.currentTimeMillis();
	}
}
