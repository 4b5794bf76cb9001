package ice.net;

/**
 * What the CacheManager needs from the connection it serves: the request's cache
 * directives, and a place to replay the headers of a cached copy.
 */
public interface CacheCallback {

	public String getRequestProperty(String key);

	public boolean parseHeaderLine(String line);
}
