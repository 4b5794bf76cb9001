package ice.storm;

import ice.util.event_thread.EventDispatchThread;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The PilotContext of a Viewport. It runs the asynchronous renders of the Viewport, one after
 * the other, each on a loader thread of its own, and keeps the Viewport's loading state.
 */
class DefaultPilotContext implements PilotContext, PropertyChangeListener {

    StormBase base;
    Viewport viewport;
    ContentLoader storedCl;
    String state;

    private final Object renderLock = new Object();
    private Loader lastLoader;

    DefaultPilotContext(StormBase base, Viewport viewport) {
	this.base = base;
	this.viewport = viewport;
	viewport.addPropertyChangeListener(this);
    }

    /**
     * Starts the render of the loader off the caller's thread. It waits for the renders queued
     * before it, and is skipped if it has been stopped meanwhile.
     */
    void queueRenderContent(ContentLoader loader) {
	storedCl = loader;
	Loader thread = new Loader(loader);
	lastLoader = thread;
	thread.start();
    }

    /**
     * Stops the render in progress or queued. The renders queued later are not affected.
     */
    void stopLoading() {
	Loader thread = lastLoader;
	if (thread != null) {
	    thread.stopped = true;
	    // wakes a Pilot that waits for its content, as the image Pilot does, and ends a read
	    // that blocks on the connection of a render in progress
	    thread.interrupt();
	    if (thread.isAlive()) thread.loader.close();
	}
    }

    /**
     * True on the loader thread of a render that has been stopped.
     */
    boolean isStopRequested() {
	Thread thread = Thread.currentThread();
	return thread instanceof Loader && ((Loader) thread).stopped;
    }

    class Loader extends Thread {
	ContentLoader loader;
	volatile boolean stopped;

	Loader(ContentLoader loader) {
	    super("Content Loader");
	    this.loader = loader;
	    setDaemon(true);
	}

	public void run() {
	    synchronized (renderLock) {
		if (stopped) return;
		base.do_render_content(loader, viewport);
	    }
	    // timers that the page's scripts set meanwhile may start now
	    EventDispatchThread eventThread = viewport.eventThread;
	    if (eventThread != null) eventThread.invokePrescheduledLater();
	}
    }

    /**
     * Keeps the last contentLoading state of the Viewport itself.
     */
    public void propertyChange(PropertyChangeEvent evt) {
	if (evt.getSource() == viewport && "contentLoading".equals(evt.getPropertyName()))
	    state = (String) evt.getNewValue();
    }

    public void firePropertyChange(String name, Object oldValue, Object newValue) {
	base.firePropertyChangeEvent
	    (new PropertyChangeEvent(viewport, name, oldValue, newValue));
    }

    public void renderContent(String location, String contentType, String target) {
	Scripter scripter = base.getScripterForCodeLocation(location);
	if (scripter != null) {
	    scripter.evalCodeLocation(null, location, viewport.getPilot());
	    return;
	}
	base.renderContent(contentType, location, resolveTarget(target));
    }

    public void renderContent(ContentLoader loader, String target, boolean fully) {
	if (fully)
	    base.renderContentFully(loader, resolveTarget(target));
	else
	    base.renderContent(loader, resolveTarget(target));
    }

    /**
     * Turns a target relative to this Viewport into the id of a Viewport, or leaves the name
     * for StormBase ("_blank", or a window that does not exist yet).
     */
    private String resolveTarget(String target) {
	if (target == null || target.length() == 0 || target.equals("_self"))
	    return viewport.getId();
	Viewport found = viewport.findViewportInTreeByName(target);
	return found != null ? found.getId() : target;
    }

    public void refresh() {
	Component component = viewport.getPilotComponent();
	if (component != null) {
	    component.invalidate();
	    if (component.getParent() != null) component.getParent().validate();
	    component.repaint();
	}
    }

    public boolean configureViewport(Viewport newViewport) {
	return base.configureViewport(newViewport, viewport.getId());
    }

    public String getViewportId() {
	return viewport.getId();
    }

    public Viewport findViewportByName(String name) {
	return base.findViewportByName(name);
    }

    public Scripter getScripter(String name) {
	return base.getScripter(name);
    }

    public URLClassLoaderFactory getURLClassLoaderFactory() {
	return base.getURLClassLoaderFactory();
    }

    public void becameActive() {
	base.setActiveViewport(viewport);
    }
}
