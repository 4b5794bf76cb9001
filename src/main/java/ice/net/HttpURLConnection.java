package ice.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class HttpURLConnection extends java.net.HttpURLConnection
        implements CacheCallback {

    public final static String PRODUCT_NAME = "ICEsoft-net/1.0a";

    private final static int VERSION_1_0 = 10;
    private final static int VERSION_1_1 = 11;
    private static int HTTPVersion = VERSION_1_1;

	protected String host;
	protected int port;

	protected boolean wasPosted = false;

    private ByteArrayOutputStream cachedOutput;

    // Headers are kept in vectors so that any number of them can be added.
    private Vector headerValues = new Vector();
    /**
     * headerKeys and headerValues run in parallel: the value at index i belongs to the key at
     * index i. Keys are stored lower-case.
     */
    private Vector headerKeys = new Vector();

    private Hashtable requestProperties = new Hashtable();
    /**
     * Shared by all instances. A connection copies it when it is created.
     */
    private static Hashtable defaultRequestProperties = new Hashtable();

    static private DateFormat RFC1123Date;

	protected Proxy currentProxy;

	protected static ProxyManager proxyMgr = null;
	protected static CookieManager cookieMgr = null;
	protected static AuthenticationManager authManager = null;
    protected static CacheManager cacheMgr = null;
    protected static ConnectionManager connectionMgr = new ConnectionManager();

	private boolean endHeaders;

    // set when the status line reports a 400 or 500 error
    private boolean returnedError;

	/**
	* If true, then redirects are followed, otherwise, redirects are returned
	* back to the caller.
	*/
    protected static boolean followRedirects = true;

	private int responseMajorHttpVersion;
	private int responseMinorHttpVersion;

	/**
	* Indicates if HTTP/1.1 connections are to be persistent
	*/
    protected static boolean isPersistent;

	private Connection conn;
	private InputStream inputStream;

    private boolean done = false;
    private boolean badreq = false;
    private Vector fallbackURLs;
    private boolean multipleURLS = false;
	private boolean pendingProxyAuth = false;
    CachedObject theCachedObject;
    private IOException pendingException;
    boolean hasHeader = false;
    int statuslineIndex = -1;


    public static void setCacheManager(CacheManager cacheMgr) {
        HttpURLConnection.cacheMgr = cacheMgr;
    }

    public static void setConnectionManager(ConnectionManager connectionMgr) {
        HttpURLConnection.connectionMgr = connectionMgr;
    }

    public static ConnectionManager getConnectionManager() {
        return connectionMgr;
    }

    public static CacheManager getCacheManager() {
        return cacheMgr;
    }

    public static void setAuthenticationManager(AuthenticationManager authManager) {
		HttpURLConnection.authManager = authManager;
	}
	public static AuthenticationManager getAuthenticationManager() {
		return authManager;
	}
    public static void setCookieManager(CookieManager cookieMgr) {
        HttpURLConnection.cookieMgr = cookieMgr;
    }
    public static CookieManager getCookieManager() {
        return cookieMgr;
    }
    public static void removeCookieManager() {
        cookieMgr = null;
    }


    public boolean usingProxy() {
		if (currentProxy == null) {
			return false;
		} else {
			return true;
		}
	}

    public void setProxy(Proxy proxy) {
        // host and port depend on the proxy, so it cannot change after connecting.
        if (connected) {
            throw new IllegalAccessError("Already connected");
        }
        currentProxy = proxy;
        if (currentProxy == null) {
            host = url.getHost();
            port = (url.getPort() < 0) ? getDefaultPort() : url.getPort();
        } else {
            host = currentProxy.getHost();
            port = currentProxy.getPort();
        }
    }

    public Proxy getProxy() {
		return currentProxy;
	}

	public static ProxyManager getProxyManager() {
		return proxyMgr;
	}

	public static void setProxyManager(ProxyManager manager) {
		proxyMgr = manager;
	}

	public boolean isConnected() {
		return connected;
	}

	public HttpURLConnection(URL url) {
        super(url);

        String agent = System.getProperty("ice.browser.http.agent");
        if (agent == null) {
            agent = System.getProperty("http.agent", PRODUCT_NAME);
        }
        // The user agent comes from ice.browser.http.agent, then http.agent, then PRODUCT_NAME. It
        // goes into the shared defaults, unless setDefaultRequestProperty set one there, so every
        // later connection uses it too.
        if (defaultRequestProperties.get("user-agent") == null) {
            defaultRequestProperties.put("user-agent", agent);
        }

        fixAddress(url);
		// Taken after fixAddress and after the user agent is stored. Each connection gets its own
		// table of the shared defaults at that moment.
		requestProperties = (Hashtable) defaultRequestProperties.clone();

		if (proxyMgr != null) {
			currentProxy = proxyMgr.whatProxy(this.url.getHost());
		}

		if (currentProxy == null) {
			host = this.url.getHost();
			port = (this.url.getPort() < 0) ? getDefaultPort() : this.url
					.getPort();
		} else {
            host = currentProxy.getHost();
            port = currentProxy.getPort();
        }
	}

    /**
     *  Checks the existences of multiple URLs in the given URL.
     *  If there are exists multiple URL, extract them and store into a vector.
     *  Also, select the last URL as the given URL and remove it from the fallback
     *  URL vector.
     *  @param url URL to be checked.
     */
    private void fixAddress(URL url) {
        // check multiple URLs embedded in this URL

        String original;
        original = url.toString();
        int index = original.lastIndexOf("http://");
        // if the index equals to -1, there is no multiple URL.
        int paramIndex = original.indexOf("?");
        // A "?" anywhere turns the splitting off, so a query that carries a URL as a parameter is
        // left alone.
        if (index > 0 && paramIndex == -1) {
            // multiple URLs are embedded in this url
            multipleURLS = true;
            if (fallbackURLs == null) {
                fallbackURLs = new Vector();
            }

            // reset the vector first.
            fallbackURLs.removeAllElements();

            int old = 0;
            index = 0;
            int count = 0;
            while (index != -1) {
                // process the URL
                index = original.indexOf("http://", old + 1);
                if (index != -1) {
                    try {
                        URL u = null;
                        if (old != index) {
                            u = new URL(original.substring(old, index));
                            fallbackURLs.addElement(u);
                        }
                    } catch (Exception e) {
                        // skip parts that are not valid URLs
                    }

                    count++;
                    old = index;
                }
            }
            try {
                // store the latest url also.
                URL u = null;
                u = new URL(original.substring(old, original.length()));
                fallbackURLs.addElement(u);

                // The full joined string is added last. The code below takes it as this.url and
                // removes it from the fallbacks.
                u = new URL(original);
                fallbackURLs.addElement(u);
            } catch (Exception e) {

            }

            // select the last url as the main one.
            this.url = (URL) fallbackURLs.elementAt(
                    fallbackURLs.size() - 1);
            // Now remove it since it is replaced with this.url.
            fallbackURLs.removeElementAt(fallbackURLs.size() - 1);
        }
    }

    private URL removeAnchor(URL url) {
        return url;
    }

    public String getContentType() {
		try {
            if (!connected) {
                getInputStream();
            }
        } catch (IOException io) {
            // The exception is kept for the next getInputStream call, and null is returned.
            pendingException = io;
            return null;
        }
        int index = headerKeys.indexOf("content-type");
        if (index == -1) {
            return null;
        }
        return (String) headerValues.elementAt (index);
	}

	public void connect() throws IOException {
        if (connected) {
            return;
        }

        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkConnect(url.getHost(), url.getPort());
        }

        InetAddress addr = null;

        // connect here.
        if (multipleURLS) {
            // a list of multiple fallback URLS
            boolean resolved = false;
            // The loop ends once a lookup succeeds. On an unknown host, the next fallback is taken
            // from the front of the vector. The exception is rethrown only when none are left.
            while (!resolved) {
                try {
                    addr = InetAddress.getByName(host);
                    resolved = true;
                } catch (UnknownHostException ue) {
                    // should test whether there is more backup URL to use
                    if (fallbackURLs != null && fallbackURLs.size() > 0) {
                        resolved = false;
                        // get the first URL of the fallbackURLs.
                        url = (URL) fallbackURLs.elementAt(0);
                        // Only the host is replaced here. The port keeps the value worked out for
                        // the first URL.
                        host = url.getHost();

                        // now, remove the URL from the fallbackURLs.
                        fallbackURLs.removeElementAt(0);
                    } else {
                        // There is no more backup URLs. Quit here.
                        // throw out the exception.
                        throw ue;
                    }
                }
            }
            // Here addr is the address that resolved. url and host may have moved on to a
            // fallback.
            conn = connectionMgr.getConnection(this, url, addr, port);
        }

        if (!multipleURLS) {
            addr = InetAddress.getByName(host);
            conn = connectionMgr.getConnection(this, url, addr, port);
        }
        // Set once there is a connection: after a failed lookup or socket a later call tries
        // again, and a second call returns at once.
        connected = true;
	}
	Socket createSocket(InetAddress addr, int port)
		     throws IOException {
		return new Socket(addr, port);
	}
    
    protected int getDefaultPort() {
        if (url.getProtocol().equals("https")) {
            return 443;
        } 
        return 80;
    }    

    public void disconnect() {
		try {
			if (conn != null) {
				conn.disconnect();
			}
			// Clearing inputStream makes the next getInputStream send a new request.
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			connected = false;
		} catch (IOException e) {
		}
	}

	/**
	* Methods related to getting and setting a variety of request descriptors
	*/


    public InputStream getInputStream() throws IOException {

        // An IOException saved by getContentType is rethrown here, so the caller still sees it.
        if (pendingException != null)
            throw pendingException;

        Authentication authentication = null;


        int responseCode = 0;
        boolean bail = false;
		int redirectNumber = 0;
		int badRequestNumber = 0;

		// Repeat calls return the same stream. disconnect clears it, so the next call makes a new
		// request.
		if (inputStream != null ) {
			return inputStream;
		}
        if (!doInput) {
            throw new ProtocolException(
                    "Cannot read from URLConnection"
                            + " if doInput=false (call setDoInput(true))");
        }

        do {

            // what, if any, cookies are available?
			if (cookieMgr != null) {
				try {
					cookieMgr.applyAllCookies(url, this);
				} catch (Throwable t) {
				}
			}

			// if we already know about an authentication, then apply it
			if (authManager != null) {
				if (authentication == null) {
                    authentication = authManager
                            .applyAuthentication(url, this);
                    if (authentication != null && authentication.giveUp()){
                    }
                }
				if (authentication != null) {
					// setRequestProperty refuses once connected. So the connection is dropped
					// before Authorization is set.
					if (connected) {
                        disconnect();
                    }
					setRequestProperty("Authorization", authentication
                            .getAuthString());
				}
			}

            Authentication proxyAuthentication = null;

			if (currentProxy != null) {

				// what, if any, proxy authentication is available.
				proxyAuthentication = currentProxy.getProxyAuthentication();
				if (proxyAuthentication != null) {
					// Put in directly: getOutputStream may have connected already, but the
					// request is not written before conn.getInputStream below.
					requestProperties.put("proxy-authorization",
                            proxyAuthentication.getAuthString());
					pendingProxyAuth = true;
				}
			}

			// Ask the cache for a copy of the object
			InputStream in = cacheProcessing();

			// A fresh cached copy is returned without connecting at all.
			if (in != null) {
				return in;
			}

			connect();

			// this call could fill up the header table
			// and the status line
            if (conn != null) {
                inputStream = conn.getInputStream(this);
            }

			// what is our final prize?
			responseCode = this.responseCode;

			// Handle 304 Not_Modified
			if (responseCode == 304 && theCachedObject != null) {

				in = postCacheProcessing();

				// On 304 the cached body and headers are served, reported as 200 OK. Without a
				// cached copy (the caller set If-Modified-Since) the 304 is returned as it is.
				return in;
            }
            // If the status code is 403, throws an exception
            if (responseCode == 403){
                throw new ForbiddenException("Server refuses to serve document");
            }

            if (responseCode == 404) {
                // throw out exception if there is no content type or
                // the content-type of the document is not html.
                int contentTypeIndex =
                        headerKeys.indexOf("content-type");
                if (contentTypeIndex == -1) {
                    throw new URLNotFoundException("Document not found on server");
                }
                // The whole value is compared. A 404 with "text/html; charset=utf-8" throws just
                // like one with no content type.
                if (!"text/html".equalsIgnoreCase((String) headerValues
                        .elementAt(contentTypeIndex))) {
                    throw new URLNotFoundException("Document not found on server");
                }
            }

            // check status code for alternates
            // re-set the URL to the fallback URL instance
            int mask = responseCode / 100;
            // mask is the status class, for example 302 / 100 = 3, so no 3xx code counts as a
            // failure for the fallback URLs.
            if (multipleURLS) {
                // test after the first connect().
                if ((responseCode != 200)
                        && (mask != 3) && (responseCode != 400) &&
                        (fallbackURLs.size() > 0)) {
                    // re-try original URLs (backup)
                    url = (URL) fallbackURLs.elementAt(0);
                    // now remove via the fallbackURLs.
                    fallbackURLs.removeElementAt(0);

                    // Also, need to clear out existing information.
                    headerKeys.removeAllElements();
                    headerValues.removeAllElements();

                    if (proxyMgr != null) {
                        currentProxy = proxyMgr.whatProxy(url.getHost());
                    }
                    if (currentProxy == null) {
                        host = url.getHost();
                        port = (url.getPort() < 0) ? getDefaultPort() :
                                url.getPort();
                    } else {
                        host = currentProxy.getHost();
                        port = currentProxy.getPort();
                    }
                    if (port == -1) {
                        // current URL is HTTP.
                        port = 80;
                    }
                    disconnect();
                    // the loop test sees bail still false, so the fallback is requested
                    continue;
                }
            }
            // Handle 200 OK, with a valid Proxy Authorization
            if ((responseCode == 200) && (pendingProxyAuth)) {
				pendingProxyAuth = false;
				proxyAuthentication.setConfirmed(true);
			}

            // extract any new cookies
			if (cookieMgr != null) {
				cookieMgr.extractAllCookies(url, this);
			}
			
            // A 400 is counted, at most 5 times. The headers are cleared and the connection
            // dropped, and the request is sent again. The sixth 400 is returned with its body.
            if ((responseCode == 400) && (badRequestNumber < 5)) {
                badreq = true;
                badRequestNumber++;
                // and try again

                headerKeys.removeAllElements();
                headerValues.removeAllElements();
                disconnect();
                continue;
            }

            // 304 is left out because it is a cache answer, not a redirect. Redirects are followed
            // only while followRedirects is set.
            if ((responseCode >= 300 && responseCode <= 305
                    && responseCode != 304) && (followRedirects)) {

                String location = getHeaderField("Location");
                // At most 10 redirects are followed. After that, the redirect response itself is
                // returned.
                if (location != null && redirectNumber < 10) {
                    try {
						// Only space, CR and LF are escaped, so a Location with spaces can still
						// be resolved.
						if (location.indexOf(" ") != -1) {
							location = encode(location);
						}
						URL previousURL = url;
						try {
							url = new URL(getURL(), location);
						} catch (MalformedURLException e) {
							// This is a working around for a server error
							try {
								// get the original path
								String orig = url.toString();
								// get the base path
								int endIndex = orig.indexOf("?");
								// This is used only when resolving fails. It keeps the current URL
								// up to its query and its last "/", then appends the location. So
								// ".../dir/page?q=1" with "next" gives ".../dir/next". With no "?"
								// the substring throws, and the first exception is rethrown.
								orig = orig.substring(0, endIndex);
								// get directory and hence fix the URL
								int lindex = orig.lastIndexOf("/");
								String newUrl = orig.substring(0, lindex+1);
								newUrl += location;
								url = new URL(newUrl);
							} catch (Exception ex) {
								throw e;
							}
						}
						// credentials of one server are not sent to another
						if (!sameServer(previousURL, url)) {
							// sameServer compares the scheme, the host (ignoring case) and the
							// effective port. An explicit port 80 on http counts as the same
							// server as no port.
							authentication = null;
							requestProperties.remove("authorization");
							requestProperties.remove("cookie");
						}
                        if (proxyMgr != null) {
                            currentProxy = proxyMgr.whatProxy(url.getHost());
                        }
                        if (currentProxy == null) {
                            host = url.getHost();
                            port = (url.getPort() < 0) ? 
                                getDefaultPort() : url.getPort();
                        } else {
                            host = currentProxy.getHost();
                            port = currentProxy.getPort();
                        }
						// A proxy can report -1. Port 80 is used then.
						if (port == -1) {
							// current URL is HTTP.
							port = 80;
						}
						// Also, need to clear out existing informations
						// parsed
						// from the previous header.
						headerKeys.removeAllElements();
						headerValues.removeAllElements();
						disconnect();

                        // These codes repeat the request as a GET. The buffered body and its
                        // content headers are dropped. Other followed codes keep the method and
                        // the body.
                        if (responseCode == 301 | responseCode == 302 ||
                            (responseCode == 303)) {
                            // these redirects are followed with a GET
                            cachedOutput = null;
                            wasPosted = false;
                            method = "GET";
                            requestProperties.remove("content-length");
                            requestProperties.remove("content-type");
                        }
                        redirectNumber++;
                    } catch (MalformedURLException m) {
                        bail = true;
                    }
                } else {
                    bail = true;
                }
            } else {
                bail = true;
            }

			// On 401 or 407 the failed credentials are dropped and fresh ones extracted. The
			// request is repeated until the authentication gives up.
			if ((responseCode == 401) || (responseCode == 407)) {
				if (authManager != null) {
					authManager.removeBadAuthentication(authentication);
					authentication = authManager.extractAuthentication(url,
                            this);

					// Proxy credentials are stored on the proxy unconfirmed. A later 200 confirms
					// them through pendingProxyAuth.
					if (responseCode == 407 && currentProxy != null) {
                        currentProxy.setProxyAuthentication(authentication);
						authentication.setConfirmed(false);
                    }

					if (authentication.giveUp()) {
						bail = true;
                        authManager.removeAuthentication(authentication);
					} else {
						bail = false;
						headerKeys.removeAllElements();
						headerValues.removeAllElements();
                        disconnect();
					}
					// Proxy credentials go in Proxy-Authorization alone, never to the server. The
					// server's own, if any, are applied again on the next pass.
					if (responseCode == 407 && currentProxy != null) {
						authentication = null;
					}
				}
			} else {
				// the applied authentication worked, so keep it
                if (authentication != null) {
				 	authManager
                            .acknowledgeAuthentication(authentication);
                }
			}

        } while (!bail);

        return inputStream;
    }


    private InputStream cacheProcessing() {
        if (cacheMgr != null) {

            theCachedObject = cacheMgr.getCachedObject(url, this);
            if (theCachedObject != null) {

                // A fresh copy is served from memory. Its headers go through parseHeaderLine, so
                // keys are lower-cased just like network headers.
                if (theCachedObject.isFresh()) {

                    ByteArrayInputStream bas =
                      new ByteArrayInputStream(theCachedObject.data);

                    // populate the headers off of the cached object
                    for (int i = 0; i < theCachedObject.headerKeys.length; i++) {
                        parseHeaderLine(
                            theCachedObject.headerKeys[i] + ":" +
                              theCachedObject.headers[i]);
                    }
                    // set the headers appropriately
                    responseCode = 200;
                    responseMessage = "OK";
                    // so header and content type calls read these, not the network
                    connected = true;

                    return bas;
                } else {
                    // try a get if-modified...
                    String etag = theCachedObject.findHeader("etag");
                    // An ETag is preferred. Without one, If-Modified-Since is used, with an empty
                    // value if the copy has no last-modified header.
                    if (etag != null) {
                        requestProperties.put("if-none-match", etag);
                    } else {
                        String lastModified = 
                            theCachedObject.findHeader("Last-modified");
                        if (lastModified == null) {
                            lastModified = new String("");
                        }
                        requestProperties.put("if-modified-since", lastModified);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Called only after a 304 to a request that cacheProcessing revalidated, so theCachedObject
     * is set.
     */
    private InputStream postCacheProcessing() {
        theCachedObject.setRecieved(System.currentTimeMillis());
        // A 304 need not repeat Last-Modified; the copy then keeps its own.
        Date lastModified = Util.parseDate(getHeaderField("Last-Modified"));
        if (lastModified != null) {
            theCachedObject.setLastModified(lastModified.getTime());
        }

        ByteArrayInputStream bas =
                new ByteArrayInputStream(theCachedObject.data);

        // populate the headers off of the cached object
        for (int i = 0; i < theCachedObject.headerKeys.length; i++) {
            parseHeaderLine(theCachedObject.headerKeys[i] + ":"
                    + theCachedObject.headers[i]);
        }

        // set the headers appropriately
        responseCode = 200;
        responseMessage = "OK";
        return bas;
    }

    /**
     * Spec says if output is used, method must be "POST"
     */
	public OutputStream getOutputStream() throws IOException {
        if (!doOutput) {
            throw new ProtocolException(
                    "cannot write to a URLConnection"
                            + " if doOutput=false - call setDoOutput(true)");
        }

		// The method becomes POST as soon as output is asked for, even if the call then throws.
		method = "POST";

        if (inputStream != null) {
			throw new ProtocolException(
					"Cannot write output after reading input.");
		}

		connect();

        // Repeat calls return the same buffer. It is sent with the request in writeHTTPRequest.
        if (cachedOutput == null) {
            cachedOutput = new ByteArrayOutputStream();
        }

		wasPosted = true;
        return cachedOutput;
    }

	public InputStream getErrorStream() {
        // Returns the stream only after an error status, otherwise null.
        if (endHeaders && connected && returnedError) {
            return inputStream;
        } else {
            return null;
        }
    }

	public void setRequestProperty(String key, String value) {
		if (connected) {
			throw new IllegalAccessError("Already connected");
		}

		// Keys are stored lower-case. Lookups lower-case the key too, so names are
		// case-insensitive.
		requestProperties.put(key.toLowerCase(), value);
	}
    
    public void setRequestProperty(String key, Date date) {
		if (connected) {
			throw new IllegalAccessError("Already connected");
		}

		// the shared format is not safe for threads
		synchronized (RFC1123Date) {
			requestProperties.put(key.toLowerCase(), RFC1123Date.format(date));
		}
	}

	public String getRequestProperty(String key) {
		return (String) requestProperties.get(key.toLowerCase());
	}

    public static void setDefaultRequestProperty(String key, String value) {
        defaultRequestProperties.put(key.toLowerCase(), value);
    }

    public static String getDefaultRequestProperty(String key) {
        return (String) defaultRequestProperties.get(key.toLowerCase());
    }

	public void setIfModifiedSince(long newModified) {
		if (connected) {
			throw new IllegalAccessError("Already connected");
		}

		ifModifiedSince = newModified;
		synchronized (RFC1123Date) {
			setRequestProperty("if-modified-since", RFC1123Date.format(new Date(
                ifModifiedSince)));
		}

	}

	public String getHeaderField(String key) {
        
        // Only connect() is called, not getInputStream(), and an IOException gives null.
        if (!connected) try {
            connect();
        } catch (IOException io) {}

		int index = headerKeys.indexOf(key.toLowerCase());
		if (index > -1) {
			return (String) headerValues.elementAt(index);
        } else {
			return null;
        }
	}

    
	public int getHeaderCount() {
        return headerKeys.size();
    }

	public String getHeaderField(int position) {
        if (position >= headerValues.size()) {
            return null;
        }
			return (String) headerValues.elementAt(position);
		}

	public String getHeaderFieldKey(int position) {
		if (position >= headerKeys.size()) {
			return null;
		}
			return (String) headerKeys.elementAt(position);
		}

	/**
	* Static methods
	*/

	public static void setFollowRedirects(boolean follow) {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
            sm.checkSetFactory();
        }
		followRedirects = follow;
	}

	public static boolean getFollowRedirects() {
		return followRedirects;
	}

	/**
	* Writes the HTTP request to the server.
	*/

    void writeHTTPRequest(OutputStream output) throws IOException {

		// Through a proxy, https is always tunnelled. Other proxied requests are tunnelled only if
		// the proxy says so.
		boolean shoudBeTunneled = false;

		if (currentProxy != null) {
			shoudBeTunneled = currentProxy.isTunneling();

			if (url.getProtocol().equals("https")) {
				shoudBeTunneled = true;
			}
        }

		// Assemble request from URL
        StringBuffer buffer = new StringBuffer();

        // A proxy that does not tunnel needs the full URL in the request line. Everywhere else
        // only the path is sent.
        if (currentProxy != null && shoudBeTunneled == false) {
            String urlString = url.toString();
            urlString = encode(urlString);

            if (HTTPVersion == VERSION_1_0) {
                buffer.append(method + " " + urlString
                        + " " + "HTTP/1.0" + "\r\n");
            } else {
                // assume HTTP 1.1
                buffer.append(method + " " + urlString + " HTTP/1.1" + "\r\n");
            }
        } else {
            String path;
            path = url.getFile();

            // assume that it's an empty request
            if ("".equals(path)) {
                path = "/";
            } else {
        		path = encode(path);
        	}

            // https requests always use an HTTP/1.0 request line, whatever HTTPVersion is.
            if (HTTPVersion == VERSION_1_0 || url.getProtocol().equals("https"))
            {
                // using HTTP 1.0 or HTTPS
                buffer.append(method + " " + path
                        + " " + "HTTP/1.0" + "\r\n");
            } else {
                // assume HTTP 1.1
                buffer.append(method + " " + path + " HTTP/1.1" + "\r\n");
            }
        }

        // The Host header carries the URL's port when it has one.
        buffer.append("host: " + url.getHost()
                + ((url.getPort() < 0) ? "" : ":" + url.getPort()) + "\r\n");
        byte[] outputData = null;

        // set the content header.
		if (cachedOutput != null) {

			outputData = cachedOutput.toByteArray();

			// content-length counts the body only. The CRLF added after the body is not counted. A
			// 10-byte body gives "10", followed by 12 bytes after the blank line.
			requestProperties.put("content-length",
					String.valueOf(outputData.length));

			if (requestProperties.get("content-type") == null) {
				String guessedType = URLConnection
						.guessContentTypeFromStream(new ByteArrayInputStream(
								outputData));
				if (guessedType != null)
					requestProperties.put("content-type", guessedType);
			}
		}

		// These steps run in order. HTTP/1.1 without persistence asks for Close, and https always
		// gets Close. Keep-Alive is set only for persistent non-https requests, on
		// Proxy-Connection when a proxy is used.
		if (HTTPVersion != VERSION_1_0) {
            if (!isPersistent) {
                requestProperties.put("Connection", "Close");
            }
        }

		if(url.getProtocol().equals("https")) {
			// always set to close
			requestProperties.put("Connection", "Close");
		}

        if (isPersistent && !url.getProtocol().equals("https")) {
            if (currentProxy != null) {
                requestProperties.put("Proxy-Connection", "Keep-Alive");
            } else {
                requestProperties.put("Connection", "Keep-Alive");
            }
        }
		// we always get accept anything, since we typically deal with
		// objects.
		requestProperties.put("Accept", "*/*");

        // Hashtable order is not defined, so headers may be sent in any order.
        for (Enumeration e = requestProperties.keys(); e.hasMoreElements();) {
            // CR and LF become spaces, so a key or value cannot begin a new header line.
            String key = stripLineBreaks((String) e.nextElement());
			String value = stripLineBreaks(
					(String) requestProperties.get(key));

			// The cookie key is written as "Cookie". All other keys go out as stored, mostly
			// lower-case.
			if (key.equals("cookie")) {
				buffer.append("Cookie: " + value + "\r\n");
			} else {
				buffer.append(key + ": " + value + "\r\n");
			}
		}

		buffer.append("\r\n");
        byte request[];

		// The headers are encoded with the platform default charset.
		request = buffer.toString().getBytes();

        if (cachedOutput != null) {
			byte temp[] = request;
			request = new byte[temp.length + outputData.length + 2];

			System.arraycopy(temp, 0, request, 0, temp.length);
			System.arraycopy(outputData, 0, request, temp.length,
					outputData.length);

			// terminate the body with CRLF
			request[request.length - 2] = (byte) '\r';
			request[request.length - 1] = (byte) '\n';
		}

        output.write(request, 0, request.length);
	}

	public boolean wasPosted() {
		return wasPosted;
    }

    /**
     * Parses the status line; it is stored like the other header lines,
     * under the key "statusline".
     */
	void parseStatusLine(String line) throws ProtocolException {

        if (!(line.startsWith("HTTP/"))) {
            throw new ProtocolException("Wrong status line: http version" +
                    " missing");
        }

        char bite;
        int index = 5;
        int majorVersion = 0;
        int minorVersion = 0;

		// The version digits are added up one by one. "HTTP/1.1 404 Not Found" gives major 1,
		// minor 1, code 404 and message "Not Found".
		while (Character.isDigit(bite = line.charAt(index++))) {
			majorVersion = majorVersion * 10
                + Integer.parseInt(new Character(bite).toString());
		}
		responseMajorHttpVersion = majorVersion;

		if (bite != '.') {
            throw new ProtocolException("Wrong status line: wrong http version");
        }

        while (Character.isDigit(bite = line.charAt(index++))) {
            minorVersion = minorVersion * 10
                + Integer.parseInt(new Character(bite).toString());
        }
        responseMinorHttpVersion = minorVersion;

        if (bite != ' ') {
            throw new ProtocolException("Wrong status line: wrong http version");
        }

        responseCode = 0;

        try {
            bite = line.charAt(index++);
            responseCode = responseCode + Integer.parseInt(
                    new Character(bite).toString()) * 100;

            // This is tested when only the hundreds digit has been added. So any 4xx or 5xx sets
            // returnedError; for example 404 is still 400 at this point.
            if (responseCode == 400 ||
                responseCode == 500) {
                returnedError = true;
            }

            bite = line.charAt(index++);
            responseCode = responseCode + Integer.parseInt(
                    new Character(bite).toString()) * 10;

            bite = line.charAt(index++);
            responseCode = responseCode + Integer.parseInt(
                    new Character(bite).toString());

        } catch (NumberFormatException e) {
            throw new ProtocolException("Wrong status line: wrong satus code");
        }

        // The space after the code is checked only when more than one character follows. "HTTP/1.1
        // 200" is accepted and gives an empty message.
        if (line.length() > index + 1) {
            bite = line.charAt(index++);
            if (bite != ' ') {
                throw new ProtocolException(
                        "Wrong status line: wrong status code");
            }
        }

        responseMessage = line.substring(index, line.length()).trim();
        // The status line always sits under the key "statusline". A later status line overwrites
        // that slot. Once the lists have been cleared, it is added again and its index is looked
        // up afresh.
        if (hasHeader && headerKeys.size() > 0) {
            headerValues.setElementAt(line, statuslineIndex);
        } else {
            // this is first value
            headerKeys.addElement("statusline");
            headerValues.addElement(line);
            hasHeader = true;
            statuslineIndex = headerKeys.indexOf("statusline");
        }
    }
    /**
     * Parses a "key: value" header line and adds it to the header list.
     */
	public boolean parseHeaderLine(String nextLine) {
        boolean b = false;
        int colon = nextLine.indexOf(":");

        // The line is split at the first colon, so values may contain colons. A line with no
        // colon, or starting with one, is ignored and false is returned.
        if (colon > 0) {
            if (checkHeaderValidity(
                    nextLine.substring(0, colon).trim().toLowerCase(),
                    nextLine.substring(colon + 1).trim())) {
				headerKeys.addElement(nextLine.substring(0, colon).trim()
						.toLowerCase());

				headerValues.addElement(nextLine.substring(colon + 1)
						.trim());
			}
			b = true;
		}
		return b;
    }

    /*
     * A repeated Content-Type header replaces the earlier one.
     */
    private boolean checkHeaderValidity(String nextLineKey
            , String nextLineValue) {
        // A repeated content-type replaces the earlier value. Other repeated keys are appended,
        // and getHeaderField(String) returns the first one.
        if ("content-type".equalsIgnoreCase(nextLineKey)
                && headerKeys.indexOf("content-type") != -1) {
            int k = headerKeys.indexOf("content-type");
            int v = headerValues.indexOf(getHeaderField("content-type"));
            headerKeys.setElementAt(nextLineKey, k);
            headerValues.setElementAt(nextLineValue, v);
            return false;
        }
        return true;
    }

	public static void hidden_addCookie(URL url, String str) {
		if (cookieMgr != null) {
			Cookie cookie = Cookie.parseFromString(url, str);
			if (cookie != null) {
				cookieMgr.addCookie(cookie);
			}
		}
	}

	/**
	 * Only space, CR and LF are escaped. "a b" becomes "a%20b", and '%' is left as it is.
	 */
	private static String encode(String url) {

		int length = url.length();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			char c = url.charAt(i);

			if (c == ' ') {
				sb.append("%20");
			} else if (c == '\r') {
				sb.append("%0D");
			} else if (c == '\n') {
				sb.append("%0A");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The string is returned unchanged when it holds no line break.
	 */
	private static String stripLineBreaks(String s) {
		if (s.indexOf('\r') == -1 && s.indexOf('\n') == -1) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sb.append((c == '\r' || c == '\n') ? ' ' : c);
		}
		return sb.toString();
	}

	private static boolean sameServer(URL a, URL b) {
		int portA = (a.getPort() < 0) ? a.getDefaultPort() : a.getPort();
		int portB = (b.getPort() < 0) ? b.getDefaultPort() : b.getPort();
		return a.getProtocol().equalsIgnoreCase(b.getProtocol())
				&& a.getHost().equalsIgnoreCase(b.getHost())
				&& portA == portB;
	}

    static {

        // Only "1.0" and "1.1" are recognised. Any other value leaves HTTP/1.1.
        String httpV = System.getProperty("ice.net.httpVersion");
        if (httpV != null) {
            // ignore other values
            if (httpV.equals("1.0")) {
                HTTPVersion = VERSION_1_0;
            } else if (httpV.equals("1.1")) {
                HTTPVersion = VERSION_1_1;
            }
        }

        // For GMT time format
        RFC1123Date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
                new Locale("en", "US"));
        // The US locale and GMT make the day and month names English, and all times GMT.
        RFC1123Date.setTimeZone(TimeZone.getTimeZone("GMT"));

        // This is read once, when the class loads, from the initial ConnectionManager. Calling
        // setConnectionManager later does not change it.
        isPersistent = connectionMgr.getPersistent();
    }
}
