/*
 * Supplies java.net URL stream handlers from a static table that maps protocol names to handler
 * classes, given either as class names or as Class objects. A class name is resolved lazily on
 * first lookup and replaced by its Class in the table. createURLStreamHandler then instantiates
 * that class through its no-argument constructor. Vetoed protocols yield a VetoProtocol handler
 * from createURLStreamHandler and null from get.
 */
package ice.util.net;

import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *	This class simplify work with URLHandlers.
 */
public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {

	private static final Object NOT_INIT_TAG = Boolean.FALSE;
	private static Hashtable handlerStorage = new Hashtable();
	private static Hashtable vetoedProtocols = new Hashtable();
	
	static {
		addStreamHandler("http", "ice.net.HttpURLStreamHandler");
		addStreamHandler("https", "ice.net.HttpsURLStreamHandler");
		addStreamHandler("mailto", "ice.net.mailto.Handler");
		addStreamHandler("news", "ice.net.mailto.Handler");
		addStreamHandler("dom", "ice.pilots.domviewer.Handler");
		addStreamHandler("sitemap", "ice.pilots.sitemap.Handler");
		addStreamHandler("about", "ice.net.about.Handler");
		addStreamHandler("doc", "ice.net.about.Handler");
		// The later put replaces the earlier one, so "doc" maps to ice.net.doc.Handler.
		addStreamHandler("doc", "ice.net.doc.Handler");	
	}

	public URLStreamHandler createURLStreamHandler(String protocol) {
		// A veto wins over any registered handler.
		if (vetoedProtocols.get(protocol) != null) return new VetoProtocol();
		URLStreamHandler result = null;
		Class protocolClass = getProtocolClass(protocol);
		if (protocolClass != null) {
			try {
				// Returns null when no handler is registered, the class cannot be found, or it
				// cannot be instantiated, because these exceptions are ignored.
				result = (URLStreamHandler)protocolClass.newInstance();
			} catch (IllegalAccessException ex) {
			} catch (InstantiationException ex) { }
		}
		return result;
	}

	private static Class nameToClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) { }
		return null;
	}
	
	/**
	 * After a class name resolves, the Class is cached in place of the name; a name that fails to
	 * resolve stays in the table and is retried on each lookup.
	 */
	private static Class getProtocolClass(String protocol) {
		Object loaded = handlerStorage.get(protocol);
		Class c = null;
		if (loaded instanceof Class) {
			c = (Class)loaded;
		} else {
			if (loaded != null) {
				c = nameToClass((String)loaded);
				if (c != null) {
					handlerStorage.put(protocol, c);
				}
			}
		}
		return c;
	}


	/**
	 * This method adds stream handler for specified URL protocol.
	 */
	public static void addStreamHandler(String protocol, String className) {
		handlerStorage.put(protocol, className);
	}

	/**
	 * This method adds a stream handler class for a protocol.
	 */
	public static void addStreamHandler(String protocol, Class handlerClass) {
		handlerStorage.put(protocol, handlerClass);
	}

	/**
	 * This method removes registered stream handler for a protocol, 
	 * specified by parameter
	 */
	public static void removeStreamHandler(String protocol) {
		handlerStorage.remove(protocol);
	}

	public static void vetoProtocol(String protocol) {
		vetoedProtocols.put(protocol, protocol);
	}

	public static void unVetoProtocol(String protocol) {
		vetoedProtocols.remove(protocol);
	}

	/**
	 * Returns stream handler class, registered for specified protocol.
	 */
	public static Class get(String protocol) {
		if (vetoedProtocols.get(protocol) != null) return null;
		return getProtocolClass(protocol);
	}

	/**
	 *	Calls the static closeAll() method of every loaded handler class.
	 */
	public static void closeAllConnections() {
		// Only entries already resolved to Class objects are visited, so handlers still stored as
		// names are skipped. Classes without a public static closeAll, or whose call throws, are
		// ignored.
		Enumeration en = handlerStorage.elements();
		Object nextElement;
		while (en.hasMoreElements()) {
			nextElement = en.nextElement();
			if (nextElement instanceof Class) {
				Class closedClass = (Class)nextElement;
				try {
					closedClass.getMethod("closeAll", null).invoke(null, null);
				} catch (Exception ex) {}
			}
		}
	}

}
