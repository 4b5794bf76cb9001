package ice.pilots.html4;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.TypeInfo;

/**
 * An attribute node. The attributes of a node form a list through next, each knowing its node
 * as masterNode (null while free). The value is a String, or a script function stored as an
 * on... handler.
 */
class DAttr extends DNode implements Attr {

	DNode masterNode;
	/** The next attribute of the same node (DNode.next is the sibling link of tree nodes). */
	DAttr next;
	int nameId;
	private Object value;

	DAttr(DDocument doc, int nameId) {
		super(doc, -1);
		this.nameId = nameId;
	}

	/**
	 * Copies the list in its order, each copy bound to newMaster. Attributes have no children,
	 * so deep changes nothing.
	 */
	static DAttr cloneList(DAttr head, DNode newMaster, boolean deep) {
		DAttr first = null, last = null;
		for (DAttr a = head; a != null; a = a.next) {
			DAttr c = new DAttr(a.doc, a.nameId);
			c.value = a.value;
			c.masterNode = newMaster;
			if (last == null) first = c;
			else last.next = c;
			last = c;
		}
		return first;
	}

	Object getObjectValue() {
		return value;
	}

	/**
	 * With quiet set the value is only stored, as the parser does before the node is in the
	 * tree; otherwise the node hears of the change.
	 */
	void setObjectValue(Object value, boolean quiet) {
		this.value = value;
		if (!quiet && masterNode != null) masterNode.onDAttrValueChange(this);
	}

	/**
	 * Called when the attribute has been linked into its node's list.
	 */
	void afterAddingToNode() {
	}

	/**
	 * Called when the attribute has been taken out of its node's list; with expand set the node
	 * hears of the change.
	 */
	void detachFromAttrList(boolean expand) {
		DNode master = masterNode;
		masterNode = null;
		next = null;
		if (expand && master != null) master.onDAttrValueChange(this);
	}

	public String getName() {
		return Names.instance.getAttrName(nameId);
	}

	public boolean getSpecified() {
		return true;
	}

	public String getValue() {
		return value == null ? null : value.toString();
	}

	public void setValue(String value) {
		setObjectValue(value, false);
	}

	public Element getOwnerElement() {
		return masterNode instanceof Element ? (Element) masterNode : null;
	}

	public TypeInfo getSchemaTypeInfo() {
		return null;
	}

	public boolean isId() {
		return nameId == 50;
	}

	public String getNodeName() {
		return getName();
	}

	public String getNodeValue() {
		return getValue();
	}

	public void setNodeValue(String value) {
		setValue(value);
	}

	public short getNodeType() {
		return ATTRIBUTE_NODE;
	}
}
