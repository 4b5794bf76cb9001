package ice.net;

import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps cookies in insertion order. Each addition or replacement is fired as a vetoable "Cookie"
 * change, so listeners can reject it.
 */
public class CookieManager extends VetoableChangeSupport {

    boolean enabled = true;

    private Vector cookies = new Vector();
    private int maxCookieSize = 1024;
    private int maxNumberOfCookies = 64;

    public CookieManager() {
        // VetoableChangeSupport needs a non-null source object, and this string serves as that
        // source.
        super("Dummy");
    }
    public void setMaxCookieSize(int max) {
        maxCookieSize = max;
    }

    public int getMaxCookieSize() {
        return maxCookieSize;
    }

    public void setMaxNumberOfCookies(int max) {
        maxNumberOfCookies = max;
    }
    public int getMaxNumberOfCookies() {
        return maxNumberOfCookies;
    }

    public void setEnabled(boolean ok) {enabled = ok;}
    public boolean isEnabled() {return enabled;}

    public Enumeration elements() {return cookies.elements();}

    /**
     * Return all stored cookies, or null if there are none
     */
    public Cookie[] getAllCookies() {
        int csize = cookies.size();
        Cookie retCookies[] = null;

        if (csize == 0) {
            return null;
        } else {
            retCookies = new Cookie[csize];
            for (int ii = 0; ii < csize; ii++) {
                retCookies[ii] = (Cookie) cookies.elementAt(ii);
            }
        }
        return (retCookies);
    }

    /**
     * Extract and store all the cookies from the connection to site
     * @param url URL of the site
     * @param uc Connection to extract cookies from
     * @return True if there was any state taken from this connection
     */
    protected boolean extractAllCookies(URL url, URLConnection uc) {
	if (!enabled)
	    return false;

	boolean setAnyCookies = false;

        String key    = "";
        String cvalue = "";
        // don't nec. start from 0. 
        int ii = 1;
        while (key != null) {
            key = uc.getHeaderFieldKey(ii);
            cvalue = uc.getHeaderField(ii);
            if (key != null) {
		// An oversized Set-Cookie header is skipped, and the scan goes on with the others.
                if (cvalue != null &&
                    key.equalsIgnoreCase("set-cookie") &&
                    cvalue.length() <= maxCookieSize) {
                    Cookie cookie = 
                        Cookie.parseFromString(url,cvalue);
                    if (cookie != null) {
                        addCookie(cookie);
			setAnyCookies = true;
                    }
                } 
            }
            ii++;
        }
	return setAnyCookies;
    }

    /**
     * Remove all cookies
     */
    public void removeAllCookies() {
	cookies.removeAllElements();
    }

    /**
     * Remove all session cookies
     */
    public void removeAllSessionCookies() {
        Cookie cookie = null;
        for (int ii = 0; ii < cookies.size(); ii++) {
            cookie = (Cookie) cookies.elementAt(ii);
            if (cookie.isSessionCookie()) {
                cookies.removeElementAt(ii);
                ii--;
            }
        }
    }

    /**
     * Remove all expired cookies
     */
    public void removeAllExpiredCookies() {
        Cookie cookie = null;
        for (int ii = 0; ii < cookies.size(); ii++) {
            cookie = (Cookie) cookies.elementAt(ii);
            if (cookie.isExpired()) {
                cookies.removeElementAt(ii);
                ii--;
            }
        }
    }

    synchronized void addCookie(Cookie acookie)
    {
	int csize = cookies.size();
	// A cookie's identity is domain, path and name. A match is replaced in place unless vetoed, so
	// the count does not change.
	for (int ii = 0; ii < csize ; ii++) {
	    Cookie cookie = (Cookie) cookies.elementAt(ii);
	    if (acookie.domain.equals(cookie.domain) &&
		acookie.path.equals(cookie.path) &&
		acookie.name.equals(cookie.name)) {
		if (checkAccept(cookie, acookie)) {
		    cookies.setElementAt(acookie,ii);
		}
		return;
	    }
	}
	if (checkAccept(null, acookie)) {
	    // remove first cookie for insertion
	    // when cookie limit is reached.
	    if (cookies.size() >= maxNumberOfCookies) 
		cookies.removeElementAt(0);
	    cookies.addElement(acookie);
	}
    }

    private boolean checkAccept(Cookie oldCookie, Cookie newCookie) {
	try {
	    this.fireVetoableChange("Cookie", oldCookie, newCookie);
	} catch (PropertyVetoException pe) {
	    return false;
	}
	return true;
    }

    /**
     * Apply all valid cookies to a connection.
     * @param uc Connection to apply cookies to
     */
    protected void applyAllCookies(URL url, URLConnection uc) {
	if (!enabled)
	    return;

	String host = url.getHost();
	if (host == null) 
            return;

	/* We only apply cookies for HTTP stuff! */
        String prot = url.getProtocol();
        if (!(prot.equals("http") || prot.equals("https")))
	    return;

        Vector toAppl = new Vector();
	String path = url.getPath().length() == 0 ? "/" : url.getPath();

	int csize = cookies.size();
        for (int ii = 0; ii < csize; ii++) {
            Cookie cookie = (Cookie) cookies.elementAt(ii);
	    // Expired cookies are skipped here but not removed. The domain is matched, and the
	    // cookie's path must begin the URL's.
	    if (cookie.expires != null &&
		cookie.expires.before(new Date()))
		continue;
            if (domainMatches(host, cookie.domain) && path.startsWith(cookie.path)) {
                toAppl.addElement(cookie);
            }
        }

        if (toAppl.size() < 1)
            return;

        String setcookie = "";
        int fsize = toAppl.size();
	for (int ii=0; ii<fsize; ii++) {
	    Cookie cookie = (Cookie) toAppl.elementAt(ii);
	    if (ii != 0)
		setcookie = (setcookie + "; ");
	    // Builds "a=1; b=2", and each cookie sent is marked as used.
	    setcookie = setcookie + cookie.name + "=" + cookie.value;
	    cookie.use();
	}

	// if connection has already been established,
	// make sure to close it so that new connection
	// is made and setting of cookie get propagated!

	if (((HttpURLConnection)uc).isConnected())
	    ((HttpURLConnection)uc).disconnect();
	uc.setRequestProperty("Cookie", setcookie);
    }

    private static boolean domainMatches(String host, String domain) {
	if (domain == null || domain.length() == 0)
	    return false;
	host = host.toLowerCase();
	domain = domain.toLowerCase();
	if (domain.startsWith("."))
	    return host.endsWith(domain) || host.equals(domain.substring(1));
	return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Write the session and unexpired cookies to out.
     * @return False if cookies are disabled or the writing failed
     */
    public synchronized boolean writeCookies(ObjectOutput out) {
	if (!enabled)
	    return false;
	try {
	    Vector filter = new Vector();
            for (int ii = 0; ii < cookies.size(); ii++) {
                Cookie cookie = (Cookie) cookies.elementAt(ii);
		// Saves session cookies and unexpired ones; expired cookies are left out of the stream.
		if (cookie.expires == null) 
		    filter.addElement(cookie);
		if (cookie.expires != null &&
		    cookie.expires.after(new Date())) 
		    filter.addElement(cookie);
	    }
	    out.writeObject(filter);
	} catch (Exception e) {
	    return false;
        }
	return true;
    }

    public synchronized void readCookies(ObjectInput in) {
	if (!enabled)
	    return;
	try {
	    Vector loaded = (Vector)in.readObject();
	    for (int ii=0; ii < loaded.size(); ii++) {
		// Loaded cookies go through addCookie, so listeners can veto them and the size rules
		// apply. Read errors are ignored, and cookies added before the error stay.
		this.addCookie((Cookie)loaded.elementAt(ii));
	    }
	} catch (Exception e) {
            return;
        }
    }

    /**
     * Register a VetoableChangeListener that listens to acceptance of
     * cookie.
     */
    public void addVetoableChangeListener(VetoableChangeListener vcl) {
        super.addVetoableChangeListener(vcl);
    }
}
