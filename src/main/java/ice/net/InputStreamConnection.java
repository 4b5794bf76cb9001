package ice.net;

import java.io.IOException;
import java.io.InputStream;

/*
** Handles the grunt work of allowing a Connection to be wrapped
** around an InputStream, so that we can read from that stream
** to satisfy future requests.
*/
class InputStreamConnection implements Connection {
    static final int BUFFERSIZE = 32768;

    CachedInputStream theStream;
    InputStream theInStream;
    java.net.HttpURLConnection theConnection;
    CacheManager cacheMgr;
    public InputStreamConnection(InputStream is,
	CacheManager cm)
    {
	theInStream = is;
	cacheMgr = cm;
    }
    /*
    ** When want to load more data, read a chunk from the
    ** wrapped stream and push it into the cached stream.
    */
    public synchronized boolean moreData() throws IOException {
	byte [] data = new byte[BUFFERSIZE];
	int theLength = 0;
	// getInputStream must be called first, and close or disconnect clears the stream again, so
	// moreData throws until it is recreated.
	if (theStream == null) {
	    throw new IOException();
	}
	theLength = theInStream.read(data,0,BUFFERSIZE);
	// A zero-byte read still pushes an empty chunk and reports more data.
	if (theLength != -1) { // not EOF
	    theStream.pushData(data,0,theLength);
	    return true;
	} else
	    return false;
    }

    public void close() throws IOException {
	theInStream.close();
	theStream = null;
    }

    /**
     * Returns one CachedInputStream per connection. Later calls only update theConnection, and the
     * stream keeps the connection it was first built with.
     */
    public InputStream getInputStream(HttpURLConnection hc) throws IOException {
	theConnection = hc;
	// if already created once, just return that
	if (theStream != null) {
	    return theStream;
	}
	// The stream starts with no data; moreData fills it chunk by chunk.
	theStream = new CachedInputStream(theConnection,cacheMgr,
	    this, null, 0, 0);
	return theStream;
    }

    public void disconnect() throws IOException {
	theInStream.close();
	theStream = null;
    }
}
