package ice.storm;

import ice.util.event_thread.EventDispatchThread;

import java.awt.Component;
import java.awt.Container;
import java.awt.Panel;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A node of the tree of windows and frames. A top-level Viewport gets its container from the
 * StormCallback or from StormBase.setContainer; a child frame makes a Panel of its own in its
 * parent's container. The Pilot's component fills the container when there are no children.
 */
public class Viewport {

    private static int counter;

    Vector children = new Vector();
    PropertyListenerSet propertyListeners = new PropertyListenerSet();
    EventDispatchThread eventThread;

    private String id;
    private String name;
    private Viewport parent;
    private Pilot pilot;
    private Component pilotComponent;
    private PilotContext pilotContext;
    private Container container;
    private Hashtable properties = new Hashtable();
    private Object dynamicWrapper;
    String rows;
    String cols;
    private DocumentProxy document;

    public Viewport() {
	this(null);
    }

    public Viewport(String name) {
	this.name = name;
	synchronized (Viewport.class) {
	    id = "vp" + ++counter;
	}
    }

    public String getId() {
	return id;
    }

    /**
     * Returns "" for an unnamed Viewport.
     */
    public String getName() {
	return name == null ? "" : name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public Viewport getParent() {
	return parent;
    }

    /**
     * Adds a frame to a Viewport that is not yet in the Storm, as a Pilot builds a frameset
     * before it hands it to StormBase.configureViewport.
     */
    public void addChild(Viewport child) {
	children.addElement(child);
	child.parent = this;
    }

    /**
     * Sets the sizes of the rows and columns of the frames, as FRAMESET writes them
     * ("100,30%,*,2*"); null gives one row or column.
     */
    public void setFrameset(String rows, String cols) {
	this.rows = rows;
	this.cols = cols;
    }

    /**
     * Returns null when there are no children.
     */
    Enumeration getChildren() {
	return children.isEmpty() ? null : children.elements();
    }

    public int getChildrenCount() {
	return children.size();
    }

    public Viewport getChildByIndex(int index) {
	if (index < 0 || index >= children.size()) return null;
	return (Viewport) children.elementAt(index);
    }

    public Viewport findImmediateChild(String name) {
	for (int i = 0; i < children.size(); i++) {
	    Viewport child = (Viewport) children.elementAt(i);
	    if (child.getName().equals(name)) return child;
	}
	return null;
    }

    public void getViewAndAllChildren(Vector dest) {
	dest.addElement(this);
	for (int i = 0; i < children.size(); i++)
	    ((Viewport) children.elementAt(i)).getViewAndAllChildren(dest);
    }

    /**
     * Finds this Viewport or a descendant by its id or its name.
     */
    Viewport findViewportByName(String name) {
	if (name == null) return null;
	if (name.equals(id) || name.equals(this.name)) return this;
	for (int i = 0; i < children.size(); i++) {
	    Viewport found = ((Viewport) children.elementAt(i)).findViewportByName(name);
	    if (found != null) return found;
	}
	return null;
    }

    /**
     * Finds a name as seen from this Viewport: "_self", "_parent", "_top", or a name in the tree
     * of its top-level Viewport. "_blank" finds nothing.
     */
    public Viewport findViewportInTreeByName(String name) {
	Viewport top = this;
	while (top.parent != null) top = top.parent;

	if (name.equals("_self")) return this;
	if (name.equals("_parent")) return parent != null ? parent : this;
	if (name.equals("_top")) return top;
	if (name.equals("_blank")) return null;
	return top.findViewportByName(name);
    }

    Viewport findViewportByHistoryId(String historyId) {
	return findViewportByName(historyId);
    }

    //
    // Pilot
    //

    public Pilot getPilot() {
	return pilot;
    }

    /**
     * Shows the Pilot's component in this Viewport.
     */
    void setPilot(Pilot pilot) {
	this.pilot = pilot;
	pilotComponent = pilot.createComponent();
	if (container != null && pilotComponent != null) {
	    container.add(pilotComponent);
	    container.validate();
	}
    }

    /**
     * Takes the Pilot and its component out of this Viewport and out of the Scripters.
     */
    void removePilot() {
	Pilot old = pilot;
	if (old == null) return;
	pilot = null;
	if (container != null && pilotComponent != null)
	    container.remove(pilotComponent);
	pilotComponent = null;
	if (pilotContext != null)
	    ((DefaultPilotContext) pilotContext).base.unregisterPilot(old);
    }

    public Component getPilotComponent() {
	return pilotComponent;
    }

    PilotContext getPilotContext() {
	return pilotContext;
    }

    void setPilotContext(PilotContext pilotContext) {
	this.pilotContext = pilotContext;
    }

    boolean isStopRequested() {
	return pilotContext != null && ((DefaultPilotContext) pilotContext).isStopRequested();
    }

    //
    // Containers and the tree
    //

    /**
     * Sets the container of this Viewport and puts the containers of its children into it.
     */
    void setContainer(Container container) {
	this.container = container;
	for (int i = 0; i < children.size(); i++)
	    addChildContainer((Viewport) children.elementAt(i));
    }

    private void addChildContainer(Viewport child) {
	child.parent = this;
	if (container == null) return;
	if (child.container == null) {
	    Panel panel = new Panel();
	    panel.setLayout(new ViewportLayoutManager(child));
	    child.setContainer(panel);
	}
	container.add(child.container);
    }

    Container getContainer() {
	return container;
    }

    /**
     * Returns the window that holds this Viewport, or the container of its top-level Viewport
     * when that is in no window.
     */
    public Container getTopLevelContainer() {
	Viewport top = this;
	while (top.parent != null) top = top.parent;

	Container result = top.container;
	for (Container c = result; c != null; c = c.getParent())
	    if (c instanceof Window) return c;
	return result;
    }

    /**
     * Takes over the frameset and the children of the other Viewport.
     */
    void copyFramesetAndChildrenFrom(Viewport other) {
	rows = other.rows;
	cols = other.cols;
	for (int i = 0; i < other.children.size(); i++) {
	    Viewport child = (Viewport) other.children.elementAt(i);
	    children.addElement(child);
	    addChildContainer(child);
	}
	if (container != null) container.validate();
    }

    void disposeChildren() {
	for (int i = children.size(); i-- != 0; )
	    ((Viewport) children.elementAt(i)).dispose();
	children.removeAllElements();
	// the Pilot's component takes the room of the frames again
	if (container != null) container.validate();
    }

    /**
     * Ends this Viewport and its children: stops loading, drops the Pilot, leaves the Storm and
     * the parent's container, and ends the event thread.
     */
    void dispose() {
	disposeChildren();
	DefaultPilotContext context = (DefaultPilotContext) pilotContext;
	if (context != null) {
	    context.stopLoading();
	    removePilot();
	    context.base.unregisterViewport(this);
	}
	if (parent != null && container != null && parent.container != null)
	    parent.container.remove(container);

	EventDispatchThread thread = eventThread;
	eventThread = null;
	if (thread != null) thread.terminate();
    }

    //
    // Listeners
    //

    void addPropertyChangeListener(PropertyChangeListener listener) {
	propertyListeners.addPropertyChangeListener(listener);
    }

    void removePropertyChangeListener(PropertyChangeListener listener) {
	propertyListeners.removePropertyChangeListener(listener);
    }

    void removeAllPropertyChangeListeners() {
	propertyListeners.removeAll();
    }

    //
    // Script support
    //

    public Object getProperty(Object key) {
	return properties.get(key);
    }

    /**
     * A null value removes the key.
     */
    public void setProperty(Object key, Object value) {
	if (value == null)
	    properties.remove(key);
	else
	    properties.put(key, value);
    }

    public Object getDynamicWrapper() {
	return dynamicWrapper;
    }

    public void setDynamicWrapper(Object wrapper) {
	dynamicWrapper = wrapper;
    }

    /**
     * The event thread of this Viewport, started when first asked for.
     */
    public synchronized EventDispatchThread getEventDispatchThread() {
	if (eventThread == null) {
	    eventThread = new EventDispatchThread();
	    eventThread.start();
	}
	return eventThread;
    }

    /**
     * The document of the Pilot when it has one, else a proxy of this Viewport.
     */
    public DynamicObject getDocumentObject() {
	DynamicObject pilotDocument = pilot != null ? pilot.getDocumentObject() : null;
	if (pilotDocument != null) return pilotDocument;
	if (document == null) document = new DocumentProxy(this);
	return document;
    }

    public URL getLocationURL() {
	try {
	    return new URL(pilot.getCurrentLocation());
	} catch (Exception e) {
	    return null;
	}
    }

    public URL getBaseURL() {
	Pilot p = pilot;
	return p != null ? p.getBaseLocation() : null;
    }

    /**
     * The base URL of the Viewport whose script runs on the current thread: the context field
     * Viewport.class, which the Scripter sets while it runs code.
     */
    public static URL getContextViewBaseURL() {
	Viewport view = (Viewport) DynEnv.getContextFieldOrNull(Viewport.class);
	return view != null ? view.getBaseURL() : null;
    }
}
