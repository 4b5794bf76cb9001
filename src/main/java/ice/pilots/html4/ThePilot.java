package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.PilotContext;
import ice.storm.Scripter;
import ice.storm.StormPrinter;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import org.w3c.dom.html.HTMLCollection;

/**
 * The Pilot of text/html: it parses the page into a DDocument and shows it in its TheView.
 */
public class ThePilot extends Pilot {

	TheView view;
	private DDocument doc;

	public void init(PilotContext context, String toolkit) {
		this.context = context;
		view = new TheView(this, toolkit);
	}

	public Component createComponent() {
		return view.getComponent();
	}

	/**
	 * The page that goes runs the onunload of its body.
	 */
	public void clear(String contentType) {
		if (doc != null && doc.getDBody() != null) doc.getDBody().sendEvent(12);
		doc = null;
		view.setDocument(null);
	}

	/**
	 * The page's scripts see their document and location while it is read; when it is shown,
	 * the onload of its body runs.
	 */
	public void parse(ContentLoader loader) throws IOException {
		DDocument d = new DDocument();
		d.pilot = this;
		d.url = loader.getURL();
		doc = d;
		firePropertyChange("location", null, loader.getLocation());
		new HtmlParser(d).parse(loader.getInputStream(), loader.getContentType());
		loadApplets(d);
		String title = d.getTitle();
		firePropertyChange("title", null, title.length() > 0 ? title : loader.getLocation());
		view.setDocument(d);
		if (d.getDBody() != null) d.getDBody().sendEvent(11);
		DNode frameset = DDocument.child(d.getDocumentDElement(), 34);
		if (frameset != null) makeFrames(d, (DElement) frameset);
	}

	/**
	 * Makes the applet of each APPLET element through the Storm's class loader factory. An
	 * applet that cannot be made leaves the element's content in its place.
	 */
	private void loadApplets(DDocument d) {
		HTMLCollection c = d.getApplets();
		for (int i = 0; i < c.getLength(); i++) {
			DAppletElement e = (DAppletElement) c.item(i);
			try {
				e.painter = new AppletPainter(e, context.getURLClassLoaderFactory());
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * A FRAMESET page: each FRAME and nested FRAMESET becomes a child Viewport, the Storm puts
	 * them in place of this Viewport's children, and each FRAME's src is rendered into its own.
	 */
	private void makeFrames(DDocument d, DElement frameset) {
		Viewport frames = new Viewport();
		Vector sources = new Vector();
		addFrames(d, frames, frameset, sources);
		if (!context.configureViewport(frames)) return;
		for (int i = 0; i < sources.size(); i += 2)
			context.renderContent((String) sources.elementAt(i), null,
					      ((Viewport) sources.elementAt(i + 1)).getId());
	}

	/**
	 * Adds the frames of the FRAMESET (rows 92, cols 28) to the Viewport; a FRAME (name 63,
	 * src 102, scrolling 97) adds its resolved src and its Viewport to the sources.
	 */
	private void addFrames(DDocument d, Viewport viewport, DElement frameset, Vector sources) {
		viewport.setFrameset(frameset.getAttribute(92), frameset.getAttribute(28));
		for (DNode n = frameset.first; n != null; n = n.next) {
			if (n.tagId != 33 && n.tagId != 34) continue;
			DElement e = (DElement) n;
			Viewport child = new Viewport(e.getAttribute(63));
			viewport.addChild(child);
			if (n.tagId == 34) {
				addFrames(d, child, e, sources);
				continue;
			}
			child.setProperty("scrolling", e.getAttribute(97));
			String src = e.getAttribute(102);
			if (src == null) continue;
			URL url = d.resolveURL(src);
			sources.addElement(url != null ? url.toExternalForm() : src);
			sources.addElement(child);
		}
	}

	/**
	 * The document shown, which scripts see as window.document.
	 */
	public DynamicObject getDocumentObject() {
		return doc;
	}

	public URL getBaseLocation() {
		DDocument d = doc;
		if (d == null) return null;
		return d.baseURL != null ? d.baseURL : d.url;
	}

	/**
	 * Shows the A element of that name, else the element of that id, at the top.
	 */
	public void gotoRef(String ref) {
		DDocument d = doc;
		if (d == null || ref == null) return;
		DElement e = (DElement) d.getAnchors().namedItem(ref);
		if (e == null) e = (DElement) d.getElementById(ref);
		if (e != null) view.scrollToElement(e);
	}

	public StormPrinter createPrinter() {
		return view.createPrinter();
	}

	public void getScrollPosition(Point p) {
		view.getScrollPosition(p);
	}

	public void setScrollPosition(int x, int y) {
		view.setScrollPosition(x, y);
	}

	public void setZoom(int zoom) {
		view.setZoom(zoom);
	}

	public void setFont(Font font) {
		view.setFont(font);
	}

	public void modifiedByScript() {
		view.documentChanged();
	}

	public void onLowMemory() {
		FontCache.clear();
		FloatManager.clearPool();
	}

	//
	// Script slots of the nodes
	//

	/**
	 * The attribute id of an event handler name (onclick ...), else -1.
	 */
	int propertyNameToEventAttributeId(String name) {
		if (name.startsWith("on"))
			for (int id = 69; id <= 86; id++)
				if (name.equals(Names.instance.getAttrName(id))) return id;
		return -1;
	}

	boolean hasSlotOnNode(DNode node, String name, DynEnv env) {
		return false;
	}

	Object getSlotOnNode(DNode node, String name, DynEnv env) {
		return DynamicObject.NOT_FOUND;
	}

	boolean setSlotOnNode(DNode node, String name, Object value, DynEnv env) {
		return false;
	}

	void deleteSlotOnNode(DNode node, String name) {
	}

	void unlinkAllSlotsOnNode(DNode node) {
	}

	/**
	 * Runs the node's on... handler of the event, a function or the source of its body, through
	 * the Storm's JavaScript Scripter. A handler that returns false prevents the default action.
	 * While it runs, the target of a link or form (else the BASE target) is the context field
	 * "window_target", where window.open finds its default window.
	 */
	void evalScriptHandlerListeners(DNode node, DOMEvent e) {
		if (e.typeId <= 0 || e.typeId >= DOMEvent.handlerAttrs.length) return;
		int id = DOMEvent.handlerAttrs[e.typeId];
		Object handler = id != 0 ? node.getDAttrValueOrNull(id) : null;
		if (handler == null || context == null) return;
		Scripter scripter = context.getScripter("javascript");
		if (scripter == null) return;
		String target = null;
		if (node instanceof DHrefElement || node instanceof DFormElement) {
			target = ((DElement) node).getAttribute(108);
			if (target == null) target = node.doc.getBaseTarget();
		}
		Object oldTarget = DynEnv.setContextField("window_target", target);
		try {
			Object result = scripter.evalEventHandler(node, handler, e, getCurrentLocation(), 0, this);
			if (Boolean.FALSE.equals(result)) e.cancelDefault = true;
		} finally {
			DynEnv.setContextField("window_target", oldTarget);
		}
	}
}
