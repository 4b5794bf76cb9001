package ice.pilots.html4;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The ids of tag and attribute names. The HTML 4.01 elements and attributes have fixed ids in
 * alphabetical order (tag 0 is the document, 92 is text); other names get fresh ids on first use.
 * Names are looked up without regard to case.
 */
class Names {

	private static final String[] tags = {
		"#document", "A", "ABBR", "ACRONYM", "ADDRESS", "APPLET", "AREA", "B", "BASE",
		"BASEFONT", "BDO", "BIG", "BLOCKQUOTE", "BODY", "BR", "BUTTON", "CAPTION", "CENTER",
		"CITE", "CODE", "COL", "COLGROUP", "DD", "DEL", "DFN", "DIR", "DIV", "DL", "DT", "EM",
		"FIELDSET", "FONT", "FORM", "FRAME", "FRAMESET", "H1", "H2", "H3", "H4", "H5", "H6",
		"HEAD", "HR", "HTML", "I", "IFRAME", "IMG", "INPUT", "INS", "ISINDEX", "KBD", "LABEL",
		"LEGEND", "LI", "LINK", "MAP", "MENU", "META", "NOFRAMES", "NOSCRIPT", "OBJECT", "OL",
		"OPTGROUP", "OPTION", "P", "PARAM", "PRE", "Q", "S", "SAMP", "SCRIPT", "SELECT", "SMALL",
		"SPAN", "STRIKE", "STRONG", "STYLE", "SUB", "SUP", "TABLE", "TBODY", "TD", "TEXTAREA",
		"TFOOT", "TH", "THEAD", "TITLE", "TR", "TT", "U", "UL", "VAR", "#text"
	};

	private static final String[] attrs = {
		null, "abbr", "accept-charset", "accept", "accesskey", "action", "align", "alink", "alt",
		"archive", "axis", "background", "bgcolor", "border", "cellpadding", "cellspacing",
		"char", "charoff", "charset", "checked", "cite", "class", "classid", "clear", "code",
		"codebase", "codetype", "color", "cols", "colspan", "compact", "content", "coords",
		"data", "datetime", "declare", "defer", "dir", "disabled", "enctype", "face", "for",
		"frame", "frameborder", "headers", "height", "href", "hreflang", "hspace", "http-equiv",
		"id", "ismap", "label", "lang", "language", "link", "longdesc", "marginheight",
		"marginwidth", "maxlength", "media", "method", "multiple", "name", "nohref", "noresize",
		"noshade", "nowrap", "object", "onblur", "onchange", "onclick", "ondblclick", "onfocus",
		"onkeydown", "onkeypress", "onkeyup", "onload", "onmousedown", "onmousemove",
		"onmouseout", "onmouseover", "onmouseup", "onreset", "onselect", "onsubmit", "onunload",
		"profile", "prompt", "readonly", "rel", "rev", "rows", "rowspan", "rules", "scheme",
		"scope", "scrolling", "selected", "shape", "size", "span", "src", "standby", "start",
		"style", "summary", "tabindex", "target", "text", "title", "type", "usemap", "valign",
		"value", "valuetype", "version", "vlink", "vspace", "width"
	};

	/** Made after the tables above, which it reads. */
	static Names instance = new Names();

	private Hashtable tagIds = new Hashtable();
	private Vector tagNames = new Vector();
	private Hashtable attrIds = new Hashtable();
	private Vector attrNames = new Vector();

	private Names() {
		for (int i = 0; i < tags.length; i++)
			add(tagIds, tagNames, tags[i]);
		for (int i = 0; i < attrs.length; i++)
			add(attrIds, attrNames, attrs[i]);
	}

	private static int add(Hashtable ids, Vector names, String name) {
		int id = names.size();
		names.addElement(name);
		if (name != null) ids.put(toLowerCase(name), new Integer(id));
		return id;
	}

	/**
	 * The namespace is that of the document; HTML (2) is the only one, and its names are shared.
	 * An unknown name gets the next free id.
	 */
	synchronized int getTagId(int namespace, String name) {
		Integer id = (Integer) tagIds.get(toLowerCase(name));
		if (id != null) return id.intValue();
		return add(tagIds, tagNames, name.toUpperCase());
	}

	synchronized int getAttrId(int namespace, String name) {
		Integer id = (Integer) attrIds.get(toLowerCase(name));
		if (id != null) return id.intValue();
		return add(attrIds, attrNames, toLowerCase(name));
	}

	/**
	 * The upper-case name of a tag id, or null for an id never given.
	 */
	synchronized String getTagName(int id) {
		return id >= 0 && id < tagNames.size() ? (String) tagNames.elementAt(id) : null;
	}

	/**
	 * The lower-case name of an attribute id, or null for an id never given.
	 */
	synchronized String getAttrName(int id) {
		return id > 0 && id < attrNames.size() ? (String) attrNames.elementAt(id) : null;
	}

	/**
	 * Lower-cases the ASCII letters only, as HTML names want whatever the default locale.
	 */
	static String toLowerCase(String s) {
		int i = 0, n = s.length();
		while (i < n && (s.charAt(i) < 'A' || s.charAt(i) > 'Z')) i++;
		if (i == n) return s;
		char[] c = s.toCharArray();
		for (; i < n; i++)
			if (c[i] >= 'A' && c[i] <= 'Z') c[i] += 'a' - 'A';
		return new String(c);
	}
}
