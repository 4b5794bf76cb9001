package ice.storm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class maps incoming image requests from the image: protocol
 * to standard image requests, as a wrapper for standard java.net
 * code.
 *<br>
 * This allows for stopping and reloading an image.
 */
class ImageConnection extends URLConnection {
    private ImageInputStream in;
    private volatile boolean reqStop = false;
    private volatile Thread imageThread;
    private volatile boolean done = false;
    private Viewport theView;
    /**
     * A stream of the real URL's response that is open already, set by the cache
     */
    InputStream opened;
    /**
     * The cache entry of the image, set by the cache
     */
    ImageCache.Entry entry;
    /**
     * A copy of what this connection reads, which the entry keeps when it reads the real URL
     */
    ByteArrayOutputStream copy = new ByteArrayOutputStream();

    /**
     * Registers this connection with its cache entry so stopLoading can reach it. A null real URL,
     * from a stopped entry, yields no data.
     */
    ImageConnection(URL mappedURL) 
    {
        super(mappedURL);
        URL realURL = 
            ImageCache.getInstance().getRealURL(this.url, this);
        this.in = new ImageInputStream(this, realURL);
    }

    /**
     * Interrupts the reading thread. Returns true while the stream is still open, which tells the
     * cache to flush the image before reloading.
     */
    boolean reqToStop() 
    {
        reqStop = true;
        Thread it = imageThread;
        if (it != null && it.isAlive()) {
            it.interrupt();    
        }
        if (done)
            return false;
        return true;
    }

    boolean isStopRequested() 
    {
        return reqStop;
    }

    void inputStreamDone()
    {
        imageThread = null;
        done = true;
    }
    
    public String getContentType()
    {
        // Remembers the first thread that asks, so reqToStop can interrupt it.
        if (imageThread == null)
            imageThread = Thread.currentThread();
        return in.getContentType();
    }

    public void connect() {
        // Does nothing since _this_ connection is not connected.
        // Instead, there is underlying InputStream which is being connected
        // instead.
    }

    public InputStream getInputStream() throws IOException
    {
        if (imageThread == null)
            imageThread = Thread.currentThread();
        return in;
    }
}
