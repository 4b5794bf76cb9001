package ice.storm;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.io.IOException;
import java.net.URL;

/**
 * The handler of one MIME family in a Viewport. The PilotFactory creates it, StormBase
 * initialises it with the Viewport's PilotContext, clears it for each new content and lets it
 * parse the content.
 */
public abstract class Pilot {

    protected PilotContext context;
    private String currentLocation;

    public void init(PilotContext context, String toolkitName) {
	this.context = context;
    }

    public PilotContext getPilotContext() {
	return context;
    }

    public Viewport getPilotViewport() {
	return context.findViewportByName(context.getViewportId());
    }

    /**
     * Fires the change with the Viewport as source. The last "location" fired is the current
     * location.
     */
    public void firePropertyChange(String name, Object oldValue, Object newValue) {
	if ("location".equals(name) && newValue instanceof String)
	    currentLocation = (String) newValue;
	context.firePropertyChange(name, oldValue, newValue);
    }

    public String getCurrentLocation() {
	return currentLocation;
    }

    /**
     * The Pilot's own script document, or null.
     */
    public DynamicObject getDocumentObject() {
	return null;
    }

    public URL getBaseLocation() {
	return null;
    }

    public void gotoRef(String ref) {
    }

    public abstract void clear(String contentType);

    public abstract void parse(ContentLoader loader) throws IOException;

    public abstract Component createComponent();

    public StormPrinter createPrinter() {
	return null;
    }

    public void onLowMemory() {
    }

    public void suspend() {
    }

    public void resume() {
    }

    public void getScrollPosition(Point p) {
    }

    public void setScrollPosition(int x, int y) {
    }

    public void setZoom(int zoom) {
    }

    public void setFont(Font font) {
    }

    public void modifiedByScript() {
    }

    /**
     * The Pilot's own window methods. NOT_FOUND leaves the call to the window.
     */
    public Object execDynamicMethodOnWindow(DynamicObject window, String name,
					    Object[] args, DynEnv env) {
	return DynamicObject.NOT_FOUND;
    }

    public Object getDynamicValueOnWindow(DynamicObject window, String name, DynEnv env) {
	return DynamicObject.NOT_FOUND;
    }

    /**
     * Returns DynamicObject.SETD_NOT_FOUND when the Pilot does not handle the name.
     */
    public int setDynamicValueOnWindow(DynamicObject window, String name,
				       Object value, DynEnv env) {
	return DynamicObject.SETD_NOT_FOUND;
    }
}
