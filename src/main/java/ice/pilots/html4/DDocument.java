package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Viewport;

import java.net.URL;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.stylesheets.DocumentStyle;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * The document node of an HTML page (tag id 0). It creates the nodes of its tree, keeps the
 * page's location, base and charset, and runs the DOM events of its nodes.
 */
public class DDocument extends DNode implements HTMLDocument, DocumentView, DocumentEvent,
		DocumentStyle {

	/** Bumped by every change of the tree or of a style. */
	int mutation;
	ThePilot pilot;
	int defaultNamespace = 2;
	/** The location of the page, its BASE href and target, and the charset it was read in. */
	URL url;
	URL baseURL;
	String baseTarget;
	String charset;
	/** What the page's scripts write while it is read; null once it is read. */
	StringBuffer written;
	/** The sheets of the STYLE and LINK elements, in the order of the page. */
	DStyleSheetList styleSheets = new DStyleSheetList();

	DDocument() {
		super(null, 0);
		doc = this;
	}

	//
	// Nodes
	//

	/**
	 * An element of the class its tag needs.
	 */
	DElement createElement(int tagId) {
		switch (tagId) {
		case 1: case 6:
			return new DHrefElement(this, tagId);
		case 5:
			return new DAppletElement(this, tagId);
		case 15: case 47:
			return new DInputElement(this, tagId);
		case 32:
			return new DFormElement(this, tagId, pilot != null ? pilot.getPilotContext() : null);
		case 55:
			return new DMapElement(this, tagId);
		case 63:
			return new DOptionElement(this, tagId);
		case 71:
			return new DSelectElement(this, tagId);
		case 82:
			return new DTextAreaElement(this, tagId);
		}
		return new DElement(this, tagId);
	}

	DTextNode createDTextNode(String text, boolean keepSpace) {
		return new DTextNode(this, text, keepSpace);
	}

	DAttr createAttribute(int id) {
		return new DAttr(this, id);
	}

	/**
	 * A new event of the type; mouse, key and focus events are UI events.
	 */
	DOMEvent createDOMEvent(int typeId) {
		if (typeId >= 1 && typeId <= 10 || typeId == 21 || typeId == 22)
			return new DOMUIEvent(typeId, null);
		return new DOMEvent(typeId, null);
	}

	/**
	 * The first child of node with the tag, or null.
	 */
	static DNode child(DNode node, int tagId) {
		if (node != null)
			for (DNode c = node.first; c != null; c = c.next)
				if (c.tagId == tagId) return c;
		return null;
	}

	DElement getDocumentDElement() {
		return (DElement) child(this, 43);
	}

	DElement getHead() {
		return (DElement) child(getDocumentDElement(), 41);
	}

	DElement getDBody() {
		return (DElement) child(getDocumentDElement(), 13);
	}

	//
	// Events
	//

	/**
	 * Runs the event: the capturing listeners from the document down to the target's parent,
	 * the target's listeners and handler, the same up again while the event bubbles and is not
	 * stopped, then the default action of the target and its ancestors unless it was prevented.
	 */
	void processEvent(DOMEvent e) {
		DNode target = e.target;
		Vector path = new Vector();
		for (DNode n = target.parent; n != null; n = n.parent)
			path.addElement(n);

		e.phase = Event.CAPTURING_PHASE;
		for (int i = path.size() - 1; i >= 0 && !e.cancel; i--) {
			e.currentTarget = (DNode) path.elementAt(i);
			e.currentTarget.processCaptureListeners(e);
		}
		e.phase = Event.AT_TARGET;
		e.currentTarget = target;
		target.processEventListeners(e);
		if (e.getBubbles()) {
			e.phase = Event.BUBBLING_PHASE;
			for (int i = 0; i < path.size() && !e.cancel; i++) {
				e.currentTarget = (DNode) path.elementAt(i);
				e.currentTarget.processBubbledEvent(e);
			}
		}
		for (DNode n = target; n != null && !e.cancelDefault; n = n.parent)
			n.processDefaultAction(e);
	}

	public Event createEvent(String eventType) {
		if ("UIEvents".equals(eventType) || "MouseEvents".equals(eventType))
			return new DOMUIEvent(0, null);
		if ("Events".equals(eventType) || "HTMLEvents".equals(eventType))
			return new DOMEvent(0, null);
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, eventType);
	}

	//
	// Locations
	//

	/**
	 * The location resolved against the base of the page; null for a script location or one
	 * that does not resolve.
	 */
	URL resolveURL(String location) {
		if (location.regionMatches(true, 0, "javascript:", 0, 11)) return null;
		try {
			return new URL(baseURL != null ? baseURL : url, location);
		} catch (Exception e) {
			return null;
		}
	}

	String getBaseTarget() {
		return baseTarget;
	}

	String getCurrentLocation() {
		return url != null ? url.toExternalForm() : null;
	}

	public Viewport getDocumentVieport() {
		return pilot != null ? pilot.getPilotViewport() : null;
	}

	public AbstractView getDefaultView() {
		return pilot != null ? pilot.view : null;
	}

	public StyleSheetList getStyleSheets() {
		return styleSheets;
	}

	//
	// Document
	//

	public String getNodeName() {
		return "#document";
	}

	public short getNodeType() {
		return DOCUMENT_NODE;
	}

	public DocumentType getDoctype() {
		return null;
	}

	public DOMImplementation getImplementation() {
		if (DOM.theDOM == null) DOM.theDOM = new DOM();
		return DOM.theDOM;
	}

	public Element getDocumentElement() {
		return getDocumentDElement();
	}

	public Element createElement(String tagName) {
		return createElement(Names.instance.getTagId(defaultNamespace, tagName));
	}

	public DocumentFragment createDocumentFragment() {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "no fragments");
	}

	public Text createTextNode(String data) {
		return createDTextNode(data, false);
	}

	public Comment createComment(String data) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "no comments");
	}

	public CDATASection createCDATASection(String data) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "HTML has no CDATA");
	}

	public ProcessingInstruction createProcessingInstruction(String target, String data) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "HTML has no PI");
	}

	public Attr createAttribute(String name) {
		return createAttribute(attrNameToId(name));
	}

	public EntityReference createEntityReference(String name) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "no entity references");
	}

	public NodeList getElementsByTagName(String tagname) {
		return new DNodeList(this, tagname);
	}

	/**
	 * A copy of a node of this document; nodes of other documents are not taken.
	 */
	public Node importNode(Node importedNode, boolean deep) {
		if (importedNode instanceof DNode && ((DNode) importedNode).doc == this)
			return importedNode.cloneNode(deep);
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "node of another document");
	}

	public Element createElementNS(String namespaceURI, String qualifiedName) {
		return createElement(qualifiedName);
	}

	public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
		return createAttribute(qualifiedName);
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		return getElementsByTagName(localName);
	}

	public Element getElementById(String elementId) {
		return getElementById_r(this, elementId);
	}

	private static DElement getElementById_r(DNode node, String id) {
		for (DNode c = node.first; c != null; c = c.next) {
			if (c instanceof DElement && id.equals(((DElement) c).getAttribute(50)))
				return (DElement) c;
			DElement found = getElementById_r(c, id);
			if (found != null) return found;
		}
		return null;
	}

	public String getInputEncoding() {
		return charset;
	}

	public String getXmlEncoding() {
		return null;
	}

	public boolean getXmlStandalone() {
		return false;
	}

	public void setXmlStandalone(boolean xmlStandalone) {
	}

	public String getXmlVersion() {
		return null;
	}

	public void setXmlVersion(String xmlVersion) {
	}

	public boolean getStrictErrorChecking() {
		return false;
	}

	public void setStrictErrorChecking(boolean strictErrorChecking) {
	}

	public String getDocumentURI() {
		return getCurrentLocation();
	}

	public void setDocumentURI(String documentURI) {
	}

	public Node adoptNode(Node source) {
		return importNode(source, true);
	}

	public DOMConfiguration getDomConfig() {
		return null;
	}

	public void normalizeDocument() {
		normalize();
	}

	public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "no renaming");
	}

	//
	// HTMLDocument
	//

	/**
	 * The text of the TITLE, "" when there is none.
	 */
	public String getTitle() {
		DNode title = child(getHead(), 86);
		return title != null ? title.getInnerText().trim() : "";
	}

	public void setTitle(String title) {
		DNode t = child(getHead(), 86);
		if (t != null) t.setInnerText(title);
		if (pilot != null) pilot.firePropertyChange("title", null, title);
	}

	public String getReferrer() {
		return null;
	}

	public String getDomain() {
		return url != null ? url.getHost() : null;
	}

	public String getURL() {
		return getCurrentLocation();
	}

	public HTMLElement getBody() {
		return getDBody();
	}

	public void setBody(HTMLElement body) {
		DElement html = getDocumentDElement();
		DElement old = getDBody();
		if (old != null) html.replaceChild(body, old);
		else html.appendChild(body);
	}

	public HTMLCollection getImages() {
		return new DNodeList(this, "img");
	}

	public HTMLCollection getApplets() {
		return new DNodeList(this, "applet");
	}

	/**
	 * The A and AREA elements with an href.
	 */
	public HTMLCollection getLinks() {
		return new DNodeList(this, null) {
			boolean matches(DNode n) {
				return n instanceof DHrefElement && ((DElement) n).getAttribute(46) != null;
			}
		};
	}

	public HTMLCollection getForms() {
		return new DNodeList(this, "form");
	}

	/**
	 * The A elements with a name.
	 */
	public HTMLCollection getAnchors() {
		return new DNodeList(this, null) {
			boolean matches(DNode n) {
				return n.tagId == 1 && ((DElement) n).getAttribute(63) != null;
			}
		};
	}

	public String getCookie() {
		return "";
	}

	public void setCookie(String cookie) {
	}

	public void open() {
	}

	public void close() {
	}

	/**
	 * While the page is read, the text goes into the page where the running script stands.
	 */
	public void write(String text) {
		if (written != null) written.append(text);
	}

	public void writeln(String text) {
		write(text + "\n");
	}

	public NodeList getElementsByName(final String elementName) {
		return new DNodeList(this, null) {
			boolean matches(DNode n) {
				return n instanceof DElement && elementName.equals(((DElement) n).getAttribute(63));
			}
		};
	}

	//
	// Script side
	//

	public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
		int id = toDynamicId(name);
		if ((id & METHOD_MASK) != 0) {
			return execDynamicMethod(id & ~METHOD_MASK, args, env);
		}
		return super.execDynamicMethod(name, args, env);
	}

	public Object getDynamicValue(String name, DynEnv env) {
		int id = toDynamicId(name);
		if ((id & METHOD_MASK) != 0) {
			return env.wrapMethod(this, name);
		}
		if ((id & FIELD_MASK) != 0) {
			return getDynamicValue(id & ~FIELD_MASK);
		}
		return super.getDynamicValue(name, env);
	}

	/**
	 * Returns 1 when the title was written, 2 for the other names of the table.
	 */
	public int setDynamicValue(String name, Object value, DynEnv env) {
		int id = toDynamicId(name);
		if (id == (FIELD_MASK | FieldOnly_title)) {
			setTitle(env.toStr(value));
			return SETD_OK;
		}
		if (id != 0) {
			return SETD_IGNORE;
		}
		return super.setDynamicValue(name, value, env);
	}

	private Object getDynamicValue(int id) {
		switch (id) {
		case FieldOnly_applets: return getApplets();
		case FieldOnly_body: return getDBody();
		case FieldOnly_forms: return getForms();
		case FieldOnly_images: return getImages();
		case FieldOnly_links: return getLinks();
		case FieldOnly_styleSheets: return styleSheets;
		case FieldOnly_title: return getTitle();
		}
		return null;
	}

	private Object execDynamicMethod(int id, Object[] args, DynEnv env) {
		switch (id) {
		case Method_createElement: return createElement(env.toStr(args, 0));
		case Method_getElementById: return getElementById(env.toStr(args, 0));
		case Method_getElementsByTagName: return getElementsByTagName(env.toStr(args, 0));
		case Method_write: write(env.toStr(args, 0)); break;
		case Method_writeln: writeln(env.toStr(args, 0)); break;
		}
		return DynamicObject.VOID_MARK;
	}

	/**
	 * Property and method ids overlap; the 0x8000 (property) or 0x4000 (method) tag tells them
	 * apart. A name is told by its length, then by its first letter.
	 */
	private static int toDynamicId(String name) {
		String s = null;
		int r = 0;
		switch (name.length()) {
		case 4:
			s = "body"; r = FIELD_MASK | FieldOnly_body;
			break;
		case 5:
			switch (name.charAt(0)) {
			case 'f': s = "forms"; r = FIELD_MASK | FieldOnly_forms; break;
			case 'l': s = "links"; r = FIELD_MASK | FieldOnly_links; break;
			case 't': s = "title"; r = FIELD_MASK | FieldOnly_title; break;
			case 'w': s = "write"; r = METHOD_MASK | Method_write; break;
			}
			break;
		case 6:
			s = "images"; r = FIELD_MASK | FieldOnly_images;
			break;
		case 7:
			switch (name.charAt(0)) {
			case 'a': s = "applets"; r = FIELD_MASK | FieldOnly_applets; break;
			case 'w': s = "writeln"; r = METHOD_MASK | Method_writeln; break;
			}
			break;
		case 11:
			s = "styleSheets"; r = FIELD_MASK | FieldOnly_styleSheets;
			break;
		case 13:
			s = "createElement"; r = METHOD_MASK | Method_createElement;
			break;
		case 14:
			s = "getElementById"; r = METHOD_MASK | Method_getElementById;
			break;
		case 20:
			s = "getElementsByTagName"; r = METHOD_MASK | Method_getElementsByTagName;
			break;
		}
		return s != null && s.equals(name) ? r : 0;
	}

	private final static int FieldOnly_body = 1;
	private final static int FieldOnly_forms = 2;
	private final static int FieldOnly_images = 3;
	private final static int FieldOnly_links = 4;
	private final static int FieldOnly_title = 5;
	private final static int FieldOnly_applets = 6;
	private final static int FieldOnly_styleSheets = 7;
	private final static int Method_createElement = 1;
	private final static int Method_getElementById = 2;
	private final static int Method_getElementsByTagName = 3;
	private final static int Method_write = 4;
	private final static int Method_writeln = 5;
}
