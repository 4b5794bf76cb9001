/*
 * Supplies the bytes of a mapped image: connection, opening the source on the first call that
 * needs data. Every read path calls checkRealIn and then checks the connection's stop flag,
 * closing the source and signalling end of data once a stop is requested. Bytes read are appended
 * to the connection's copy, which checkRealIn makes the cache entry's data, so a later
 * reproduction of a fully decoded image can be fed from memory.
 */
package ice.storm;

import ice.util.ICEException;

import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Input stream for the image: protocol which lazily opens the real
 * image URL and ends the data once a stop has been requested.
 */
class ImageInputStream extends InputStream {

    private ImageConnection ic;
    private URL realURL;
    private InputStream realIn;
    private URLConnection realUC;

    ImageInputStream(ImageConnection ic, URL realURL)
    {
        this.ic = ic;
        this.realURL = realURL;
    }

    private void checkRealIn() throws IOException
    {
        // realURL is null when getRealURL found no entry or a pending stop, and the stream is then
        // empty.
        if (realIn == null) {
            if (realURL != null) {
                // After a stop nothing is opened, so callers see end of data.
                if (ic.isStopRequested()) {
                    return;
                }
                // The toolkit can produce a complete image again (a drawImage that races the end
                // of its decoding does): that production reads again what the last connection
                // read, not the network
                ImageCache.Entry entry = ic.entry;
                // ALLBITS means the image has been decoded completely before, so its saved bytes
                // are replayed.
                if (entry.data != null && (Toolkit.getDefaultToolkit().checkImage(entry.image,
                        -1, -1, null) & ImageObserver.ALLBITS) != 0) {
                    realIn = new ByteArrayInputStream(entry.data.toByteArray());
                    return;
                }
                // From here on, this connection's copy is what the entry keeps.
                entry.data = ic.copy;
                // A response handed to the cache with getImage(url, in) is used once instead of a
                // new request.
                if (ic.opened != null) {
                    realIn = ic.opened;
                    ic.opened = null;
                    return;
                }
                realUC = realURL.openConnection();
                realIn = realUC.getInputStream();
            }
        }
    }

    private void closeRealIn() throws IOException
    {
        if (realIn != null) {
            realIn.close();
            realIn = null;
        }
        realUC = null;
    }

    String getContentType()
    {
        try {
            checkRealIn();
            // Only a connection opened here has a content type; replayed data or a handed-in
            // stream yields null.
            if (realUC != null) {
                return realUC.getContentType();
            }
        }
        catch (IOException ie) {}
        return null;
    }
    
    public void close() throws IOException
    {
        closeRealIn();
        // Marks the connection done, so a later reqToStop reports that no flush is needed.
        ic.inputStreamDone();
    }

    public int read() throws IOException
    {
        checkRealIn();
        if (ic.isStopRequested()) {
            closeRealIn();
            return -1;
        }
        if (realIn != null) {
            int c = realIn.read();
            // Only real bytes are copied, never the -1 end marker.
            if (c >= 0)
                ic.copy.write(c);
            return c;
        }
        return -1;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        checkRealIn();
        if (ic.isStopRequested()) {
            closeRealIn();
            return -1;
        }
        try {
            if (realIn != null) {
                int n = realIn.read(b, off, len);
                if (n > 0)
                    ic.copy.write(b, off, n);
                return n;
            }
        } catch (IOException ie){
            // Problem code 2 is reported on the viewport that owns the image: its stored content
            // loader gets the exception, loading of that view is stopped, and a contentLoading
            // change with value error is fired; the exception is rethrown in every case.
            if (ie instanceof ICEException) {
                ICEException iceexception = (ICEException) ie;
                if (iceexception.problem == 2){
                    // report the error on the content loader of the view
                    // so that the user is notified. 
                    
                    Viewport theView  = 
                        ImageCache.getInstance().getViewfromEntry(realURL);
                    Pilot thePilot = theView.getPilot();
                    ContentLoader cl = ((DefaultPilotContext)
                                        thePilot.getPilotContext()).storedCl;
                    cl.setException(iceexception);
                    // need to stop this image from loading as well.
                    if (((DefaultPilotContext)thePilot.getPilotContext()).base != null) {
                        ((DefaultPilotContext)thePilot.getPilotContext()).base.stopLoading(theView.getId());
                    }

                    thePilot.getPilotContext().firePropertyChange("contentLoading",
                                                                  cl, "error");
                }
            } 
            throw ie;
        }
        return -1;
    }

    public long skip(long n) throws IOException
    {
        checkRealIn();
        if (ic.isStopRequested()) {
            closeRealIn();
            return 0;
        }
        if (realIn != null) {
            return realIn.skip(n);
        }
        return 0;
    }

    public int available() throws IOException
    {
        checkRealIn();
        // After a stop the source is closed and nothing is reported as available.
        if (ic.isStopRequested()) {
            closeRealIn();
            return 0;
        }
        if (realIn != null) {
            return realIn.available();
        }
        return 0;
    }

}
