package ice.storm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * One request for content: its URL, type, POST data and referer. The connection is opened, and
 * the response asked for, when first needed. A failure to connect is kept as the loader's
 * exception instead of being thrown.
 */
public class ContentLoader {

    private URL url;
    private String contentType;
    private URLConnection connection;
    private InputStream inputStream;
    private Exception exception;
    private byte[] postData;
    private String postContentType;
    private String referer;

    /**
     * Resolves the location against the base, which may be null.
     */
    ContentLoader(URL base, String contentType, String location)
	throws MalformedURLException {
	this(new URL(base, location), contentType);
    }

    /**
     * A null content type is taken from the connection.
     */
    public ContentLoader(URL url, String contentType) {
	this.url = url;
	this.contentType = contentType;
    }

    public URL getURL() {
	return url;
    }

    public String getLocation() {
	return url.toExternalForm();
    }

    /**
     * The type given, or the one the connection reports, or the one the file name suggests.
     * Never null.
     */
    public String getContentType() {
	if (contentType == null) {
	    connect();
	    if (connection != null)
		contentType = connection.getContentType();
	    if (contentType == null || contentType.equals("content/unknown"))
		contentType = URLConnection.guessContentTypeFromName(url.getFile());
	    if (contentType == null)
		contentType = "content/unknown";
	}
	return contentType;
    }

    public InputStream getInputStream() throws IOException {
	connect();
	if (exception instanceof IOException) throw (IOException) exception;
	return inputStream;
    }

    private synchronized void connect() {
	if (connection != null || exception != null) return;
	try {
	    URLConnection c = url.openConnection();
	    if (referer != null)
		c.setRequestProperty("Referer", referer);
	    if (postData != null) {
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", postContentType);
		OutputStream out = c.getOutputStream();
		out.write(postData);
		out.close();
	    }
	    // the response is asked for here: some connections read its headers only then
	    inputStream = c.getInputStream();
	    connection = c;
	    // after a redirect, the URL of the response
	    url = c.getURL();
	} catch (Exception e) {
	    exception = e;
	}
    }

    /**
     * Closes the stream of the response, if it is open, so that a read blocked on it ends.
     */
    void close() {
	try {
	    if (inputStream != null) inputStream.close();
	} catch (IOException e) {
	}
    }

    public Exception getException() {
	return exception;
    }

    public void setException(Exception exception) {
	this.exception = exception;
    }

    byte[] getPostData() {
	return postData;
    }

    public void setPostData(String contentType, byte[] data) {
	postContentType = contentType;
	postData = data;
    }

    /**
     * The body is read at once and sent as POST data is.
     */
    public void setPostStream(String contentType, InputStream data) {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	try {
	    byte[] b = new byte[4096];
	    int n;
	    while ((n = data.read(b)) > 0) out.write(b, 0, n);
	} catch (IOException e) {
	    exception = e;
	}
	setPostData(contentType, out.toByteArray());
    }

    public void setReferer(String referer) {
	this.referer = referer;
    }
}
