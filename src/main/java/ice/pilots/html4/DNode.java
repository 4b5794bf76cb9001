/*
 * Implements one node of an HTML DOM tree that is also a script-visible object, keeping the tree
 * as links between nodes rather than in child arrays. Every node holds links to its parent, its
 * two siblings and its first and last child, and a singly linked list of DAttr attributes keyed by
 * integer name ids. The child and attribute methods keep these links consistent and increment the
 * owning document's mutation counter on each structural change. Script access is routed two ways:
 * slot methods send event-handler attribute names to the attribute list and other names to the
 * document's pilot, while the dynamic-value methods resolve names through toDynamicId into masked
 * ids and dispatch with switch statements. Event dispatch hands the event to the document, which
 * calls back into the capture, listener and default-action hooks.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class DNode extends DynamicObject implements Node, EventTarget, Cloneable {
	
	/**
	 * Owning document. Methods that take another node compare this reference by identity to reject
	 * nodes from other documents; the slot methods dereference doc.pilot without a null check, so
	 * they need a node that has not been disposed.
	 */
	protected DDocument doc;
	/**
	 * Tree links. The methods below keep these rules: first.prev and last.next are null, every
	 * child's parent is this node, and first and last are both null or both set.
	 */
	protected DNode parent;
	protected DNode prev;
	protected DNode next;
	protected DNode first;
	protected DNode last;
	
	/**
	 * Created only on demand by ensureEventListeners and reset to null on cloning, so a copy never
	 * shares the original's listeners.
	 */
	private DNodeListeners nodeEventListeners;
	
	/**
	 * Each new attribute is pushed at the head, so the list runs from newest to oldest and index
	 * lookups count from the newest entry.
	 */
	private DAttr attrListHead;
	
	int tagId;
	
	/**
	 * A new node starts detached, with no parent, siblings or children.
	 */
	DNode(DDocument doc, int tagId) {
		this.tagId = tagId;
		this.doc = doc;
	}
	
	/**
	 * Recursive teardown of the subtree. The next sibling is saved before each child is disposed,
	 * because disposing a child clears its next link. Attributes and listeners are left in place.
	 */
	void dispose() {
		DNode child = first;
		while (child != null) {
			DNode nextChild = child.next;
			child.dispose();
			child = nextChild;
		}
		
		parent = null;
		doc = null;
		prev = null;
		next = null;
		last = null;
		first = null;
	}
	
	protected void afterClone(boolean deep) {
		// After Object.clone the copy still points at the original's children; that head is saved
		// so the children can be walked once the copy's own links have been cleared.
		DNode origFirstChild = first;

		// Runs while doc is still set, because unlinkAllSlots reaches the pilot through doc.
		unlinkAllSlots();
		
		// Without this reset the copy would share sibling and child pointers with the original and
		// corrupt both lists.
		parent = null;
		prev = null;
		next = null;
		first = null;
		last = null;
		nodeEventListeners = null;
		
		// The copy gets its own attribute list built by DAttr.cloneList for this node, and the
		// deep flag is passed on.
		attrListHead = DAttr.cloneList(attrListHead, this, deep);
		
		// Each original child is cloned deeply and appended to the copy. The walk follows the
		// original child's next link, which appending the clone leaves unchanged. A null clone is
		// skipped.
		if (deep) {
			DNode child = origFirstChild;
			while (child != null) {
				DNode clonedChild = (DNode)child.clone(deep);
				if (clonedChild != null) {
					appendDChild(clonedChild);
				}
				child = child.next;
			}
		}
	}
	
	/**
	 * Shallow field copy followed by afterClone. It returns null only when Object.clone throws.
	 */
	public Object clone(boolean deep) {
		try {
			DNode c = (DNode)super.clone();
			c.afterClone(deep);
			return c;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	public Object clone() {
		return clone(false);
	}
	
	public final int getNameId() {
		return tagId;
	}
	
	/**
	 * appendDChild and removeDChild go through this method, so an override sees attach and detach
	 * on those paths.
	 */
	protected void setParent(DNode newParent) {
		parent = newParent;
	}
	
	protected DNode getParentDNode() {
		return parent;
	}
	
	public DDocument getOwnerDDocument() {
		return doc;
	}
	
	protected DNode getFirstDChild() {
		return first;
	}
	
	protected DNode getLastDChild() {
		return last;
	}
	
	protected DNode getNextDSibling() {
		return next;
	}
	
	protected DNode getPreviousDSibling() {
		return prev;
	}
	
	/**
	 * Appending the node to itself returns null; ancestors are not checked here. A node that
	 * already has a parent is removed first, even when that parent is this node. For example, with
	 * children A,B,C, appending A gives B,C,A. A move therefore increments the mutation counter
	 * twice.
	 */
	protected DNode appendDChild(DNode newChild) {
		if (newChild == this) {
			return null;
		}
		
		if (newChild.parent != null) {
			newChild.parent.removeDChild(newChild);
		}
		
		// Empty list: the new node becomes both first and last.
		if (last == null) {
			last = newChild;
			first = newChild;
			newChild.prev = null;
		} else {
			last.next = newChild;
			newChild.prev = last;
			last = newChild;
		}
		newChild.next = null;
		newChild.setParent(this);
		if (doc != null) {
			doc.mutation++;
		}
		return newChild;
	}
	
	/**
	 * Delegates the name-to-id lookup to the shared Names table, passing the constant as it
	 * stands.
	 */
	protected int attrNameToId(String name) {
		return Names.instance.getAttrId(2, name);
	}
	
	/**
	 * Empty hook. setDAttr(DAttr, true) calls it after linking a new attribute.
	 */
	protected void onDAttrValueChange(DAttr attr) {}
	
	/**
	 * Needs a live doc. The caller must store the result as the new list head, because next is
	 * already set to the old head.
	 */
	final DAttr createDAttr(int id, DNode master, DAttr next) {
		DAttr newAttr = doc.createAttribute(id);
		newAttr.masterNode = master;
		newAttr.next = next;
		return newAttr;
	}
	
	protected final DAttr getDAttrListHead() {
		return attrListHead;
	}
	
	/**
	 * Counts by walking the whole list, so the cost grows linearly with the number of attributes.
	 */
	protected int getDAttrCount() {
		int count = 0;
		DAttr attr = attrListHead;
		while (attr != null) {
			attr = attr.next;
			count++;
		}
		return count;
	}
	
	/**
	 * Returns the value of the first attribute with this id. The null result means either that no
	 * attribute has the id or that the attribute's value is null.
	 */
	protected Object getDAttrValueOrNull(int id) {
		DAttr attr = attrListHead;
		while (attr != null) {
			if (attr.nameId == id) {
				return attr.getObjectValue();
			}
			attr = attr.next;
		}
		return null;
	}
	
	protected DAttr getDAttr(int id) {
		DAttr attr = attrListHead;
		while (attr != null) {
			if (attr.nameId == id) {
				return attr;
			}
			attr = attr.next;
		}
		return null;
	}
	
	/**
	 * Index 0 is the head, which is the newest attribute. An index past the end gives null, and so
	 * does a negative index, because the counter never reaches zero before the list ends.
	 */
	protected DAttr getDAttrFromIndex(int index) {
		DAttr attr = attrListHead;
		while (attr != null && index != 0) {
			attr = attr.next;
			index--;
		}
		return attr;
	}
	
	/**
	 * Updates the first attribute with the id, or creates one at the head when there is none.
	 * Setting null keeps the entry in the list, so deleteSlot does not shrink it.
	 */
	protected void setDAttr(int id, Object value, boolean quiet) {
		DAttr found = attrListHead;
		{
			DAttr attr = found;
			while (attr != null) {
				if (attr.nameId == id) {
					break;
				}
				attr = attr.next;
			}
			found = attr;
		}
		
		if (found == null) {
			DAttr newAttr = createDAttr(id, this, attrListHead);
			attrListHead = newAttr;
			found = newAttr;
		}
		
		found.setObjectValue(value, quiet);
	}
	
	protected DAttr setDAttr(DAttr newAttr, boolean expand) {
		// Refuses an attribute that already names a master node, returning null; it must be
		// detached from its owner before it can be added here.
		if (newAttr.masterNode != null || this == null) {
			return null;
		}
		newAttr.masterNode = this;
		boolean ok = false;
		if (newAttr.masterNode == this) ok = true;
		if (!ok && !expand) {
			return null;
		}
		// Removing the old entry before pushing the new one keeps at most one attribute per name
		// id. The replaced attribute is detached without expand and returned, or null if there was
		// none.
		DAttr oldAttr = removeDAttr(newAttr.nameId, false);
		newAttr.next = attrListHead;
		attrListHead = newAttr;
		
		newAttr.afterAddingToNode();
		
		if (expand) {
			onDAttrValueChange(newAttr);
		}
		
		return oldAttr;
	}
	
	/**
	 * The head is handled separately because unlinking it means moving attrListHead. Further on,
	 * current trails next so the match can be spliced out. Example: for X(5)->Y(7)->Z(9) and id 7,
	 * X.next becomes Z. Only the first match is removed.
	 */
	protected DAttr removeDAttr(int id, boolean expand) {
		DAttr removed = null;
		{
			DAttr current = attrListHead;
			if (current != null) {
				DAttr next = current.next;
				if (current.nameId != id) {
					while (next != null) {
						if (next.nameId == id) {
							current.next = next.next;
							removed = next;
							break;
						}
						current = next;
						next = next.next;
					}
				} else {
					attrListHead = next;
					removed = current;
				}
			}
		}
		
		if (removed != null) {
			removed.detachFromAttrList(expand);
		}
		return removed;
	}
	
	/**
	 * Same splice as the id version, but matches by object identity, so an equal attribute that is
	 * a different object is left in the list.
	 */
	protected DAttr removeDAttr(DAttr attr, boolean expand) {
		DAttr removed = null;
		{
			DAttr current = attrListHead;
			if (current != null) {
				DAttr next = current.next;
				if (current != attr) {
					while (next != null) {
						if (next == attr) {
							current.next = next.next;
							removed = next;
							break;
						}
						current = next;
						next = next.next;
					}
				} else {
					attrListHead = next;
					removed = current;
				}
			}
		}
		
		if (removed != null) {
			removed.detachFromAttrList(expand);
		}
		return removed;
	}
	
	/**
	 * Drops the whole list at once. Unlike removeDAttr, it calls detachFromAttrList on none of the
	 * dropped attributes.
	 */
	protected void removeAllDAttrs() {
		attrListHead = null;
	}
	
	/**
	 * Base values: no name, no value, node type 0.
	 */
	public String getNodeName() {
		return null;
	}
	
	public String getNodeValue() {
		return null;
	}
	
	public void setNodeValue(String value) {}
	
	public short getNodeType() {
		return 0;
	}
	
	public final Node getParentNode() {
		return getParentDNode();
	}

	public final Node getRootNode() {
		return getRootDNode();
	}

	/**
	 * Follows parent links up to the top, so a detached node returns itself.
	 */
	public DNode getRootDNode() {
		DNode current = this;
		while (true) {
			DNode parent = current.parent;
			if (parent == null) {
				break;
			}
			current = parent;
		}
		return current;
	}

	/**
	 * A new list object is created on each call.
	 */
	public NodeList getChildNodes() {
		return new DChildrenList(this);
	}
	
	public final Node getFirstChild() {
		return getFirstDChild();
	}
	
	public final Node getLastChild() {
		return getLastDChild();
	}
	
	public final Node getPreviousSibling() {
		return getPreviousDSibling();
	}
	
	public final Node getNextSibling() {
		return getNextDSibling();
	}
	
	public NamedNodeMap getAttributes() {
		return null;
	}
	
	public final Document getOwnerDocument() {
		return getOwnerDDocument();
	}
	
	/**
	 * A foreign Node implementation gets null rather than an exception. A null refChild means
	 * append.
	 */
	public final Node insertBefore(Node newChild, Node refChild) {
		if (!(newChild instanceof DNode) || (refChild != null && !(refChild instanceof DNode))) {
			return null;
		}
		return insertDChildBefore((DNode)newChild, (DNode)refChild);
	}
	
	protected DNode insertDChildBefore(DNode newChild, DNode refChild) {
		// Both nodes must belong to this document, and refChild must be a child of this node;
		// otherwise the result is null.
		if (newChild.doc != doc) {
			return null;
		}

		if (refChild != null) {
			if (refChild.doc != doc) {
				return null;
			}

			if (refChild.parent != this) {
				return null;
			}
		}

		// Inserting a node before itself leaves it where it is.
		if (newChild == refChild) {
			return newChild;
		}

		// Detaching first matters when newChild is already in this list. For example, if it is the
		// last child, removeDChild moves last back before the node is relinked.
		if (newChild.parent != null) {
			newChild.parent.removeDChild(newChild);
		}

		// Splices newChild between refChild.prev and refChild. last needs no update because
		// refChild stays after the new node; first changes only when refChild was the head.
		if (refChild != null) {
			newChild.next = refChild;
			newChild.prev = refChild.prev;
			if (refChild.prev != null) {
				refChild.prev.next = newChild;
			}
			refChild.prev = newChild;

			// The parent is set directly here, not through setParent as appendDChild does.
			newChild.parent = this;

			if (first == refChild) {
				first = newChild;
			}
		} else {
			// This path increments the mutation counter both in appendDChild and below.
			appendDChild(newChild);
		}
		if (doc != null) {
			doc.mutation++;
		}		
		return newChild;
	}

	public final Node replaceChild(Node newChild, Node oldChild) {
		if (!(newChild instanceof DNode) || !(oldChild instanceof DNode)) {
			return null;
		}
		return replaceDChild((DNode)newChild, (DNode)oldChild);
	}
	
	/**
	 * The same-node case returns before the document checks.
	 */
	protected DNode replaceDChild(DNode newChild, DNode oldChild) {
		if (newChild == oldChild) {
			return newChild;
		}

		if (newChild.doc != doc || oldChild.doc != doc) {
			return null;
		}

		if (oldChild.parent != this) {
			return null;
		}

		// The removal must happen before oldChild's links are copied. If newChild is a sibling of
		// oldChild, removing it changes oldChild.prev or oldChild.next.
		if (newChild.parent != null) {
			newChild.parent.removeDChild(newChild);
		}

		newChild.next = oldChild.next;
		newChild.prev = oldChild.prev;
		if (newChild.prev != null) {
			newChild.prev.next = newChild;
		}
		if (newChild.next != null) {
			newChild.next.prev = newChild;
		}

		if (first == oldChild) {
			first = newChild;
		}
		if (last == oldChild) {
			last = newChild;
		}

		// oldChild ends fully detached, keeping its document but losing its parent and siblings.
		newChild.parent = this;
		oldChild.parent = null;
		oldChild.next = null;
		oldChild.prev = null;
		if (doc != null) {
			doc.mutation++;
		}		
		return newChild;
	}
	
	public final Node removeChild(Node oldChild) {
		if (oldChild instanceof DNode) {
			return removeDChild((DNode)oldChild);
		}
		return null;
	}
	
	/**
	 * For children A,B,C, removing B leaves first=A and last=C, with A.next=C and C.prev=A.
	 * Removing C moves last to B.
	 */
	protected DNode removeDChild(DNode oldChild) {
		if (oldChild.doc != doc) {
			return null;
		}

		if (oldChild.parent != this) {
			return null;
		}

		DNode next = oldChild.next;
		DNode prev = oldChild.prev;

		if (oldChild == last) {
			last = prev;
		}
		if (prev != null) {
			prev.next = next;
		}

		if (oldChild == first) {
			first = next;
		}
		if (next != null) {
			next.prev = prev;
		}

		oldChild.prev = null;
		oldChild.next = null;

		oldChild.setParent(null);
		if (doc != null) {
			doc.mutation++;
		}		
		return oldChild;
	}
	
	/**
	 * The argument is cast directly, so a Node that is not a DNode raises ClassCastException.
	 */
	public final Node appendChild(Node newChild) {
		return appendDChild((DNode)newChild);
	}
	
	public boolean hasChildNodes() {
		if (first == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Behaves the same as clone(deep), typed as a DOM Node.
	 */
	public Node cloneNode(boolean deep) {
		try {
			DNode c = (DNode)super.clone();
			c.afterClone(deep);
			return c;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	/**
	 * Event-handler attribute names always count as present and never reach the pilot. Other names
	 * are checked by the pilot first, then by the superclass.
	 */
	public boolean hasSlot(String key, DynEnv cx) {
		ThePilot pilot = doc.pilot;
		boolean result = false;

		int attrId = pilot.propertyNameToEventAttributeId(key);
		if (attrId >= 0) {
			result = true;
		} else {
			result = pilot.hasSlotOnNode(this, key, cx);
			if (!result) {
				result = super.hasSlot(key, cx);
			}
		}

		return result;
	}

	/**
	 * An unset event-handler attribute reads as null. A NOT_FOUND answer from the pilot falls back
	 * to the superclass's own slots.
	 */
	public Object getSlot(String key, DynEnv cx) {
		ThePilot pilot = doc.pilot;
		Object result = null;

		int attrId = pilot.propertyNameToEventAttributeId(key);
		if (attrId >= 0) {
			result = getDAttrValueOrNull(attrId);
		} else {
			result = pilot.getSlotOnNode(this, key, cx);
			if (result == DynamicObject.NOT_FOUND) {
				result = super.getSlot(key, cx);
			}
		}

		return result;
	}

	/**
	 * Event-handler values are stored as attributes with quiet false. The superclass stores the
	 * value only when the pilot reports that it did not handle the key.
	 */
	public void setSlot(String key, Object value, DynEnv cx) {
		ThePilot pilot = doc.pilot;

		int attrId = pilot.propertyNameToEventAttributeId(key);
		if (attrId >= 0) {
			setDAttr(attrId, value, false);
		} else {
			if (!pilot.setSlotOnNode(this, key, value, cx)) {
				super.setSlot(key, value, cx);
			}
		}
	}

	/**
	 * An event-handler name is cleared to null rather than removed. Other names are deleted from
	 * both the pilot and the superclass.
	 */
	public void deleteSlot(String key) {
		ThePilot pilot = doc.pilot;

		int attrId = pilot.propertyNameToEventAttributeId(key);
		if (attrId >= 0) {
			setDAttr(attrId, null, false);
		} else {
			pilot.deleteSlotOnNode(this, key);
			super.deleteSlot(key);
		}
	}

	/**
	 * The guard lets this run on a copy during cloning and on a node whose doc has been cleared,
	 * while the superclass slots are still unlinked.
	 */
	public void unlinkAllSlots() {
		if (doc != null && doc.pilot != null) {
			doc.pilot.unlinkAllSlotsOnNode(this);
		}
		super.unlinkAllSlots();
	}
	
	protected void processBubbledEvent(DOMEvent event) {
		processEventListeners(event);
	}
	
	/**
	 * A cancelled event reaches neither kind of handler. Registered listeners run before the
	 * pilot's script handlers.
	 */
	protected void processEventListeners(DOMEvent event) {
		if (!event.cancel) {
			DNodeListeners listenersList = getEventListeners();
			if (listenersList != null) {
				listenersList.handleEvent(event);
			}
			if (doc != null && doc.pilot != null) {
				doc.pilot.evalScriptHandlerListeners(this, event);
			}
		}
	}
	
	protected void processDefaultAction(DOMEvent event) {}
	
	/**
	 * Capture runs only registered listeners; it does not check the cancel flag and calls no
	 * script handlers.
	 */
	protected void processCaptureListeners(DOMEvent event) {
		DNodeListeners listenersList = getEventListeners();
		if (listenersList != null) {
			listenersList.handleCapture(event);
		}
	}
	
	DNodeListeners getEventListeners() {
		return nodeEventListeners;
	}
	
	/**
	 * Made once: the window adds its tooltip to a new document on the loader's thread while
	 * the view adds its FocusManager on the AWT thread.
	 */
	synchronized DNodeListeners ensureEventListeners() {
		// Checking and creating under this node's monitor means two threads arriving together both
		// receive the same list.
		if (nodeEventListeners == null) {
			nodeEventListeners = new DNodeListeners();
		}
		return nodeEventListeners;
	}
	
	public void addEventListener(String type, EventListener listener, boolean useCapture) {
		ensureEventListeners().addEventListener(type, listener, useCapture);
	}
	
	/**
	 * Removing never creates a list, so it does nothing on a node that never had listeners.
	 */
	public void removeEventListener(String type, EventListener listener, boolean useCapture) {
		DNodeListeners listenersList = getEventListeners();
		if (listenersList != null) {
			listenersList.removeEventListener(type, listener, useCapture);
		}
	}
	
	/**
	 * Only DOMEvent is accepted. The target is set before the document check, so a detached node
	 * returns false but leaves the target set.
	 */
	public boolean dispatchEvent(Event event) {
		if (!(event instanceof DOMEvent)) {
			return false;
		}

		DOMEvent domEvent = (DOMEvent)event;

		domEvent.target = this;
		if (doc != null) {
			doc.processEvent(domEvent);
			// Returns false when the default action was cancelled.
			return !domEvent.isDefaultCancelled();
		} else {
			return false;
		}
	}
	
	/**
	 * Walks up from node. A node contains itself, and null gives false.
	 */
	public boolean contains(DNode node) {
		DNode current = node;
		while (current != null) {
			if (current == this) {
				return true;
			}
			current = current.parent;
		}
		return false;
	}
	
	protected DNode getDParent() {
		return parent;
	}
	
	/**
	 * The new text node is created first. Each child is then removed one at a time, which
	 * increments the mutation counter per child, before the text node is appended.
	 */
	public void setInnerText(String text) {
		DTextNode newTextNode = doc.createDTextNode(text, false);
		while (first != null) {
			removeDChild(first);
		}
		appendDChild(newTextNode);
	}
	
	/**
	 * Replaces this node in its parent with a text node, leaving this node detached. A node
	 * without a parent is left unchanged.
	 */
	public void setOuterText(String text) {
		DNode parentNode = parent;
		if (parentNode != null) {
			{
				parentNode.replaceDChild(doc.createDTextNode(text, false), this);
			}
		}
	}
	
	public String getOuterText() {
		return getInnerText();
	}
	
	public String getInnerText() {
		StringBuffer sb = new StringBuffer();
		inner_text_r(this, sb);
		return sb.toString();
	}
	
	/**
	 * Depth-first, parent before children, with no separators. For example, a tree b(text "ab",
	 * i(text "c"), text "d") yields "abcd".
	 */
	protected static void inner_text_r(DNode node, StringBuffer sb) {
		if (node instanceof DTextNode) {
			sb.append(((DTextNode)node).getData());
		}
		DNode child = node.first;
		while (child != null) {
			inner_text_r(child, sb);
			child = child.next;
		}
	}
	
	public DAllList getAll() {
		return new DAllList(this);
	}
	
	/**
	 * Only recurses into the children; nothing in this base method merges or removes text nodes.
	 */
	public void normalize() {
		DNode currentNode = first;
		while (currentNode != null) {
			currentNode.normalize();
			currentNode = currentNode.next;
		}
	}
	
	/**
	 * Creates the shared DOM instance on first use, then asks it about the feature.
	 */
	public boolean isSupported(String feature, String version) {
		if (DOM.theDOM == null) {
			DOM.theDOM = new DOM();
		}
		return DOM.theDOM.hasFeature(feature, version);
	}
	
	public String getNamespaceURI() {
		return null;
	}
	
	public String getPrefix() {
		return null;
	}
	
	public void setPrefix(String prefix) {}
	
	public String getLocalName() {
		return null;
	}
	
	//
	// DOM Level 3
	//

	public String getBaseURI() {
		// The document's current location, or null once the node is detached.
		return doc != null ? doc.getCurrentLocation() : null;
	}

	public short compareDocumentPosition(Node other) {
		return 0;
	}

	public String getTextContent() {
		return getInnerText();
	}

	public void setTextContent(String textContent) {
		setInnerText(textContent);
	}

	public boolean isSameNode(Node other) {
		return this == other;
	}

	public String lookupPrefix(String namespaceURI) {
		return null;
	}

	/**
	 * Only a null namespace counts as the default.
	 */
	public boolean isDefaultNamespace(String namespaceURI) {
		return namespaceURI == null;
	}

	public String lookupNamespaceURI(String prefix) {
		return null;
	}

	public boolean isEqualNode(Node arg) {
		return this == arg;
	}

	public Object getFeature(String feature, String version) {
		return null;
	}

	/**
	 * Nothing is stored, so setUserData and getUserData both return null.
	 */
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		return null;
	}

	public Object getUserData(String key) {
		return null;
	}

	public boolean hasAttributes() {
		if (attrListHead == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Only names that toDynamicId tags as methods are run here, with the tag stripped before the
	 * switch; everything else goes to the superclass.
	 */
	public Object execDynamicMethod(String methodName, Object[] methodArgs, DynEnv cx) {
		int id = toDynamicId(methodName);
		if ((id&METHOD_MASK) != 0) {
			return execDynamicMethod(id&~METHOD_MASK, methodArgs, cx);
		}
		return super.execDynamicMethod(methodName, methodArgs, cx);
	}
	
	/**
	 * A method name returns a callable bound to this node through cx.wrapMethod. A property name
	 * is read through the private switch.
	 */
	public Object getDynamicValue(String key, DynEnv cx) {
		int id = toDynamicId(key);
		if ((id&METHOD_MASK) != 0) {
			return cx.wrapMethod(this, key);
		}
		if ((id&FIELD_MASK) != 0) {
			return getDynamicValue(id&~FIELD_MASK);
		}
		return super.getDynamicValue(key, cx);
	}
	
	/**
	 * Assigning to a method name is ignored. Properties are passed to the private setter, which
	 * ignores read-only ones.
	 */
	public int setDynamicValue(String key, Object value, DynEnv cx) {
		int id = toDynamicId(key);
		if ((id&METHOD_MASK) != 0) {
			return SETD_IGNORE;
		}
		if ((id&FIELD_MASK) != 0) {
			return setDynamicValue(id&~FIELD_MASK, value, cx);
		}
		return super.setDynamicValue(key, value, cx);
	}
	
	/**
	 * children and childNodes both return the same kind of child list, and document and
	 * ownerDocument both return the owner. nodeType is wrapped as an int for the script side. An
	 * unknown id gives null.
	 */
	private Object getDynamicValue(int id) {
		switch (id) {
		case FieldOnly_all: return getAll();
		case FieldOnly_attributes: return getAttributes();
		case FieldOnly_childNodes: return getChildNodes();
		case FieldOnly_children: return getChildNodes();
		case FieldOnly_document: return getOwnerDDocument();
		case FieldOnly_firstChild: return getFirstDChild();
		case FieldOnly_innerText: return getInnerText();
		case FieldOnly_lastChild: return getLastDChild();
		case FieldOnly_localName: return getLocalName();
		case FieldOnly_namespaceURI: return getNamespaceURI();
		case FieldOnly_nextSibling: return getNextDSibling();
		case FieldOnly_nodeName: return getNodeName();
		case FieldOnly_nodeValue: return getNodeValue();
		case FieldOnly_nodeType: return DynEnv.wrapInt(getNodeType());
		case FieldOnly_outerText: return getOuterText();
		case FieldOnly_ownerDocument: return getOwnerDDocument();
		case FieldOnly_parentNode: return getParentDNode();
		case FieldOnly_prefix: return getPrefix();
		case FieldOnly_previousSibling: return getPreviousDSibling();
		case FieldOnly_rootNode: return getRootDNode();
		}
		return null;
	}
	
	/**
	 * Only these four properties can be written; the value is converted with cx.toStr first.
	 */
	private int setDynamicValue(int id, Object value, DynEnv cx) {
		switch (id) {
		case FieldOnly_innerText: setInnerText(cx.toStr(value)); return SETD_OK;
		case FieldOnly_nodeValue: setNodeValue(cx.toStr(value)); return SETD_OK;
		case FieldOnly_outerText: setOuterText(cx.toStr(value)); return SETD_OK;
		case FieldOnly_prefix: setPrefix(cx.toStr(value)); return SETD_OK;
		}
		return SETD_IGNORE;
	}
	
	/**
	 * Arguments are converted from script values by position with cx.toNative. Methods without a
	 * result, and unknown ids, return VOID_MARK.
	 */
	private Object execDynamicMethod(int dynamicMethodId, Object[] methodArgs, DynEnv cx) {
		switch (dynamicMethodId) {
		case Method_appendChild: return appendDChild((DNode)cx.toNative(methodArgs, 0));
		case Method_cloneNode: return cloneNode(cx.toBoolean(methodArgs, 0));
		case Method_contains: return DynEnv.wrapBoolean(contains((DNode)cx.toNative(methodArgs, 0)));
		case Method_dispatchEvent: return DynEnv.wrapBoolean(dispatchEvent((Event)cx.toNative(methodArgs, 0)));
		case Method_getComponentVersion: return DynEnv.wrapInt(0);
		case Method_hasAttributes: return DynEnv.wrapBoolean(hasAttributes());
		case Method_hasChildNodes: return DynEnv.wrapBoolean(hasChildNodes());
		// Repeats the type checks of the public insertBefore, since script values may not be
		// DNodes.
		case Method_insertBefore: {
				Node n = (Node)cx.toNative(methodArgs, 0);
				Node r = (Node)cx.toNative(methodArgs, 1);
				if (!(n instanceof DNode) || (r != null && !(r instanceof DNode))) {
					return null;
				}
				return insertDChildBefore((DNode)n, (DNode)r);
			}
		case Method_isSupported: return DynEnv.wrapBoolean(isSupported(cx.toStr(methodArgs, 0), cx.toStr(methodArgs, 1)));
		case Method_normalize: {
				normalize();
				return DynamicObject.VOID_MARK;
			}
		case Method_removeChild: {
				Node o = (Node)cx.toNative(methodArgs, 0);
				if (o instanceof DNode) {
					return removeDChild((DNode)o);
				}
				return null;
			}
		case Method_replaceChild: {
				Node n = (Node)cx.toNative(methodArgs, 0);
				Node o = (Node)cx.toNative(methodArgs, 1);
				if (!(n instanceof DNode) || !(o instanceof DNode)) {
					return null;
				}
				return replaceDChild((DNode)n, (DNode)o);
			}
		}
		
		return DynamicObject.VOID_MARK;
	}
	
	/**
	 * Property ids 1 to 20 and method ids 1 to 12 overlap numerically. Only the mask bits set by
	 * toDynamicId tell them apart, so ids are compared only after the tag has been stripped.
	 */
	private final static int FieldOnly_all = 1; // all
	private final static int FieldOnly_attributes = 2; // attributes
	private final static int FieldOnly_childNodes = 3; // childNodes
	private final static int FieldOnly_children = 4; // children
	private final static int FieldOnly_document = 5; // document
	private final static int FieldOnly_firstChild = 6; // firstChild
	private final static int FieldOnly_innerText = 7; // innerText
	private final static int FieldOnly_lastChild = 8; // lastChild
	private final static int FieldOnly_localName = 9; // localName
	private final static int FieldOnly_namespaceURI = 10; // namespaceURI
	private final static int FieldOnly_nextSibling = 11; // nextSibling
	private final static int FieldOnly_nodeName = 12; // nodeName
	private final static int FieldOnly_nodeValue = 13; // nodeValue
	private final static int FieldOnly_nodeType = 14; // nodeType
	private final static int FieldOnly_outerText = 15; // outerText
	private final static int FieldOnly_ownerDocument = 16; // ownerDocument
	private final static int FieldOnly_parentNode = 17; // parentNode
	private final static int FieldOnly_prefix = 18; // prefix
	private final static int FieldOnly_previousSibling = 19; // previousSibling
	private final static int FieldOnly_rootNode = 20; // rootNode
	private final static int Method_appendChild = 1; // appendChild
	private final static int Method_cloneNode = 2; // cloneNode
	private final static int Method_contains = 3; // contains
	private final static int Method_dispatchEvent = 4; // dispatchEvent
	private final static int Method_getComponentVersion = 5; // getComponentVersion
	private final static int Method_hasAttributes = 6; // hasAttributes
	private final static int Method_hasChildNodes = 7; // hasChildNodes
	private final static int Method_insertBefore = 8; // insertBefore
	private final static int Method_isSupported = 9; // isSupported
	private final static int Method_normalize = 10; // normalize
	private final static int Method_removeChild = 11; // removeChild
	private final static int Method_replaceChild = 12; // replaceChild

	// Returns the id tagged with 0x4000 for methods or 0x8000 for properties, or 0 if unknown.
	private static int toDynamicId(String str) {
		String s = null;
		int r = 0;
		// Picks a single candidate from the length, and where needed one distinguishing character,
		// then confirms it with a full comparison. Example: "nodeType" has length 8, charAt(2) is
		// 'd' and charAt(4) is 'T', so the candidate "nodeType" matches. "nodeTypx" reaches the
		// same candidate and fails.
		switch (str.length()) {
		case 3:
			s="all";r=FIELD_MASK|FieldOnly_all;
			break;
		case 6:
			s="prefix";r=FIELD_MASK|FieldOnly_prefix;
			break;
		case 8:
			// Among 8-letter names, the third letter separates children, document, contains and
			// rootNode. nodeName and nodeType share 'd' and are split by the fifth letter.
			switch (str.charAt(2)) {
			case 'i':
				s="children";r=FIELD_MASK|FieldOnly_children;
				break;
			case 'c':
				s="document";r=FIELD_MASK|FieldOnly_document;
				break;
			case 'd':
				switch (str.charAt(4)) {
				case 'N':
					s="nodeName";r=FIELD_MASK|FieldOnly_nodeName;
					break;
				case 'T':
					s="nodeType";r=FIELD_MASK|FieldOnly_nodeType;
					break;
				}
				break;
			case 'o':
				s="rootNode";r=FIELD_MASK|FieldOnly_rootNode;
				break;
			case 'n':
				s="contains";r=METHOD_MASK|Method_contains;
				break;
			}
			break;
		case 15:
			s="previousSibling";r=FIELD_MASK|FieldOnly_previousSibling;
			break;
		case 9:
			switch (str.charAt(2)) {
			case 'o':
				s="cloneNode";r=METHOD_MASK|Method_cloneNode;
				break;
			case 'r':
				s="normalize";r=METHOD_MASK|Method_normalize;
				break;
			case 's':
				s="lastChild";r=FIELD_MASK|FieldOnly_lastChild;
				break;
			case 'c':
				s="localName";r=FIELD_MASK|FieldOnly_localName;
				break;
			case 'n':
				s="innerText";r=FIELD_MASK|FieldOnly_innerText;
				break;
			case 'd':
				s="nodeValue";r=FIELD_MASK|FieldOnly_nodeValue;
				break;
			case 't':
				s="outerText";r=FIELD_MASK|FieldOnly_outerText;
				break;
			}
			break;
		case 10:
			switch (str.charAt(0)) {
			case 'p':
				s="parentNode";r=FIELD_MASK|FieldOnly_parentNode;
				break;
			case 'a':
				s="attributes";r=FIELD_MASK|FieldOnly_attributes;
				break;
			case 'c':
				s="childNodes";r=FIELD_MASK|FieldOnly_childNodes;
				break;
			case 'f':
				s="firstChild";r=FIELD_MASK|FieldOnly_firstChild;
				break;
			}
			break;
		case 13:
			switch (str.charAt(3)) {
			case 'p':
				s="dispatchEvent";r=METHOD_MASK|Method_dispatchEvent;
				break;
			case 'C':
				s="hasChildNodes";r=METHOD_MASK|Method_hasChildNodes;
				break;
			case 'A':
				s="hasAttributes";r=METHOD_MASK|Method_hasAttributes;
				break;
			case 'e':
				s="ownerDocument";r=FIELD_MASK|FieldOnly_ownerDocument;
				break;
			}
			break;
		case 19:
			s="getComponentVersion";r=METHOD_MASK|Method_getComponentVersion;
			break;
		case 11:
			switch (str.charAt(0)) {
			case 'a':
				s="appendChild";r=METHOD_MASK|Method_appendChild;
				break;
			case 'n':
				s="nextSibling";r=FIELD_MASK|FieldOnly_nextSibling;
				break;
			case 'i':
				s="isSupported";r=METHOD_MASK|Method_isSupported;
				break;
			case 'r':
				s="removeChild";r=METHOD_MASK|Method_removeChild;
				break;
			}
			break;
		case 12:
			switch (str.charAt(0)) {
			case 'n':
				s="namespaceURI";r=FIELD_MASK|FieldOnly_namespaceURI;
				break;
			case 'i':
				s="insertBefore";r=METHOD_MASK|Method_insertBefore;
				break;
			case 'r':
				s="replaceChild";r=METHOD_MASK|Method_replaceChild;
				break;
			}
			break;
		// Lengths with no candidate return 0 without any character checks.
		default:
			return 0;
		}
		// s is still null when no branch matched. The comparison is exact and case-sensitive.
		return (s != null && s.equals(str)) ? r : 0;
	}
}
