package ice.storm;

import ice.util.ICEException;
import ice.util.MemoryManager;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * StormBase represents the main life cycle of the Storm core library.
 * Even if it's possible to run several StormBase instances in the
 * same application address space, only one instance is at the
 * moment supported.
 */
public class StormBase {

    public static final String VERSION = "v506p8";
    public static final String DATE = "19th February 2001";

    private final Object factoryLock;
    private HistoryManager historyManager;
    private PilotFactory pilotFactory;
    private ScripterFactory scripterFactory;
    private URLClassLoaderFactory classLoaderFactory;
    private String componentToolkitName;
    private Container container;
    private StormCallback callback;
    private Hashtable scripters;
    private Vector viewports;
    private Viewport activeViewport;
    private final PropertyListenerSet globalListeners;
    private Hashtable disabledMimeTypes;
    private MemoryCheck memoryCheck;

    //
    // this is not good, but we simply don't have a better solution
    //

    private static int refCounter;


    static {

	// Reading system properties may throw, for example a SecurityException. Catching everything
	// keeps class initialisation from failing.
	try {

	    Properties prop = System.getProperties();
	    String verbose = prop.getProperty("ice.browser.verbose");

	    // The banner is printed unless the property is exactly "false".
	    if (verbose == null || ! verbose.equals("false")) {
		System.out.println("IceStorm Browser " + VERSION);
		System.out.println("(c) Acme Software Co.");
	    }

	    // The agent string has the form "ICE Browser/" + VERSION + " (Java <java.version>;
	    // <os.name> <os.version> <os.arch>)". It is stored as the http.agent system property that
	    // Java's HTTP support reads for its User-Agent header.
	    String agentName = prop.getProperty("ice.browser.http.agent");
	    if (agentName == null)
		agentName =
		    "ICE Browser/" + VERSION + " (Java " +
		    prop.getProperty("java.version") + "; " +
		    prop.getProperty("os.name") + " " +
		    prop.getProperty("os.version") + " " +
		    prop.getProperty("os.arch") + ")";

	    prop.put("http.agent", agentName);

	    //
	    // note the catch all - just in case there's any problem
	    //

	} catch(Exception e) {
	}
    }


    //
    //
    // Thread Control
    //
    //

    static final Object INSIDE_TRUSTED_METHOD_KEY = new Object();
    static private  Hashtable unloadMethods = new Hashtable();

   /**
    * Returns the previous value so nested calls can restore it in a finally block. Any non-null
    * value counts as set.
    */
   static Object markAsTrustedMethod() {
       return DynEnv.setContextField(INSIDE_TRUSTED_METHOD_KEY,Boolean.TRUE);
   }
    static void restoreTrustedMethodMark(Object oldValue) {
       DynEnv.setContextField(INSIDE_TRUSTED_METHOD_KEY,oldValue);
   }

  // This is not protected by any security check
  // DON'T ASSUME THAT THE CALLER IS TRUSTED EVEN THOUGH IT
  // IS THE CASE HERE
    static boolean isInsideTrustedMethod() {
	if (DynEnv.getContextFieldOrNull(INSIDE_TRUSTED_METHOD_KEY) == null) return false;
	else return true;
   }

    //
    // Constructors
    //


    /**
     * Creates a StormBase instance.
     */

    public StormBase() {
	factoryLock = new Object();
	componentToolkitName = "awt";
	scripters = new Hashtable();
	viewports = new Vector();
	globalListeners = new PropertyListenerSet();
	disabledMimeTypes = new Hashtable();

	// Counts live instances. dispose() decrements it and unloads the shared classes when it
	// reaches zero.
	refCounter++;

	setupMemoryCheck();
	// Only the history manager present at this point is registered as a global listener. One set
	// later through setHistoryManager is not added here.
	addPropertyChangeListener(getHistoryManager(), null);
    }


    /**
     * The period is in milliseconds, as used by Thread.sleep. A missing, malformed, zero or
     * negative value starts no memory-check thread.
     */
    private void setupMemoryCheck() {
	long check_period = 0;

	try {

	    String check_period_str = System.getProperty
		("ice.browser.memoryCheck.period");

	    if (check_period_str != null)
		check_period = Long.parseLong(check_period_str);

	    // ignore the number format exception
	} catch(RuntimeException e) {
	}

	if (check_period > 0)
	    memoryCheck = new MemoryCheck(check_period);
    }


    /*
     * note this runs in the context of the lone memory check thread.
     * don't run nasty stuff in here.
     */

    synchronized void onLowMemory() {
	// Runs on the memory-check thread, under the lock on this, so that no Viewport is closed or
	// disposed during the scan. The scan walks from the last element down to index 0.
	Vector views = viewports;

	for (int i = views.size(); i-- != 0;)
	    onLowMemory_r((Viewport)views.elementAt(i));
    }


    /**
     * Children release memory before their parent's Pilot does.
     */
    private void onLowMemory_r(Viewport view) {
	Vector children = view.children;

	for (int i = children.size(); i-- != 0;)
	    onLowMemory_r((Viewport)children.elementAt(i));

	Pilot pilot = view.getPilot();
	if (pilot != null)
	    pilot.onLowMemory();
    }


    //
    // Manager Services
    //


    /**
     * Sets the HistoryManager component of the Storm.
     * @param manager HistoryManager component of this Storm.
     * @see ice.storm.HistoryManager
     */

    public final synchronized void setHistoryManager(HistoryManager manager) {
	historyManager = manager;
    }


    /**
     * Returns the HistoryManager component of the Storm.
     * @return HistoryManager component of the Storm.
     * @see ice.storm.HistoryManager
     */

    public final synchronized HistoryManager getHistoryManager() {
	if (historyManager == null)
	    historyManager = new PseudoHistoryManager(this);

	return historyManager;
    }


    /**
     * Sets the PilotFactory component of the Storm.
     * @param factory PilotFactory component of this Storm.
     * @see ice.storm.PilotFactory
     * @see ice.storm.DynamicFactory
     */

    public final void setPilotFactory(PilotFactory factory) {
	synchronized(factoryLock) { pilotFactory = factory; }
    }


    /**
     * Returns the factory for creating new Pilots for this Storm.
     */

    public final PilotFactory getPilotFactory() {
	PilotFactory result;

	synchronized(factoryLock) {
	    // One DynamicFactory serves as both Pilot and Scripter factory when neither was set. A
	    // factory set explicitly for the other role is kept.
	    if (pilotFactory == null) {
		DynamicFactory dynamicFactory = new DynamicFactory();
		pilotFactory = dynamicFactory;
		if (scripterFactory == null) scripterFactory = dynamicFactory;
	    }

	    result = pilotFactory;
	}

	return result;
    }


    /**
     * Sets the ScripterFactory component of the Storm.
     * @param factory ScripterFactory component of this Storm.
     * @see ice.storm.ScripterFactory
     * @see ice.storm.DynamicFactory
     */

    public final void setScripterFactory(ScripterFactory factory) {
	synchronized(factoryLock) { scripterFactory = factory; }
    }


    /**
     * Returns the factory for creating new Scripters for this Storm..
     */

    public final ScripterFactory getScripterFactory() {
	ScripterFactory result;

	synchronized(factoryLock) {
	    if (scripterFactory == null) {
		DynamicFactory dynamicFactory = new DynamicFactory();
		scripterFactory = dynamicFactory;
		if (pilotFactory == null) pilotFactory = dynamicFactory;
	    }

	    result = scripterFactory;
	}

	return result;
    }


    /**
     * Sets the URLClassLoaderFactory component of the Storm.
     * Only the first factory set is kept.
     * @param factory URLClassLoaderFactory component of this Storm.
     * @see ice.storm.URLClassLoaderFactory
     */

    public final void setURLClassLoaderFactory(URLClassLoaderFactory factory) {
	synchronized(factoryLock) {
	    // Only the first factory set is kept. Later calls, including one with null, change
	    // nothing.
	    if (classLoaderFactory == null)
		classLoaderFactory = factory;
	}
    }


    /**
     * Returns the factory for creating new URLClassLoaders for this Storm.
     */

    public final URLClassLoaderFactory getURLClassLoaderFactory() {
	URLClassLoaderFactory result;

	synchronized(factoryLock) {
	    if (classLoaderFactory == null)
		classLoaderFactory = new DefaultCLF();

	    result = classLoaderFactory;
	}

	return result;
    }


    /**
     * Sets the name of the Component Toolkit for the Components created
     * by the Storm. Defaults to AWT.
     * @param name Name of the Component Toolkit for the Components created
     * by the Storm
     */

    public final void setComponentToolkitName(String name) {
	componentToolkitName = name;
    }


    /**
     * Returns the name of the Component Toolkit for the Components
     * created by the Storm.
     */

    public final String getComponentToolkitName() {
	return componentToolkitName;
    }


    //
    // Support for emebedded Viewports.
    //


    /**
     * Sets the top-level container of this Storm. If another callback
     * (see setCallback()) for creating top-level containers has already
     * been set, or another top-level container has already been set,
     * this method does nothing.
     * @param container Top-level container of the Storm.
     * @param frameName Frame (or viewport or window) name of the
     * top-level container. May be null.
     * @see ice.storm.StormBase#setCallback(StormCallback)
     */

    public final void setContainer(Container container, String frameName) {
	// The container is stored before configureViewport runs, because that method takes its
	// embedded branch only when a container is present. Ignored once a callback or container
	// exists.
	if (callback != null || this.container != null) return;

	Viewport viewport = new Viewport(frameName);

	this.container = container;
	configureViewport(viewport, null);
    }


    /**
     * Returns the top-level container of this Storm.
     * @param container Ignored.
     * @return Top-level container of the Storm.
     */

    public final Container getContainer(Container container) {
	return this.container;
    }


    /**
     * Sets the callback component of the Storm. All top-level containers
     * generated by the Storm sub-components (Pilots and extensions)
     * will be reached via the callback component.
     * @param callback Callback component of the Storm.
     * @see ice.storm.StormCallback
     */

    public final void setCallback(StormCallback callback) {
	// Ignored once an embedded container has been set. init is called only after the callback is
	// stored.
	if (container != null) return;
	this.callback = callback;
	this.callback.init(this);
    }


    /**
     * Returns the callback component of the Storm.
     * @return Callback component of the Storm.
     * @see ice.storm.StormCallback
     */

    public final StormCallback getCallback() {
	return callback;
    }


    //
    // Viewport Services
    //


    /**
     * Sets the active Viewport for this Storm.
     */

    public void setActiveViewport(Viewport viewport) {
	activeViewport = viewport;
    }


    /**
     * Returns the active Viewport for this Storm.
     */

    public Viewport getActiveViewport() {
	return activeViewport;
    }


    /**
     * Adds a PropertyChangeListener to this Storm.
     * @param listener The PropertyChangeListener.
     * @param viewportName Name of the Viewport that the PropertyChangeListener
     * will listen. If the value is null, the PropertyChangeListener
     * gets all PropertyChangeEvents from all the Viewports of this
     * Storm.
     */

    public void addPropertyChangeListener
	(PropertyChangeListener listener, String viewportName) {

	if (viewportName == null) {
	    globalListeners.addPropertyChangeListener(listener);
	} else {
	    Viewport target = findViewportByName(viewportName);
	    if (target != null)
		target.addPropertyChangeListener(listener);
	}
    }


    /**
     * Removes a PropertyChangeListener from this Storm.
     * @param listener The PropertyChangeListener.
     * @param viewportName Name of the Viewport that has the
     * PropertyChangeListener.
     */

    public void removePropertyChangeListener
	(PropertyChangeListener listener, String viewportName) {

	if (viewportName == null) {
	    globalListeners.removePropertyChangeListener(listener);
	} else {
	    Viewport target = findViewportByName(viewportName);
	    if (target != null)
		target.removePropertyChangeListener(listener);
	}
    }

    /*
     * Fires the event to the listeners of the source Viewport, of all its
     * parents, and to the global listeners. Returns false if any of them
     * vetoed the event.
     */

    boolean firePropertyChangeEvent(PropertyChangeEvent evt) {
	Viewport viewport = (Viewport) evt.getSource();

	boolean result = true;
	// The loop combines results with & and not &&, so a veto from one Viewport's listeners still
	// lets every parent and the global listeners receive the event. The final & keeps this for the
	// global set too. A single false anywhere makes the whole call return false.
	do {
	    result &= viewport.propertyListeners.firePropertyChangeEvent(evt);
	    viewport = viewport.getParent();
	} while(viewport != null);

	return result & globalListeners.firePropertyChangeEvent(evt);
    }


    //
    // Navigation Services
    //


    /**
     * Returns true if the MIME type is enabled, ie if it has not been
     * disabled with setMimeTypeEnabled() and the PilotFactory knows a
     * Pilot supporting it.
     * @param mimeType MIME type to test.
     * @see ice.storm.Pilot
     */

    public boolean isMimeTypeEnabled(String mimeType) {
	// The disabled list is checked first. Otherwise the type is enabled when at least one known
	// Pilot supports it.
	if (disabledMimeTypes.containsKey(mimeType)) return false;

	PilotFactory factory = getPilotFactory();        if (factory == null) return false;
	Enumeration enumeration = factory.getAllPilotInfos();
	if (enumeration == null) return false;

	boolean result = false;
	while(enumeration.hasMoreElements()) {
	    PilotInfo info = (PilotInfo) enumeration.nextElement();
	    if (info.isSupportedContentType(mimeType)) {
		result = true;
		break;
	    }
	}

	return result;
    }


    /**
     * Enables or disables the MIME type.
     * @param mimeType MIME type to set.
     * @param enabled Boolean value to set.
     * @see ice.storm.StormBase#isMimeTypeEnabled(String)
     */

    public void setMimeTypeEnabled(String mimeType, boolean enabled) {
	// The type is stored as its own value. Calls that do not change the state do nothing.
	Object result = disabledMimeTypes.get(mimeType);

	if (result != null && enabled)
	    disabledMimeTypes.remove(mimeType);
	else if (result == null && !enabled)
	    disabledMimeTypes.put(mimeType, mimeType);
    }


    /**
     * Renders the contents for this Storm.
     * @param contentType MIME type of the contents.
     * @param location String representing the contents. The
     * interpretation depends of the Pilot that handles the MIME type.
     * The Pilot may interpret it to be a valid URL/URI, a file name,
     * or anything that it chooses.
     * @param viewportName Name of the Viewport that will render
     * the contents.
     */

    public void renderContent(String contentType, String location,
			      String viewportName) {

	DefaultPilotContext pilotContext = null;
	ContentLoader loader = null;

	synchronized(this) {
	    Viewport viewport = prepare_viewport(viewportName);
	    if (viewport == null) return;
	    Pilot pilot = null;
	    try {
		URL baseURL = null;
		pilot = viewport.getPilot();
		if (pilot != null)
		    baseURL = pilot.getBaseLocation();
		
		loader = new ContentLoader(baseURL, contentType, location);
		if (pilot != null)
		    loader.setReferer(pilot.getCurrentLocation());
	    }
	    catch (Exception ex) {
		return;
	    }
	    // A link into the page already shown only scrolls the current Pilot. A request with POST
	    // data is always fully loaded, even when it names the same file.
	    if (checkForAnchors(loader, viewport) && loader.getPostData() == null)
		 return;
	    stopLoading(viewportName);
	    // The lock on this is held from finding the Viewport to queueing, so a second render on
	    // the same Viewport cannot slip in between stopLoading and the queue. The "ready" event is
	    // fired after the lock is released.
	    pilotContext = (DefaultPilotContext)viewport.getPilotContext();

	    // Leave this inside the synchronized block so that
	    // the Pilot won't clear the screen before queueRenderContent
	    // returns. We don't want scripts to see a flash in the window
	    // when things happen too quickly.
	    
	    pilotContext.queueRenderContent(loader);
	}

	pilotContext.firePropertyChange("viewport", null, "ready");
    }

    // Check if the new url requires a pilot call because it
    // is a local file anchor reference. 

    private boolean checkForAnchors(ContentLoader loader, Viewport viewport) {
	boolean result = false;

	try {
	    URL fullURL = loader.getURL();
	    String ref  = fullURL.getRef();
	    Pilot pilot = viewport.getPilot();

	    // Without a ref the same file is loaded again
	    if (ref == null) return false;

	    // Without a Pilot there is nothing to scroll; let the
	    // caller render the content normally
	    //
	    if (pilot == null) return false;

	    // When the base location is null, sameFile throws and the catch below turns that into
	    // false, so the content is rendered normally.
	    if (sameFile(fullURL, pilot.getBaseLocation())) {
		getHistoryManager().goingSomewhere(loader, viewport.getId());
		pilot.gotoRef(ref);
		result = true;
	    }
	}
	catch (Exception ex) { }

	return result;
    }

    private boolean sameFile(URL url1, URL url2) {
	String protocol1 = url1.getProtocol();
	String protocol2 = url2.getProtocol();
	if (!protocol1.equals(protocol2)) return false;

	String host1 = url1.getHost();
	String host2 = url2.getHost();
	if ((host1 != null) && (host2 != null)) {
	    if (!host1.equals(host2)) return false;
	}
	else { // at least one host is null
	    if (host1 != host2) return false;
	}

	int port1 = url1.getPort();
	int port2 = url2.getPort();
	if (port1 != port2) return false;

	String file1 = url1.getFile();
	String file2 = url2.getFile();
	if ((file1 != null) && (file2 != null)) {
	    if (!file1.equals(file2)) return false;
	}
	else { // at least one file is null
	    if (file1 != file2) return false;
	}

	return true;
    }

    /**
     * Renders asynchronously the contents for this Storm.
     * @param loader ContentLoader that contains the contents to render.
     * @param viewportName Name of the Viewport that will render
     * the contents.
     */

    public void renderContent(ContentLoader loader, String viewportName) {
	DefaultPilotContext pilotContext = null;

	synchronized(this) {
	    Viewport viewport = prepare_viewport(viewportName);
	    if (viewport == null) return;

	    if (checkForAnchors(loader, viewport) && loader.getPostData() == null) 
		return;

	    stopLoading(viewportName);
	    pilotContext = (DefaultPilotContext)viewport.getPilotContext();

	    // Leave this inside the synchronized block so that
	    // the Pilot won't clear the screen before queueRenderContent
	    // returns. We don't want scripts to see a flash in the window
	    // when things happen too quickly.
	    
	    pilotContext.queueRenderContent(loader);
	}

	pilotContext.firePropertyChange("viewport", null, "ready");
    }

    /**
     * Renders synchronously the contents for this Storm.
     * @param loader ContentLoader that contains the contents to render.
     * @param viewportName Name of the Viewport that will render
     * the contents.
     */

    public void renderContentFully(ContentLoader loader, String viewportName) {
	// The mark is restored in finally, so an early return or an exception does not leave it set on
	// this thread.
	Object old_bit = markAsTrustedMethod();

	try {
	    DefaultPilotContext pilotContext = null;

	    synchronized(this) {
		Viewport viewport = prepare_viewport(viewportName);
		if (viewport == null) return;
		if (checkForAnchors(loader, viewport) && loader.getPostData() == null) return;
		stopLoading(viewportName);

		// Rendering stays inside the synchronized block so that
		// other viewport operations can't interleave with the
		// clearing done in do_render_content.
		// NOTE: renderContentFully runs in the client's thread

		do_render_content(loader, viewport);
		pilotContext = (DefaultPilotContext) viewport.getPilotContext();
	    }

	    pilotContext.firePropertyChange("viewport", null, "ready");
	} finally {
	    restoreTrustedMethodMark(old_bit);
	}
    }

    /**
     * Clears contents from the Viewport.
     * @param contentType MIME type of the contents to clear.
     * @param viewportName Name of the Viewport to clear.
     */

    public void clearContent(String contentType, String viewportName) {
	PilotContext pilotContext = null;

	synchronized(this) {
	    // Stop any rendering that is currently in progress, then
	    // clear the viewport.
	    stopLoading(viewportName);
	    Viewport viewport = prepare_viewport(viewportName);
	    if (viewport == null) return;

	    do_clear_content(null, contentType, viewport);
	     pilotContext = viewport.getPilotContext();
	}

	pilotContext.firePropertyChange("viewport", null, "ready");
    }


    //
    // internal routines for pilot calls
    //


    // Finds the named Viewport, or creates and configures a new top-level
    // one if none exists. "_blank" always yields a new unnamed Viewport.

    private Viewport prepare_viewport(String viewportName) {
	Viewport viewport = null;

	if (viewportName != null)
	    viewport = findViewportByName(viewportName);

	else if (container != null && viewports.size() == 1)
	    viewport = (Viewport) viewports.elementAt(0);

	if (viewport == null) {
	    String name = viewportName;
	    if (name != null && name.equals("_blank")) {
		name = null;
	    }

	    viewport = new Viewport(name);
	    if (!configureViewport(viewport, viewport.getId()))
		return null;
	}

	return viewport;
    }


    // These methods report failures through property change events
    // instead of return values or exceptions.


    void do_clear_content(ContentLoader loaded,
			  String mimeType,
			  Viewport viewport) {

	// Read before any work so a disabled type always gets the "application/disabled" Pilot,
	// whatever the loader reports.
	boolean disabledType = disabledMimeTypes.containsKey(mimeType);

	synchronized(this) {
	    viewport.disposeChildren();
	}

	// now clear the old Pilot.  If the new Pilot can't use the old
	// Pilot's component, we get rid of the old Pilot and create a new
	// one.  Otherwise, we use the old Pilot.

	Pilot pilot = viewport.getPilot();
	if (pilot != null) {
	    if (disabledType || ! getPilotFactory().isContentTypeSupported(pilot, loaded, mimeType)) {

		// leave quietly, keeping the old Pilot, if a stop was requested

		if (viewport.isStopRequested()) return;

		viewport.removePilot();
		pilot = null;
	    } else {
		if (loaded != null)
		    mimeType = loaded.getContentType();
		pilot.clear(mimeType);
	    }
	}

	synchronized(this) {
	    reqClearViewport(viewport);
	}

	if (pilot == null) {
	    firePropertyChangeEvent
		(new PropertyChangeEvent(viewport, "pilotLoading", null, "begin"));

	    if (disabledType) {
		pilot = getPilotFactory().createPilot("application/disabled");
	    }
	    else if (loaded != null) {
		pilot = getPilotFactory().createPilot(loaded);
		mimeType = loaded.getContentType();
	    } else
		pilot = getPilotFactory().createPilot(mimeType);

	    if (pilot == null) {
		firePropertyChangeEvent
		    (new PropertyChangeEvent(viewport, "pilotLoading", null, "error"));
		return;
	    }

	    // Recorded before the stop check, so the Pilot's class can be unloaded even when it is
	    // never installed.
	    registerUnloadable(pilot.getClass());

	    if (viewport.isStopRequested()) return;
	    // The Pilot is initialised before it is attached and handed to the Scripters, so no
	    // Scripter sees a Pilot without a context. It is cleared before it is attached, so its
	    // first paint finds the type set.
	    pilot.init(viewport.getPilotContext(), componentToolkitName);
	    pilot.clear(mimeType);
	    viewport.setPilot(pilot);
	    registerPilot(pilot);

	    firePropertyChangeEvent
		(new PropertyChangeEvent(viewport, "pilotLoading", null, "end"));
	}
    }

    /**
     * Renders synchronously the contents in the given Viewport.
     */

    void do_render_content(ContentLoader loader, Viewport viewport) {
	long loadTime;
	
	loadTime = System.currentTimeMillis();

	// kickoff loading

	if (!firePropertyChangeEvent
	    (new PropertyChangeEvent
		(viewport, "contentLoading", loader, "request")))
	    return;
	 
	firePropertyChangeEvent
	    (new PropertyChangeEvent(viewport, "contentLoading", null, "connect"));
	// Content of type "application/external" ends after the connect event. The Viewport is neither
	// cleared nor parsed. The type is the MIME type alone; the loader keeps its parameters, such as
	// the charset, for the Pilots.
	String mimeType = DynamicFactory.baseType(loader.getContentType());
	if (mimeType.equals("application/external"))
	    return;

	// check to see if the stop loading button was hit
	if (viewport.isStopRequested()) return;

	// clear whatever's there after connection, if any: a failed one keeps the page shown
	if (loader.getException() == null)
	    do_clear_content(loader, mimeType, viewport);

	// check to see if the stop loading button was hit
	if (viewport.isStopRequested()) return;

	// load the pilot and parse
	Pilot pilot = viewport.getPilot();

	// add to the History Manager before actual parsing starts.

	getHistoryManager().goingSomewhere(loader, viewport.getId());

	// check to see if the stop loading button was hit
	if (viewport.isStopRequested()) return;

	boolean error = false;
	if (loader.getException() != null) error = true;
	if (!error) {
	    try {
		firePropertyChangeEvent
		    (new PropertyChangeEvent(viewport, "contentLoading", null, "begin"));
		// When recursion is detected the parse is skipped, but the "begin" and "end" events still
		// fire, so listeners see an empty load rather than an error.
		if (!isRecursiveLoading(viewport, loader)) pilot.parse(loader);
		firePropertyChangeEvent
		    (new PropertyChangeEvent(viewport, "contentLoading", null, "end"));
	    }
	    catch (Exception e) {
		// a read ended by the stop is no error: the load ends in "stop" alone
		if (viewport.isStopRequested()) return;

		error = true;

		if (loader.getException() == null)
		    loader.setException(e);

		// An ICEException is reported here with its own error event. Clearing error keeps the
		// common path below from sending a second one. Problem code 2 also stops loading in the
		// Viewport.
		if (e instanceof ICEException) {

		    // problem code 2: stop loading the viewport
		    if (((ICEException) e).problem == 2)
			stopLoading(viewport.getId());

		    // reported here, so no second error event below
		    loader.setException(e);
		    firePropertyChangeEvent
			(new PropertyChangeEvent(viewport, "contentLoading", loader, "error"));
		    error = false;
		}
	    }
	}

	if (error)
	    firePropertyChangeEvent
		(new PropertyChangeEvent
		    (viewport, "contentLoading", loader, "error"));
    }

    /**
     * Allows a location to appear once among the ancestors, as in a page that frames itself once.
     * A second matching ancestor counts as recursion. With no location on the loader, nothing is
     * checked.
     */
    private final boolean isRecursiveLoading(Viewport viewport,
						   ContentLoader loader) {
	int loadingCount = 0;

	String loaderLocation = loader.getLocation();
	if (loaderLocation == null) return false;

	Viewport parentViewport = viewport.getParent();

	while (parentViewport != null) {
	    Pilot pilot = parentViewport.getPilot();
	    if (pilot != null) {
		String currentLocation = pilot.getCurrentLocation();
		if (currentLocation != null) {
		    if (loaderLocation.equals(currentLocation)) {
			loadingCount++;
			if (loadingCount > 1) return true;
		    }
		}
	    }

	    parentViewport = parentViewport.getParent();
	}

	return false;
    }


    //
    // History Manager services
    //

    /**
     * Reloads the Viewport.
     * @param viewportName Name of the Viewport.
     */

    public void reload(String viewportName) {
	getHistoryManager().reload(viewportName);
    }


    /**
     * Goes backward in the history of the Viewport.
     * @param viewportName Name of the Viewport.
     */

    public void goBack(String viewportName) {
	getHistoryManager().goBack(viewportName);
    }


    /**
     * Returns true if the Viewport has history to go backward.
     * @param viewportName Name of the Viewport.
     */

    public boolean canGoBack(String viewportName) {
	return getHistoryManager().canGoBack(viewportName);
    }


    /**
     * Goes forward in the history of the Viewport named viewportName.
     * @param viewportName Name of the Viewport.
     */

    public void goForward(String viewportName) {
	getHistoryManager().goForward(viewportName);
    }


    /**
     * Returns true if the Viewport named viewportName
     * has history to go forward.
     * @param viewportName Name of the Viewport.
     */

    public boolean canGoForward(String viewportName) {
	return getHistoryManager().canGoForward(viewportName);
    }


    //
    // operations on Viewports
    //


    /**
     * Replaces an existing Viewport by the Viewport passed as parameter.
     * If the Viewport does not already exist in the Storm, it is
     * added as a new top-level "frame". This allows to have multiple
     * browser windows in a single Java VM.
     * @param newViewport New Viewport to assign.
     * @param viewportName Name of the Viewport that will be replaced.
     * @return True if the configuration was done correctly. This might
     * fail if (a) two many top-level containers are requested, or
     * (b) the callback is supplied, but the user turns it down.
     */

    public synchronized boolean
	configureViewport(Viewport newViewport, String viewportName) {

	// Any rebuild of the Viewport tree drops the active Viewport, so callers must set it again
	// afterwards.
	activeViewport = null;

	Viewport viewport = null;
	if (viewportName != null)
	    viewport = findViewportByName(viewportName);

	// An existing Viewport keeps its identity and takes over the frameset and children of
	// newViewport. Each adopted child gets its own pilot context and is announced to every
	// Scripter. If newViewport has no children, the old children are still disposed and the call
	// falls through to return true.
	if (viewport != null) {
	    viewport.disposeChildren();
	    Enumeration views = newViewport.getChildren();
	    if (views != null) {
		viewport.copyFramesetAndChildrenFrom(newViewport);

		while(views.hasMoreElements()) {
		    newViewport = (Viewport) views.nextElement();
		    process_new_viewport(newViewport);
		    registerViewport(newViewport);
		}

		return true;
	    }
	} else {
	    viewport = newViewport;

	    if (callback != null) {
		// The Viewport is added before the callback is asked for a container and taken out again
		// if the callback returns null. That way the list never keeps a Viewport without a
		// container.
		viewports.addElement(viewport);

		Container container = callback.createTopLevelContainer(viewport);
		if (container == null) {
		    viewports.removeElement(viewport);
		    return false;
		}

		viewport.setContainer(container);
		process_new_viewport(viewport);
		container.setLayout(new ViewportLayoutManager(viewport));
		registerViewport(viewport);

	    } else if (container != null) {
		// In embedded-container mode there is only ever one top-level Viewport. A second request
		// is refused with false.
		if (viewports.size() > 0) return false;

		viewports.addElement(viewport);

		process_new_viewport(viewport);
		viewport.setContainer(container);
		container.setLayout(new ViewportLayoutManager(viewport));
		registerViewport(viewport);
	    }
	}

	// With neither a callback nor a container set, a new Viewport is not added anywhere, yet true
	// is still returned.
	return true;
    }


    /**
     * Finds a Viewport given its name.
     * @param viewportName Name of the Viewport.
     * @return The Viewport object.
     */

    public synchronized Viewport findViewportByName(String viewportName) {
	Viewport result = null;

	// Searches each top-level tree in order. The first match wins when names repeat.
	for(int i = 0; i < viewports.size() && result == null; i++)
	    result = ((Viewport) viewports.elementAt(i)).
		findViewportByName(viewportName);

	return result;
    }


    synchronized Viewport findViewportByHistoryId(String historyId) {
	Viewport result = null;

	for(int i = 0; i < viewports.size() && result == null; i++)
	    result = ((Viewport) viewports.elementAt(i)).
		findViewportByHistoryId(historyId);

	return result;
    }


    /**
     * Fills the vector with all the Viewports.
     * @param dest Destination vector containing the resulting Viewports.
     */

    public synchronized void getAllVieports(Vector dest) {
	int count = viewports.size();
	for(int i = 0; i != count; i++)
	    ((Viewport) viewports.elementAt(i)).getViewAndAllChildren(dest);
    }


    /**
     * Closes a Viewport given its name. As a side effect, this destroys
     * the Pilot attached to this Viewport.
     * @param viewportName Name of the Viewport to close.
     */

    public synchronized void closeViewport(String viewportName) {
	activeViewport = null;

	Viewport viewport = null;
	// Only top-level Viewports are matched, by id or by name. A nested frame with that name is
	// left open.
	for(int i = 0; i < viewports.size(); i++) {
	    viewport = (Viewport) viewports.elementAt(i);
	    if (viewport.getId().equals(viewportName) ||
		viewport.getName().equals(viewportName))
		break;
	    viewport = null;
	}

	if (viewport == null) return;

	viewports.removeElement(viewport);
	viewport.dispose();

	if (callback != null)
	    callback.disposeTopLevelContainer(viewport);
    }


    public synchronized String getViewportState(String viewportName) {
	Viewport viewport = findViewportByName(viewportName);
	if (viewport == null) return null;

	PilotContext context = viewport.getPilotContext();
	if (context == null) return null;

	return ((DefaultPilotContext) context).state;
    }


    /**
     * Stops synchronous loading for the Viewport.
     * @param viewportName Name of the Viewport.
     */

    public synchronized void stopLoading(String viewportName) {
	Viewport viewport = findViewportByName(viewportName);
	if (viewport != null) {
	    firePropertyChangeEvent
		(new PropertyChangeEvent
		    (viewport, "contentLoading", null, "stop"));

	    process_stop_loading(viewport);
	}
    }


    void process_stop_loading(Viewport viewport) {

	DefaultPilotContext pilotContext = (DefaultPilotContext)
	    viewport.getPilotContext();
	
	// Recursion stops at a Viewport without a pilot context. Its children are not visited.
	if (pilotContext == null) return;
	
	pilotContext.stopLoading();

	Vector children = viewport.children;
	for(int i = children.size(); i-- != 0; ) {
	    process_stop_loading((Viewport)children.elementAt(i));
	}
    }


    //
    // lifecycle services
    //


    /**
     * Destroys the objects referenced by the Storm. Destroys the
     * Scripters and Viewports created. The references to the
     * Scripters and Viewports are cleared to facilitate the
     * work of the garbage collector, but in any case, the
     * objects are no longer valid after this method has been
     * executed, even if they are still referenced.
     */

    public synchronized void dispose() {
	Enumeration enumeration;

	for(enumeration = scripters.elements(); enumeration.hasMoreElements(); )
	    ((Scripter) enumeration.nextElement()).dispose();

	scripters.clear();

	activeViewport = null;
	for(enumeration = viewports.elements(); enumeration.hasMoreElements(); )
	    ((Viewport) enumeration.nextElement()).dispose();

	viewports.removeAllElements();

	// The last StormBase instance to be disposed runs the static unload of every registered Pilot
	// and Scripter class.
	if (memoryCheck != null) memoryCheck.shouldStop = true;

	refCounter--;
	if (refCounter == 0)
	    unload();
    }


    /**
     * Each registered static unload() is invoked once and failures are ignored. The table is then
     * set to null, and registerUnloadable creates a new one when needed.
     */
    public static void unload() {

	if (unloadMethods != null) {
	    Enumeration enumeration = unloadMethods.elements();
	    Object[] args= null;

	    while (enumeration.hasMoreElements()) {
		Method unloadMethod = (Method) enumeration.nextElement();
		try {
		    unloadMethod.invoke(null, args);
		} catch (Exception ignore) {
		    /* Oh well, we are unloading this package anyway */
		}
	    }
	    unloadMethods.clear();
	    unloadMethods = null;
	}
    }


    private static void registerUnloadable(Class clazz) {

	if (unloadMethods == null) 
	    unloadMethods = new Hashtable();

	String className = clazz.getName();
	// Keyed by class name, so each class registers at most once. A class without a public
	// no-argument unload method is skipped. A non-static one would only fail when invoked, and
	// that failure is ignored in unload().
	if (!unloadMethods.containsKey(className)) {
	    try {
		unloadMethods.put(className, 
				  clazz.getMethod("unload", null));

	    } catch (NoSuchMethodException e) {
		/* classes without an unload method are skipped */
	    }
	}
    }

    /**
     * Suspends all the Pilots and Scripters managed by this Storm.
     */

    public synchronized void suspend() {
	Enumeration enumeration;

	for(enumeration = scripters.elements(); enumeration.hasMoreElements(); )
	    ((Scripter) enumeration.nextElement()).suspend();

	// Only the Pilots of top-level Viewports are suspended here, not those of child frames.
	// resume() does the same.
	for(enumeration = viewports.elements(); enumeration.hasMoreElements(); ) {
	    Pilot pilot = ((Viewport) enumeration.nextElement()).getPilot();
	    if (pilot != null) pilot.suspend();
	}
    }


    /**
     * Resumes all the Pilots and Scripters managed by this Storm.
     * This method is to be called only if the Pilots and Scripters
     * created by this Storm have been suspended with suspend().
     */

    public synchronized void resume() {
	Enumeration enumeration;

	for(enumeration = scripters.elements(); enumeration.hasMoreElements(); )
	    ((Scripter) enumeration.nextElement()).resume();

	for(enumeration = viewports.elements(); enumeration.hasMoreElements(); ) {
	    Pilot pilot = ((Viewport) enumeration.nextElement()).getPilot();
	    if (pilot != null) pilot.resume();
	}
    }


    /**
     * Returns the Scripter named by the prefix of the location up to the
     * first colon, or null if there is no such prefix.
     */

    public Scripter getScripterForCodeLocation(String location) {
	// "javascript:f()" gives getScripter("javascript"). A colon at index 0, or no colon at all,
	// gives null.
	int colonAt = location.indexOf(':');

	if (colonAt > 0)
	    return getScripter(location.substring(0, colonAt));

	return null;
    }


    /**
     * Gets a Scripter associated with the string value passed as parameter.
     * This Scripter will have registered all the script drivers and
     * viewports previously created.
     * @param scripter String identifying the Scripter sought.
     * @return The Scripter.
     * @see ice.storm.Scripter
     * @see ice.storm.DynamicFactory
     */

    public synchronized Scripter getScripter(String scripter) {
	ScripterInfo scripterInfo = getScripterFactory().getScripterInfo(scripter);
	if (scripterInfo == null) return null;
	// Scripters are cached by their ScripterInfo, not by the string asked for, so names that
	// resolve to the same info share one Scripter.
	Scripter result = (Scripter) scripters.get(scripterInfo);
	if (result != null) return result;

	result = getScripterFactory().createScripter(scripter);
	if (result == null) return null;

	registerUnloadable(result.getClass());

	// Cached before init and before the existing Viewports and Pilots are added, so a nested
	// lookup during init finds this Scripter rather than creating a second one.
	scripters.put(scripterInfo, result);
	result.init(this);

	for(Enumeration enumeration = viewports.elements(); enumeration.hasMoreElements(); ) {
	    Viewport viewport = (Viewport) enumeration.nextElement();
	    result.addViewport(viewport);
	    process_new_scripter(result, viewport);
	}

	return result;
    }


    private void process_new_scripter(Scripter scripter, Viewport viewport) {

	Pilot pilot = viewport.getPilot();
	if (pilot != null)
	    scripter.addScriptDriver(pilot);

	for(Enumeration enumeration = viewport.getChildren();
	    (enumeration != null) && enumeration.hasMoreElements(); ) {

	    viewport = (Viewport) enumeration.nextElement();
	    process_new_scripter(scripter, viewport);
	}
    }


    private void process_new_viewport(Viewport viewport) {

	DefaultPilotContext pilotContext =
	    new DefaultPilotContext(this, viewport);

	viewport.setPilotContext(pilotContext);

	for(Enumeration enumeration = viewport.getChildren();
	    (enumeration != null) && enumeration.hasMoreElements();
		) {
	    viewport = (Viewport) enumeration.nextElement();
	    process_new_viewport(viewport);
	}
    }


    private void registerPilot(Pilot pilot) {
	Enumeration enumeration = scripters.elements();

	while(enumeration.hasMoreElements())
	    ((Scripter) enumeration.nextElement()).addScriptDriver(pilot);
    }


    void unregisterPilot(Pilot pilot) {
	Enumeration enumeration = scripters.elements();

	while(enumeration.hasMoreElements())
	    ((Scripter) enumeration.nextElement()).removeScriptDriver(pilot);
    }


    void registerViewport(Viewport viewport) {
	Enumeration enumeration = scripters.elements();

	while(enumeration.hasMoreElements())
	    ((Scripter) enumeration.nextElement()).addViewport(viewport);
    }


    /**
     * History and listeners are dropped before the Scripters forget the Viewport.
     */
    void unregisterViewport(Viewport viewport) {

	getHistoryManager().clearHistoryForViewport(viewport);
	viewport.removeAllPropertyChangeListeners();

	Enumeration enumeration = scripters.elements();
	while(enumeration.hasMoreElements())
	    ((Scripter) enumeration.nextElement()).removeViewport(viewport);
    }


    private void reqClearViewport(Viewport viewport) {
	Enumeration enumeration = scripters.elements();
	while(enumeration.hasMoreElements())
	    ((Scripter) enumeration.nextElement()).clearViewport(viewport);
    }

    class MemoryCheck implements Runnable {
	volatile boolean shouldStop;
	long check_interval;
	MemoryManager memory_manager;

	MemoryCheck(long check_interval) {
	    memory_manager = MemoryManager.getInstance();

	    this.check_interval = check_interval;

	    // The thread is a daemon so it never keeps the VM alive. It runs one step below its
	    // inherited priority, but never below 1.
	    Thread t = new Thread(this, "Memory Check");
	    
	    t.setDaemon(true);

	    int priority = t.getPriority();

	    if (priority > 1) {
		try {
		    t.setPriority(priority - 1);
		} catch(RuntimeException e) {
		    /* no problem */
		}
	    }

	    t.start();
	}

	public void run() {
	    // It sleeps first, so the first memory check comes one full period after start.
	    for (;!shouldStop;) {
		try {
		    Thread.sleep(check_interval);
		    
		} catch (InterruptedException ignore) {
		    /* it must not happen */
		}

		if (memory_manager.isLowMemory())
		    onLowMemory();
	    }
	}

	private void checkMemory() {
	    if (memory_manager.isLowMemory()) {
		onLowMemory();
	    }
	}
    }
}
