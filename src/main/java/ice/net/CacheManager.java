package ice.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** 
 * Object designed to accept Cached Objects and manage and rank them
 */
public class CacheManager
{
    /**
     * theCaches looks a cache up by name; theCachesP holds the same caches in priority order, with
     * index 0 the best. addCache and removeCache keep both in step.
     */
    Hashtable theCaches = new Hashtable ();
    Vector theCachesP = new Vector ();
    boolean useCache = false;
    /**
     * -1 means the skew has not been measured yet. prepareObject sets it once, from the first
     * response that has a Date, and every later object reuses it.
     */
    long clockskew = -1;
    /**
     * Flash content is never cached. Otherwise the limit is the head cache's max size, cast to
     * int, and 0 when no cache is registered.
     */
    int getMaxCacheable (URLConnection urlCallback)
    {
        String type = urlCallback.getContentType ();
        if (type != null && type.equalsIgnoreCase ("application/x-shockwave-flash"))
            return 0;
        if (theCachesP.size () > 0)
        {
            Cache c = (Cache) theCachesP.elementAt (0);
            return (int) c.getMaxSize ();
        }
        return 0;
    }

    /**
     * Returns the cache for the given priority
     * @param priority The priority of the desired cache
     * @return The cache object requested or null on failure 
     */
    public Cache getCache (int priority)
    {
        if ((priority >= 0) && (priority < theCachesP.size ()))
            return (Cache) theCachesP.elementAt (priority);

        return null;
    }

    /**
     * Add a cache to the Cache Manager; caches are ranked in the order they are added
     * @param p The cache object that is being submitted, must have best priority first
     */
    public void addCache (Cache p)
    {
        // Priority is the position of addition, so the first cache added is the one promoted hits
        // and evictions start from.
        p.setManager (this);
        theCaches.put (p.getName (), p);
        theCachesP.addElement (p);
    }

    /**
     * Removes a cache from the CacheManager's managment
     * @param p The name of the cache to be removed.
     * @return The cache that has been removed
     */
    public Cache removeCache (String p)
    {
        Cache c = (Cache) theCaches.get (p);
        theCaches.remove (p);
        // Every cache added after the removed one moves up one priority.
        theCachesP.removeElementAt (getPriority (c));
        return c;
    }

    /**
     * Gets the priority of the given cache by searching for it in the cache list
     * @param c The cache being searched for.
     * @return The cache of priority of the given cache, -1 on failure
     */

    public int getPriority (Cache c)
    {
        // Caches are matched by name, not identity.
        if (c == null)
            return -1;

        String s = c.getName ();
        int size = theCachesP.size ();

        for (int i = 0; i < size; i++)
        {
            if (s.equals (((Cache) theCachesP.elementAt (i)).getName ()))
                return i;

        }

        return -1;
    }

    /*
     * Gets the cache by its unique name
     */
    public Cache getCache (String p)
    {
        return (Cache) theCaches.get (p);
    }

    /*
     * Turn the caching on or off
     */
    public void useCache (boolean f)
    {
        useCache = f;
    }

    /*
     * Check if the cache is turned on
     */
    public boolean isCacheOn ()
    {
        return useCache;
    }

    /*
     * Clear the cache identified by the given name
     */
    public boolean clearCache (String p)
    {
        if (!theCaches.containsKey (p))
            return false;

        Cache c = (Cache) theCaches.get (p);
        c.clear ();
        return true;
    }

    /*
     * Clears all the caches that are being managed
     */
    public void clearAllCaches ()
    {
        for (Enumeration e = theCaches.elements (); e.hasMoreElements ();)
        {
            Cache c = (Cache) e.nextElement ();
            c.clear ();
        }

    }

    /**
     * Causes the cache to remove all the expired entries and defragment the cache as needed
     * @param p The name of the cache to defragment
     * @return true if the operation was successful, false otherwise
     */
    public boolean clearExpired (String p)
    {
        if (!theCaches.containsKey (p))
            return false;

        Cache c = (Cache) theCaches.get (p);
        c.clearExpired ();
        return true;
    }

    /**
     * Causes every managed cache to remove its expired entries
     */

    public void clearAllExpired ()
    {
        for (Enumeration e = theCaches.elements (); e.hasMoreElements ();)
        {
            Cache c = (Cache) e.nextElement ();
            c.clearExpired ();
        }

    }

    protected void removeURL (URL p)
    {
        for (Enumeration e = theCaches.elements (); e.hasMoreElements ();)
        {
            Cache c = (Cache) e.nextElement ();
            c.delete (p.toString (), false);
        }

    }

    /*
     * Gets the given CachedObject from this CacheManager
     * Sends it to the Cache at the head of the list and deletes it from the cache that it was in
     */
    CachedObject getCachedObject (URL id, CacheCallback callback)
    {
        String theId = id.toString ();
        Object ret = null;
        String hitTest = callback.getRequestProperty ("Cache-Control".toLowerCase ());
        if (hitTest == null) hitTest = callback.getRequestProperty ("Pragma".toLowerCase ());
        if ((hitTest == null) || (!"no-cache".equalsIgnoreCase (hitTest)))
        {
            boolean found = false;

            int p = 0;
            int priority = -1;
            Cache temp = null;

            // The fragment is dropped so the id matches the keys prepareObject stores, which are
            // also cut at '#'.
            if (theId.indexOf ('#') != -1)
                theId = theId.substring (0, theId.indexOf ('#'));

            int size = theCachesP.size ();
            for (p = 0; p < size; p++)
            {
                temp = (Cache) theCachesP.elementAt (p);

                // A cache that claims the id but returns null does not end the search; lower
                // caches are still tried.
                if (temp.has (theId))
                {
                    ret = temp.get (theId);

                    if (ret != null)
                    {
                        priority = p;
                        found = true;
                        break;
                    }

                }

            }

            // A hit below the head cache is moved into the head cache, so repeat requests are
            // served from priority 0. A hit in cache 0 stays put.
            if (priority > 0)
            {
                temp.delete (theId, false);
                p = getPriority (temp);

                temp = (Cache)theCachesP.elementAt (0);
                temp.submit ((CachedObject) ret);
            }

            if (!found)
                return null;

        }
        else
            removeURL (id);

        return (CachedObject) ret;
    }

    /*
     * Returns the content from the cache as an InputStream
     * This is also where the the CacheCallback gets updated with the cached headers.
     */

    public InputStream getCachedContent (URL id, CacheCallback callback)
    {
        // On a hit the stored headers are replayed into the callback as "key:value" lines before
        // the body stream is returned.
        CachedObject data = getCachedObject (id, callback);
        if (data == null)
            return null;

        ByteArrayInputStream bais = new ByteArrayInputStream (data.data);

        for (int i = 0; i < data.headerKeys.length; i++)
            callback.parseHeaderLine (data.headerKeys[i] + ":" + data.headers[i]);

        return bais;
    }

    /*
     * Submit the object to the cache or reject if it is too big for any cache to hold
     */
    public synchronized void submit (byte[] data, java.net.HttpURLConnection source)
    {
        if( useCache )
        {
           // The object is built before the filters below run, so they can inspect its headers.
           CachedObject toSubmit = prepareObject (data, source);
           int response_code = 0;
           try 
           {
               // If the response code cannot be read it stays 0, and only the later checks can
               // reject the object.
               response_code = source.getResponseCode();
           } 
           catch( Exception ex ) 
           {
           }
           if ((source.getRequestMethod ().equalsIgnoreCase ("post")) ) 
               return;

           if (response_code == 401)
               return;

           // URLs with a query string are never stored.
           if (source.getURL ().getFile ().indexOf ('?') != -1)
               return;

           // headerPresent needs the whole header value to equal the directive, so a combined
           // value such as "no-cache, no-store" does not match.
           if (headerPresent (toSubmit, "Pragma", "no-cache"))
               return;

           if (headerPresent (toSubmit, "cache-control", "no-cache"))
               return;

           if (headerPresent (toSubmit, "cache-control", "no-store"))
               return;

           if (headerPresent (toSubmit, "cache-control", "private"))
               return;

           if (headerPresent (toSubmit, "cache-control", "must-revalidate"))
               return;

           int size = theCachesP.size ();
           Cache p = null;
           int dataSize = calculateSize (toSubmit);
           boolean submitted = false;
           // The first cache in priority order whose max size is strictly larger than the object
           // takes it. If none is large enough, the object is dropped.
           for (int i = 1; (i <= size) && (!submitted); i++)
           {
               p = (Cache) theCachesP.elementAt (i - 1);
   
               if (p.getMaxSize () > dataSize)
               {
                   p.submit (toSubmit);
                   submitted = true;
               }
   
           }
       }
    }

    private boolean headerPresent (CachedObject data, String key, String value)
    {
        for (int i = 0; i < data.headerKeys.length; i++)
            if ((data.headerKeys[i].equalsIgnoreCase (key)) && (data.headers[i].equalsIgnoreCase (value)))
                return true;

        return false;
    }

    public void status ()
    {
        for (Enumeration e = theCaches.elements (); e.hasMoreElements ();)
        {
            Cache c = (Cache) e.nextElement ();
            System.out.println ("Cache is " + c.getName () + " Max" + c.getMaxSize () + " Used " + c.getCurrentSize ());
        }

    }

    public boolean isExpired (CachedObject object)
    {
        if (object != null)
        {
            // The max-age header is parsed as a decimal long of seconds and compared in
            // milliseconds. A non-numeric value throws NumberFormatException.
            String maxage = object.findHeader ("max-age");
            long mage = 0;
            if (maxage == null)
                mage = -1;
            else
                mage = new Long (maxage).longValue () * 1000;
            return testExpired (object.expires, object.recieved, object.lastModified, mage);
        }
        else
            return true;
    }

    public boolean isExpired (long expire, long rec, long lm, long mage)
    {
        return testExpired (expire, rec, lm, mage);
    }

    /**
     * A receipt time before the last-modified time counts as fresh. An explicit expiry, and else a
     * max-age in milliseconds, decides on its own.
     */
    private boolean testExpired (long expire, long rec, long lm, long mage)
    {

        if (rec < lm)
            return false;

        if (expire != -1)
            if (expire > System.currentTimeMillis ())
                return false;
            else
                return true;
        else
        {
            if (mage != -1)
                if (System.currentTimeMillis () - rec > mage)
                    return true;
                else
                    return false;

            // Heuristic lifetime equals the age the document had when it was received. With no
            // Last-Modified header, lm is 86,000,000 ms before receipt, so the object expires
            // about 23.9 hours after receipt.
            if (System.currentTimeMillis () - rec > (rec - lm))
                return true;
            else
                return false;

        }

    }

    /*
     * Takes the byte array being submitted and strips out the headers and contructs
     * a CachedObject to hand to the first usable cache
     */
    private final CachedObject prepareObject (byte[] data, java.net.HttpURLConnection source)
    {

        int i = 0;

        // Field 0 of an HttpURLConnection is the status line, so it is skipped and the arrays hold
        // the i - 1 entries from index 1. At least that one field must exist.
        while (source.getHeaderField (i) != null)
            i++;

        String[] keys = new String[i - 1];
        String[] values = new String[i - 1];

        for (i = 0; i < keys.length; i++)
        {
            keys[i] = source.getHeaderFieldKey (i + 1);
            values[i] = source.getHeaderField (i + 1);
        }

        CachedObject ret = new CachedObject ();
        ret.url = source.getURL ().toString ();
        if (ret.url.indexOf ('#') != -1)
        {
            int loc = ret.url.indexOf ('#');
            ret.url = ret.url.substring (0, loc);
        }

        ret.data = data;
        ret.headerKeys = keys;
        ret.headers = values;
        ret.lastAccessed = 0;

        // -1 marks the skew as unmeasured, so a measured skew of exactly -1 is stored as 0 to keep
        // it from being measured again. A response without a Date leaves it unmeasured.
        Date date = clockskew == -1 ? Util.parseDate (ret.findHeader ("Date")) : null;
        if (date != null)
        {
            clockskew = System.currentTimeMillis () - date.getTime ();
            if (clockskew == -1)
                clockskew += 1;
        }

        ret.skew = clockskew;
        ret.recieved = System.currentTimeMillis ();

        String field = ret.findHeader ("last-modified");

        // A missing Last-Modified defaults to 86,000,000 ms before receipt. An unparseable one
        // becomes -1.
        if (field == null)
            ret.lastModified = ret.recieved - 86000000L;
        else
        {
            ret.lastModified = -1;
            Date lm = Util.parseDate (field);
            if (lm != null)
                ret.lastModified = lm.getTime ();
        }

        field = ret.findHeader ("Expires");
        // An unparseable Expires is treated like a missing one.
        if (field == null)
            ret.expires = -1;
        else
        {
            ret.expires = -1;
            Date exp = Util.parseDate (field);
            if (exp != null)
                ret.expires = exp.getTime ();
        }

        field = ret.findHeader ("max-age");
        // max-age counts seconds and is kept in milliseconds. One that is no number is treated
        // like a missing one.
        if (field == null)
            ret.maxAge = -1;
        else
        {
            ret.maxAge = -1;
            try
            {
                ret.maxAge = Long.parseLong (field.trim ()) * 1000;
            }
            catch (NumberFormatException e)
            {
            }
        }

        return ret;
    }

    /*
     * This takes the proposed deleted object and the cache that own it and sends
     * it to the next cache where it may take root.
     */
    public void wasDeleted (CachedObject deleted, Cache p)
    {

        // An object evicted from cache p is offered to the next lower-priority cache. Evictions
        // from the last cache are discarded.
        int position = getPriority (p) + 1;

        if (position < theCachesP.size ())
        {
            Cache c = (Cache) theCachesP.elementAt (position);
            position = getPriority (p);
            if (position < theCachesP.size () - 1)
            {
                c = (Cache) theCachesP.elementAt (position + 1);
                c.submit (deleted);
            }
        }

    }

    /*
     * Helper function that strips the query and the fragment from the URL.
     */
    private static String stripLoc (URL s)
    {
        String u;
        u = s.toExternalForm ();
        int loc = u.indexOf ('?');
        if (loc > 0)
            u = u.substring (0, loc);
        loc = u.indexOf ('#');
        if (loc > 0)
            u = u.substring (0, loc);
        return u;
    }

    /*
     * Size of the data plus two bytes per header value character
     */
    private static int calculateSize (CachedObject p)
    {
        // Header keys are not counted. A 1000-byte body with values "text/html" and "123" gives
        // 1000 + 2 * (9 + 3) = 1024.
        int ret = 0;
        int i;
        ret += p.data.length;

        for (i = 0; i < p.headers.length; i++)
            ret += p.headers[i].length () * 2;

        return ret;
    }

}
