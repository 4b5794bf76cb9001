package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ElementCSSInlineStyle;
import org.w3c.dom.html.HTMLElement;

/**
 * An element. Its attributes are the DAttr list of DNode, keyed by the ids of Names; the DOM
 * methods that take names map them to ids.
 */
public class DElement extends DNode implements HTMLElement, ElementCSSInlineStyle {

	/** Made by the HtmlDOMFixer, not by a tag of the page. */
	private boolean synthetic;
	private DStyleDeclaration style;

	DElement(DDocument doc, int tagId) {
		super(doc, tagId);
	}

	/**
	 * The value of an attribute, null when it is absent.
	 */
	public String getAttribute(int id) {
		Object v = getDAttrValueOrNull(id);
		return v == null ? null : v.toString();
	}

	/**
	 * A null value removes the attribute.
	 */
	public void setAttribute(int id, String value) {
		if (value == null) removeDAttr(id, true);
		else setDAttr(id, value, false);
	}

	/**
	 * The value as a number, -1 when the attribute is absent or no number.
	 */
	public int getAttributeAsInt(String name) {
		return getAttributeAsInt(attrNameToId(name));
	}

	int getAttributeAsInt(int id) {
		String s = getAttribute(id);
		if (s == null) return -1;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The id, else the name.
	 */
	String getIdOrName() {
		String s = getAttribute(50);
		return s != null ? s : getAttribute(63);
	}

	/**
	 * The name, else the id.
	 */
	String getNameOrId() {
		String s = getAttribute(63);
		return s != null ? s : getAttribute(50);
	}

	boolean isFormControl() {
		return false;
	}

	boolean getSynthetic() {
		return synthetic;
	}

	void setSynthetic(boolean synthetic) {
		this.synthetic = synthetic;
	}

	void copyAttrsFrom(DElement src) {
		copyAttrsFrom(src, true);
	}

	/**
	 * Copies the attributes of src; those this element has already are overwritten only when
	 * overwrite is set.
	 */
	void copyAttrsFrom(DElement src, boolean overwrite) {
		for (DAttr a = src.getDAttrListHead(); a != null; a = a.next)
			if (overwrite || getDAttr(a.nameId) == null)
				setDAttr(a.nameId, a.getObjectValue(), false);
	}

	/**
	 * Listeners of the element hear of each change of an attribute as "attrModified"; the view
	 * lays the page out again.
	 */
	protected void onDAttrValueChange(DAttr attr) {
		if (attr.nameId == 105 && style != null) style.setFirstDecl(styleDecls());
		if (doc != null) doc.mutation++;
		fireAttrModified();
	}

	/**
	 * Runs an event of the type with this element as target.
	 */
	void sendEvent(int typeId) {
		DOMEvent e = doc.createDOMEvent(typeId);
		e.target = this;
		doc.processEvent(e);
	}

	/**
	 * Listeners of the element hear that its state changed.
	 */
	void fireAttrModified() {
		DNodeListeners l = getEventListeners();
		if (l != null) l.handleEvent(new DOMEvent(23, this));
	}

	/**
	 * A copy makes its own inline style.
	 */
	protected void afterClone(boolean deep) {
		super.afterClone(deep);
		style = null;
	}

	//
	// Element
	//

	public String getNodeName() {
		return getTagName();
	}

	public short getNodeType() {
		return ELEMENT_NODE;
	}

	public NamedNodeMap getAttributes() {
		return new DAttrMap(this);
	}

	public String getTagName() {
		return Names.instance.getTagName(tagId);
	}

	public String getAttribute(String name) {
		return getAttribute(attrNameToId(name));
	}

	public void setAttribute(String name, String value) {
		setAttribute(attrNameToId(name), value);
	}

	public void removeAttribute(String name) {
		removeDAttr(attrNameToId(name), true);
	}

	public Attr getAttributeNode(String name) {
		return getDAttr(attrNameToId(name));
	}

	public Attr setAttributeNode(Attr newAttr) {
		return setDAttr((DAttr) newAttr, true);
	}

	public Attr removeAttributeNode(Attr oldAttr) {
		return removeDAttr((DAttr) oldAttr, true);
	}

	public NodeList getElementsByTagName(String name) {
		return new DNodeList(this, name);
	}

	public String getAttributeNS(String namespaceURI, String localName) {
		return getAttribute(localName);
	}

	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
		setAttribute(qualifiedName, value);
	}

	public void removeAttributeNS(String namespaceURI, String localName) {
		removeAttribute(localName);
	}

	public Attr getAttributeNodeNS(String namespaceURI, String localName) {
		return getAttributeNode(localName);
	}

	public Attr setAttributeNodeNS(Attr newAttr) {
		return setAttributeNode(newAttr);
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		return getElementsByTagName(localName);
	}

	public boolean hasAttribute(String name) {
		return getDAttr(attrNameToId(name)) != null;
	}

	public boolean hasAttributeNS(String namespaceURI, String localName) {
		return hasAttribute(localName);
	}

	public TypeInfo getSchemaTypeInfo() {
		return null;
	}

	public void setIdAttribute(String name, boolean isId) {
	}

	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
	}

	public void setIdAttributeNode(Attr idAttr, boolean isId) {
	}

	//
	// HTMLElement
	//

	public String getId() {
		return getAttribute(50);
	}

	public void setId(String id) {
		setAttribute(50, id);
	}

	public String getTitle() {
		return getAttribute(110);
	}

	public void setTitle(String title) {
		setAttribute(110, title);
	}

	public String getLang() {
		return getAttribute(53);
	}

	public void setLang(String lang) {
		setAttribute(53, lang);
	}

	public String getDir() {
		return getAttribute(37);
	}

	public void setDir(String dir) {
		setAttribute(37, dir);
	}

	public String getClassName() {
		return getAttribute(21);
	}

	public void setClassName(String className) {
		setAttribute(21, className);
	}

	public String getName() {
		return getAttribute(63);
	}

	public void setName(String name) {
		setAttribute(63, name);
	}

	/**
	 * The inline style: the declarations of the style attribute. Made on the first read, which
	 * is no change of the document.
	 */
	public CSSStyleDeclaration getStyle() {
		if (style == null) {
			style = new DStyleDeclaration(null, this);
			style.setFirstDecl(styleDecls());
		}
		return style;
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

	public int setDynamicValue(String name, Object value, DynEnv env) {
		int id = toDynamicId(name);
		if ((id & METHOD_MASK) != 0) {
			return SETD_IGNORE;
		}
		if ((id & FIELD_MASK) != 0) {
			return setDynamicValue(id & ~FIELD_MASK, value, env);
		}
		return super.setDynamicValue(name, value, env);
	}

	private Object getDynamicValue(int id) {
		switch (id) {
		case FieldOnly_className: return getClassName();
		case FieldOnly_id: return getId();
		case FieldOnly_name: return getName();
		case FieldOnly_style: return getStyle();
		case FieldOnly_tagName: return getTagName();
		case FieldOnly_title: return getTitle();
		}
		return null;
	}

	/**
	 * Returns 1 when the attribute was written, 2 for style and tagName, which cannot be set.
	 */
	private int setDynamicValue(int id, Object value, DynEnv env) {
		switch (id) {
		case FieldOnly_className: setClassName(env.toStr(value)); return SETD_OK;
		case FieldOnly_id: setId(env.toStr(value)); return SETD_OK;
		case FieldOnly_name: setName(env.toStr(value)); return SETD_OK;
		case FieldOnly_title: setTitle(env.toStr(value)); return SETD_OK;
		}
		return SETD_IGNORE;
	}

	private Object execDynamicMethod(int id, Object[] args, DynEnv env) {
		switch (id) {
		case Method_getAttribute: return getAttribute(env.toStr(args, 0));
		case Method_getElementsByTagName: return getElementsByTagName(env.toStr(args, 0));
		case Method_removeAttribute: removeAttribute(env.toStr(args, 0)); break;
		case Method_setAttribute: setAttribute(env.toStr(args, 0), env.toStr(args, 1)); break;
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
		case 2:
			s = "id"; r = FIELD_MASK | FieldOnly_id;
			break;
		case 4:
			s = "name"; r = FIELD_MASK | FieldOnly_name;
			break;
		case 5:
			switch (name.charAt(0)) {
			case 's': s = "style"; r = FIELD_MASK | FieldOnly_style; break;
			case 't': s = "title"; r = FIELD_MASK | FieldOnly_title; break;
			}
			break;
		case 7:
			s = "tagName"; r = FIELD_MASK | FieldOnly_tagName;
			break;
		case 9:
			s = "className"; r = FIELD_MASK | FieldOnly_className;
			break;
		case 12:
			switch (name.charAt(0)) {
			case 'g': s = "getAttribute"; r = METHOD_MASK | Method_getAttribute; break;
			case 's': s = "setAttribute"; r = METHOD_MASK | Method_setAttribute; break;
			}
			break;
		case 15:
			s = "removeAttribute"; r = METHOD_MASK | Method_removeAttribute;
			break;
		case 20:
			s = "getElementsByTagName"; r = METHOD_MASK | Method_getElementsByTagName;
			break;
		}
		return s != null && s.equals(name) ? r : 0;
	}

	private final static int FieldOnly_className = 1;
	private final static int FieldOnly_id = 2;
	private final static int FieldOnly_name = 3;
	private final static int FieldOnly_style = 4;
	private final static int FieldOnly_tagName = 5;
	private final static int FieldOnly_title = 6;
	private final static int Method_getAttribute = 1;
	private final static int Method_getElementsByTagName = 2;
	private final static int Method_removeAttribute = 3;
	private final static int Method_setAttribute = 4;

	/**
	 * The inline declarations, for the cascade; an element without a style attribute gets no
	 * style object for it.
	 */
	CSSDecl getInlineDecls() {
		if (style == null && getDAttr(105) == null) return null;
		getStyle();
		return style.firstDecl;
	}

	/**
	 * The declarations of the style attribute that parse, null when it is absent.
	 */
	private CSSDecl styleDecls() {
		String text = getAttribute(105);
		if (text == null) return null;
		CSSInlineBuilder b = new CSSInlineBuilder();
		CSSLex lex = new CSSLex();
		lex.setLexCallback(b);
		lex.parseInlineDeclaration(text);
		return b.getDeclarations();
	}
}
