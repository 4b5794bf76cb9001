/*
 * Collects fixed string names as public static final constants so that other code can share one
 * spelling of each name instead of repeating the literal. These are compile-time constants, so the
 * compiler copies each value into the classes that read it, and changing a value requires
 * recompiling those classes too.
 */
package ice.util;

public class PropertyConstants {
	
	public static final String CONTENTLOADING = "contentLoading";

	public static final String CONTENTRENDERING = "contentRendering";

	public static final String HISTORY = "history";

	public static final String OUTSTANDINGIMAGES = "outstandingImages";

	public static final String HINT = "hint";

	public static final String TITLE = "title";

	public static final String LOCATION = "location";

	public static final String STATUSLINE = "statusLine";

	public static final String CONTENTLOADINGPROGRESS = "contentLoadingProgress";

	public static final String PILOTLOADING = "pilotLoading";

	public static final String VIEWPORT = "viewport";

	public static final String NAMECHANGE = "nameChange";

	public static final String SCRIPT_EXCEPTION = "scriptException";

	public static final String END = "end";

	public static final String BEGIN = "begin";

	public static final String MODIFIED = "modified";

	public static final String ERROR = "error";

	public static final String CHILDRENREADY = "childrenReady";

	public static final String CONNECT = "connect";

	public static final String REQUEST = "request";
	
	public static final String STOP = "stop";
}
