package ice.pilots.html4;

import ice.storm.DynamicList;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

/**
 * The elements below root with a tag name ("*" or null: all), in document order. The list is
 * live: it is gathered again whenever the document has changed.
 */
public class DNodeList extends DynamicList implements NodeList, HTMLCollection {

	DNode root;
	int tagId;
	private Vector v;
	private int mutation;

	DNodeList(DNode root, String tagName) {
		this.root = root;
		if (tagName != null && !"*".equals(tagName))
			tagId = Names.instance.getTagId(root.doc.defaultNamespace, tagName);
	}

	/**
	 * Whether the list holds the node; subclasses choose by other rules.
	 */
	boolean matches(DNode n) {
		return n instanceof DElement && (tagId == 0 || n.tagId == tagId);
	}

	private Vector nodes() {
		if (v == null || mutation != root.doc.mutation) {
			Vector nv = new Vector();
			for (DNode c = root.first; c != null; c = c.next)
				record_r(c, nv);
			mutation = root.doc.mutation;
			v = nv;
		}
		return v;
	}

	private void record_r(DNode n, Vector nv) {
		if (matches(n)) nv.addElement(n);
		for (DNode c = n.first; c != null; c = c.next)
			record_r(c, nv);
	}

	public int getLength() {
		return nodes().size();
	}

	public Node item(int index) {
		Vector nv = nodes();
		return index >= 0 && index < nv.size() ? (Node) nv.elementAt(index) : null;
	}

	/**
	 * The first element whose id, else name, is the name.
	 */
	public Node namedItem(String name) {
		Vector nv = nodes();
		for (int i = 0; i < nv.size(); i++) {
			DElement e = (DElement) nv.elementAt(i);
			if (name.equals(e.getAttribute(50))) return e;
		}
		for (int i = 0; i < nv.size(); i++) {
			DElement e = (DElement) nv.elementAt(i);
			if (name.equals(e.getAttribute(63))) return e;
		}
		return null;
	}

	protected Object script_item(int index) {
		return item(index);
	}

	protected Object script_namedItem(String name) {
		return namedItem(name);
	}

	protected Object script_tags(String name) {
		return new DNodeList(root, name);
	}
}
