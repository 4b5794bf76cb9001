/*
 * Caches AWT images by URL with reference counts, so repeat requests share one Image and unused
 * ones are flushed after a timeout. Each new image is created from a private image: URL made by
 * map, and the ImageConnection opened for that URL calls getRealURL to find its entry, learn the
 * real URL and take over any response stream handed in through getImage(url, in). Entries live in
 * a singly linked list and in two Hashtables keyed by URL and by Image, which addEntry and
 * flushImages keep in step. getImage and release move the counts, toUnload tracks entries at zero,
 * and flushImages drops those past dieTime.
 */
package ice.storm;

import ice.util.net.URLStreamHandlerFactory;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class ImageCache {

    private static ImageCache instance;

    /**
     * Only the first instance installed is kept; later calls, and calls after getInstance has
     * built a default, change nothing.
     */
    public static synchronized void setInstance(ImageCache ic) {
        if (instance == null)
            instance = ic;
    }

    public static synchronized ImageCache getInstance() {
        if (instance == null)
            instance = new ImageCache();
        return instance;
    }

    protected int numEntries;
    protected Entry first;
    /**
     * Seconds an unreferenced image survives; zero makes every non-total flush return at once.
     */
    protected int timeout = 30 /* seconds */;
    protected Hashtable urlToEntry;
    protected Hashtable imageToEntry;
    /**
     * Number of entries whose ref is zero; flushImages skips its scan when this is zero.
     */
    private int toUnload;
    private int theCounter;
    private boolean doNotUseImageConnection = false;

    protected ImageCache()
    {
        urlToEntry = new Hashtable();
        imageToEntry = new Hashtable();
        // Registers the handler class for image: URLs, which map relies on.
        URLStreamHandlerFactory.
            addStreamHandler("image", "ice.storm.ImageHandler");
    }
    
    public void setExpire(int seconds)
    {
        timeout = seconds;
    }

    public int getExpire()
    {
        return timeout;
    }

    public void dispose()
    {
        flushImages(true);
    }

    private URL map(URL url)
    {
        if (doNotUseImageConnection)
            return url;
        // Each new image gets a distinct image:N URL, so the third one maps to image:3; if such a
        // URL cannot be built, mapping is turned off for good and real URLs are used.
        theCounter++;
        try {
            return new URL("image:" + theCounter);
        }
        catch (Exception ex) {
            doNotUseImageConnection = true;
            return url;
        }
    }

    URL getRealURL(URL mappedURL, ImageConnection ic)
    {
        synchronized (this) {
            for (Entry entry = first; entry != null; entry = entry.next) {
                // Matched by reference, not by equals.
                if (entry.mapped == mappedURL) {
                    entry.ic = ic;
                    // A stop that came before any connection is remembered: this connection gets
                    // no real URL, and the next getImage flushes the image so it loads again.
                    if (entry.stopped) {
                        entry.flushBeforeReload = true;
                        return null;
                    }
                    // the response that getImage was given serves the first connection
                    ic.opened = entry.in;
                    // Cleared so that a later connection for the same image opens the URL itself
                    // instead of a consumed stream.
                    entry.in = null;
                    ic.entry = entry;
                    return entry.url;
                }
            }
        }
        return null;
    }
    

    public synchronized Image getImage(URL url)
    {
        Entry entry = findEntry(url);
        if (entry == null) {
            URL mapped = map(url);
            // The toolkit is given the mapped URL, so loading goes through ImageConnection.
            Image image = Toolkit.getDefaultToolkit().getImage(mapped);
            if (image == null)
                return null;
            entry = new Entry(image, url, mapped);
            addEntry(entry);
        } else {
            // Asking again clears a pending stop, and an image left part-loaded by a stop is
            // flushed first.
            entry.stopped = false;
            if (entry.flushBeforeReload) {
                entry.flushBeforeReload = false;
                entry.image.flush();
            }
            // Leaving a count of zero takes the entry off the unload count.
            if (entry.ref == 0)
                toUnload--;
        }
        entry.ref++;
        return entry.image;
    }

    /**
     * As getImage(url), for a url whose response is open in the stream in: a new image reads
     * its data from that stream, so that it is not fetched again. A stream that no new image
     * takes is closed.
     */
    public synchronized Image getImage(URL url, InputStream in)
    {
        boolean known = findEntry(url) != null;
        Image image = getImage(url);
        Entry entry = image != null ? findEntry(image) : null;
        // The stream is kept only when this call created the entry and the image reads through a
        // mapped image: URL; otherwise no connection would take it.
        if (!known && entry != null && entry.mapped != url) {
            entry.in = in;
        }
        else {
            try {
                in.close();
            }
            catch (IOException e) {}
        }
        return image;
    }

    public void stopLoading(Image img)
    {
        // Without a live connection only a flag is set, for getRealURL and getImage to act on;
        // with one, reqToStop interrupts it and reports whether a flush is needed before
        // reloading.
        Entry entry = findEntry(img);
        if (entry == null)
            return;
        ImageConnection ic = entry.ic;
        entry.ic = null;
        if (ic != null) {
            entry.flushBeforeReload = ic.reqToStop();
        }
        else {
            entry.stopped = true;
        }
        return;
    }

    public synchronized void release(Image image)
    {
        Entry entry = findEntry(image);
        if (entry != null) {
            entry.ref--;
            if (entry.ref == 0) {
                toUnload++;
                // With timeout 30, an image released at time T becomes flushable at T plus 30000
                // ms unless getImage references it again first.
                entry.dieTime = System.currentTimeMillis() + (timeout*1000);
            }
        }
    }

    public void flushImages(boolean totalFlush)
    {
        // A partial flush has nothing to do when no entry is unreferenced or expiry is turned off.
        if (!totalFlush && (toUnload == 0 || timeout == 0))
            return;
        Vector flush = null;
        synchronized (this) {
            long now = System.currentTimeMillis();
            Entry prev = null;
            Entry entry = first;
            while (entry != null) {
                // A total flush removes every entry whatever its count.
                if ((entry.ref == 0 && entry.dieTime <= now) || totalFlush) {
                    if (flush == null)
                        flush = new Vector();
                    flush.addElement(entry.image);
                    urlToEntry.remove(entry.url);
                    imageToEntry.remove(entry.image);
                    if (prev != null)
                        prev.next = entry.next;
                    else
                        first = entry.next;
                    if (entry.ref == 0)
                        toUnload--;
                    numEntries--;
                }
                else {
                    // prev advances only past kept entries, so unlinking keeps the list joined.
                    prev = entry;
                }
                entry = entry.next;
            }
        }
        // Images are flushed after the lock is released, so the toolkit's work on them does not
        // run while the cache is held.
        if (flush != null) {
            for (int i=0; i<flush.size(); i++) {
                Image img = (Image)flush.elementAt(i);
                img.flush();
            }
        }
    }

    /**
     * One cached image: list link, real and mapped URLs, reference count, expiry time, and the
     * loading state shared with the connection reading it.
     */
    class Entry {
        Entry next;
        Image image;
        URL url;
        int ref;
        Viewport view;
        long dieTime;
        URL mapped;
        ImageConnection ic;
        InputStream in;
        /**
         * What the last connection that read the real URL took
         */
        ByteArrayOutputStream data;
        boolean flushBeforeReload = false;
        boolean stopped = false;

        Entry(Image image, URL url, URL mapped)
        {
            this.image = image;
            this.url = url;
            this.mapped = mapped;
        }
    }

    protected synchronized Entry findEntry(Image image)
    {
        return (Entry)imageToEntry.get(image);
    }

    protected synchronized Entry findEntry(URL url)
    {
        return (Entry)urlToEntry.get(url);
    }

    protected synchronized void addEntry(Entry entry)
    {
        // New entries go to the head of the list.
        entry.next = first;
        first = entry;
        urlToEntry.put(entry.url, entry);
        imageToEntry.put(entry.image, entry);
        numEntries++;
    }

    public synchronized void assignViewToEntry(Viewport theView,
                                               Image theImage)
    {
        ((Entry)imageToEntry.get(theImage)).view = theView;
    }

    public synchronized Viewport getViewfromEntry(URL theURL)
    {
        Entry entry = findEntry(theURL);
        if(null != entry) {
            return entry.view;
        }
        return null;
    }                                              
}
