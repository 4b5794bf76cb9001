package ice.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Pools sockets per destination for plain requests while persistence is on. HTTPS requests, and
 * all requests once persistence is off, get a one-shot BasicConnection instead.
 */
public class ConnectionManager {
    
    private static boolean isPersistent = true;
    private static int instancesInUse = 0;
    /**
     * maxInstances is both the per-destination pool cap in getConnection and the global cap in
     * allocateInstance.
     */
    private static int maxInstances = 4;
    private static boolean useLimits = false;
    private static Object instancesLock = new Object();
    private static int so_Timeout = 0;

    private static Object createLock = new Object();
    private static long lastCleanedAt = 0;
    private static int CLEAN_INTERVAL = 10000;    // 10 sec

    static {
        // Properties are read once, at class load. Persistence turns off only for the exact text
        // "false". A non-numeric limit or so_timeout makes class initialization fail with
        // NumberFormatException.
        String value;
        value = System.getProperty("ice.net.persistent");
        if (value == null || !(value.equals("false")))
            isPersistent = true;
        else
            isPersistent = false;

        value = System.getProperty("ice.net.limit");
        if (value != null) {
            // Setting ice.net.limit both switches on the global limit and changes the
            // per-destination pool size.
            useLimits = true;
            maxInstances = Integer.parseInt(value);
        }
        value = System.getProperty("ice.net.so_timeout");
        if (value != null) {
            so_Timeout = Integer.parseInt(value);
        }
    }

    /**
     * Instance method, but it changes a static flag that every manager shares.
     */
    public void setPersistent(boolean ok) {
        isPersistent = ok;
    }
 
    public boolean getPersistent() {
        return isPersistent;
    }
 
    private static Hashtable theConnections = new Hashtable();

    /*
    ** Shared cache of socket connections.
    ** All requests for sockets first go through this
    ** cache, which can then decide to use an idle socket
    ** or, if its using too many sockets to the current
    ** destination, then wait for something to free up
    ** and re-use that.
    */

    public Connection getConnection(URLConnection uc, URL url,
        InetAddress ina, int port) throws IOException
    {
        Socket sk = null;

        /*
        ** HTTPS connections are never kept persistent.
        */
        if (isPersistent && !"https".equals(url.getProtocol())) {
            // every so often walk through the list and clear out
            // anyone who is old
            if (System.currentTimeMillis() - lastCleanedAt > CLEAN_INTERVAL) {
                synchronized(createLock) {
                    lastCleanedAt = System.currentTimeMillis();
                    Enumeration allp = theConnections.keys();
                    while (allp.hasMoreElements()) {
                        String key = (String) allp.nextElement();
                        Vector connects = (Vector) theConnections.get(key);
                        // see if any of these guys have timed out
                        for (int ii = 0; ii < connects.size(); ii++) {
                            checkTimeout(connects);
                        }
                        // Empty vectors are dropped so destinations no longer used do not stay in
                        // the table.
                        if (connects.size() == 0) {
                            theConnections.remove(key);
                        }
                    }
                }
            }
            // createLock is static like theConnections, so it serializes the callers of every
            // manager and the cleaning above.
            synchronized(createLock) {
                String hash = new String(ina.getHostAddress() + ":" + port);
                if (theConnections.containsKey(hash)) {
                    Vector connects =
                        (Vector) theConnections.get(hash);
                    /*
                    ** Remove anything obviously bad
                    */ 
                    checkTimeout(connects);
                    /*
                    ** Find a connection that isn't
                    ** already in use if you can.
                    */
                    if (connects.size() >= maxInstances) {
                        // wait for one of them to come 
                        // free and use it
                        PersistentConnection pc =
                            waitfor(connects, true);
                        // A timed-out connection is swapped for a fresh socket, which keeps the
                        // pool at its cap.
                        if (pc.hasTimedOut()) {
                            connects.removeElement(pc);
                            PersistentConnection nc = new
                                PersistentConnection(
                                HttpURLConnection.cacheMgr,
                                createSocket(ina,port));
                            connects.addElement(nc);
                            return nc;
                        }
                        pc.reInit();
                        return pc;
                    } else {
                        // use one that is free right now, if any
                        PersistentConnection pc =
                            waitfor(connects, false);
                        if (pc == null) {
                            PersistentConnection nc = new
                                PersistentConnection(
                                HttpURLConnection.cacheMgr,
                                createSocket(ina,port));
                            // add it to the set
                            connects.addElement(nc);
                            return nc;
                        } else if (pc.hasTimedOut()) {
                            connects.removeElement(pc);
                            PersistentConnection nc = new
                                PersistentConnection(
                                HttpURLConnection.cacheMgr,
                                createSocket(ina,port));
                            connects.addElement(nc);
                            return nc;
                        }
                        pc.reInit();
                        return pc;
                    }
                } else {
                    // start a new list of connections
                    Vector connects = new Vector();
                    PersistentConnection nc = new
                        PersistentConnection(
                        HttpURLConnection.cacheMgr,
                        createSocket(ina,port));
                    connects.addElement(nc);
                    theConnections.put(hash, connects);
                    return nc;
                }
            }
        } else {
            Socket theSocket = null;
            // Socket creation is delegated to the connection object, so an HTTPS connection builds
            // an SSL or tunnelled socket, not a plain one.
            if (uc instanceof HttpURLConnection) {
                String protocol = url.getProtocol();
                // If the connection class does not match the scheme,
                // open a connection of the matching kind instead.
                String uccl = uc.getClass().getName();
                // Reopens the URL when the connection class does not match the scheme. A port left
                // at the other scheme's default is switched, for example https on 80 becomes 443.
                if (protocol.equals("https") &&
                    !uccl.equals("ice.net.HttpsURLConnection")) {
                    uc = url.openConnection();
                    if (port == 80) {
                        port = 443;
                    }
                } else if (protocol.equals("http") &&
                           !uccl.equals("ice.net.HttpURLConnection")) {
                    uc = url.openConnection();
                    if (port == 443) {
                        port = 80;
                    }
                }
                theSocket = ((HttpURLConnection) uc).createSocket(ina,port);
            } else
                theSocket = createSocket(ina,port);
            return new BasicConnection(HttpURLConnection.cacheMgr,
                theSocket);
        }
    }

        /**
         * The counter is raised before waiting, so the caller counts itself. Every call must be
         * paired with freeInstance, and useLimits should not change between the two, since each
         * checks it separately.
         */
        static void allocateInstance() {
		if (useLimits) {
			synchronized (instancesLock) {
				instancesInUse++;
				// Waiting gives up instancesLock, so that freeInstance can lower the count under
				// it. An interrupt ends the wait, and the thread keeps its interrupt.
				while (instancesInUse > maxInstances) {
					try {
						instancesLock.wait(100);
                                 	} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						break;
					}
				}
 			}
		}
 	}

        static void freeInstance() {
		if (useLimits) {
			synchronized (instancesLock) {
				instancesInUse--;
				instancesLock.notifyAll();
			}
		}
	}

 	public static void setLimits(boolean limits) {
		useLimits = limits;
	}

 	public static void setConnectionLimit(int instances) {
		maxInstances = instances;
	}

    /*
    ** How connections are handled:
    **
    ** - The "theConnections" hash table maps a destination key
    **   (IP address and port) to a vector of all the persistent
    **   connections to that destination.  At most "maxInstances"
    **   connections are kept per destination.
    **
    ** - When a connection is requested for an unknown destination,
    **   a new PersistentConnection is created, placed into a new
    **   vector and returned.
    **
    ** - For a known destination with fewer than "maxInstances"
    **   connections, an idle connection is returned if there is one;
    **   a timed out one is replaced by a new connection, and if none
    **   is idle a new connection is added.
    **
    ** - If the vector is full, we spin waiting for a connection to
    **   become idle or to time out; a timed out connection is replaced
    **   by a new one.
    **
    ** - Every CLEAN_INTERVAL ms all vectors in the hash table are
    **   walked and timed out connections are removed.
    */
    private PersistentConnection [] connectionCache = 
        new PersistentConnection[20];

    // Returns an idle connection if one was found.
    // Returns null if none was idle and waiting was not required.
    private PersistentConnection waitfor(Vector connects, boolean required) {
        // Scans a snapshot of the vector, so connections added after this point are not seen. With
        // required=false it returns at once, possibly null. Interrupts are swallowed.
        PersistentConnection pc = null;

        int number = 0;
        int nump = connects.size();
        if (nump == 0)
            return (null);
        // The scratch array only grows. Slots past nump keep stale entries but are never read.
        if (connectionCache.length < nump) {
            connectionCache = new PersistentConnection[nump];
        }
        for (int ii = 0; ii < nump; ii++) {
            connectionCache[ii] =
                (PersistentConnection) connects.elementAt(ii);
        }
        while (true) {
            for (int ii = 0 ; ii < nump; ii++) {
                // is this one idle?
                if (!connectionCache[ii].isActive()) {
                    pc = connectionCache[ii];
                    return (pc);
                }
            }
            if (!required)
                return (null);
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) { }
            number++;
            // check to see if anyone has timed out
            if (number == 10) {
                for (int ii = 0; ii < nump; ii++) {
                    pc =(PersistentConnection) connects.elementAt(ii);
                    if (pc.hasTimedOut()) {
                        // return it; the caller replaces
                        // timed out connections.
                        return (pc);
                    }
                }
                number = 0;
            }
        }
    }
    // remove any timed out connections from the vector and
    // return how many were removed.
    private int checkTimeout(Vector connects) {
        int cleaned = 0;
        PersistentConnection pc = null;

        for (int ii = 0; ii < connects.size(); ii++) {
            pc = (PersistentConnection) connects.elementAt(ii);
            if (pc.hasTimedOut()) {
                // Remove this from the collection
                // because it timed out and shouldnt be around
                // anymore.
                connects.removeElementAt(ii);
                // Stepping back rechecks the element that shifted into slot ii after the removal.
                ii--;
                cleaned++;
            }
        }
        return (cleaned);
    }
    public CachedInputStream createInputStream( java.net.HttpURLConnection hc,
        CacheManager cm, Connection ic, byte[] data, int offset, int len)
    {
        return (new CachedInputStream(hc,cm,ic,data,offset,len));
    }
    protected Socket createSocket(InetAddress target,int port)
        throws IOException
    {
        Socket s;
        s = new Socket(target,port);
        // A timeout of 0 means reads block indefinitely.
        s.setSoTimeout(so_Timeout);
        
        return (s);
    }
}
