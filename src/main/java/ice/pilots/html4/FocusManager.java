package ice.pilots.html4;

import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * The default keyboard navigation scheme
 * TAB/SHIFT-TAB to move, ENTER to click/submit, SPACE to action
 */
public class FocusManager implements EventListener {

    /**
     * Key codes compared against getKeyCode(): Tab, F1 (unused here), space, and 10 for Enter.
     */
    static final int KEY_TAB = 9;
    static final int KEY_HELP = 112;
    static final int KEY_ACTION = 32;
    static final int KEY_SUBMIT = 10;

    /**
     * Index into both domnodes and cssboxes, or -1 for no focus. The two vectors are parallel: the
     * same index names one element and its box.
     */
    protected int theFocusedIndex = -1;
    protected Vector domnodes = new Vector();
    protected Vector cssboxes = new Vector();

    protected Hashtable accesskeys = new Hashtable();

    protected DDocument doc;
    protected CSSLayout layout;

    public FocusManager(DDocument doc, CSSLayout layout) {
            this.doc = doc;
            this.layout = layout;
    }

    /**
     *	Forget all registered elements and the focus
     */
    void clearElements() {
            domnodes.removeAllElements();
            cssboxes.removeAllElements();
            theFocusedIndex = -1;
    }

    void layoutComplete() {
    }

    protected void registerAccesskey(Object key_, Object elem) {
            // Only the first character counts, and it is stored as a Long of its char code.
            // Lookups must pass a Long of the same code. An empty key string registers no key. A
            // repeated key replaces the earlier element.
            if (key_.toString().length() == 0) return;
            long key = key_.toString().charAt(0);
        
            accesskeys.put(new Long(key), elem);
    }

    protected Object lookupAccesskey(Object key) {
            return accesskeys.get(key);
    }

    protected void setFocusedBox(DNode elem) {
            if (elem == null) {
                    setFocusedBox(-1);
            } else {
                    // indexOf gives -1 for an element that was never registered, so focusing it
                    // clears the focus.
                    int i = domnodes.indexOf(elem);
                    setFocusedBox(i);
            }
    }

    protected void setFocusedBox(int el) {
            // Returns early so no blur or focus event fires when the focus does not change.
            if (theFocusedIndex == el) return;

            if (el == -1) {
                    layout.setFocusedBox(null);
            } else {
                    layout.setFocusedBox((CSSBox)cssboxes.elementAt(el));
            }

            // Call script handlers on the blur and focus objects
            if (theFocusedIndex != -1) {
                    // The blur event (type 22) must go out before theFocusedIndex is
                    // overwritten, because its target is read from the old index.
                    DOMEvent evt = doc.createDOMEvent(22);
                    evt.target = (DNode)domnodes.elementAt(theFocusedIndex);
                    doc.processEvent(evt);
            }
            theFocusedIndex = el;
            if (theFocusedIndex != -1) {
                    DOMUIEvent evt = (DOMUIEvent)doc.createDOMEvent(21);
                    // The focus event (type 21) carries the box's absolute position.
                    Point p = new Point();
                    (((CSSBox)cssboxes.elementAt(el))).findAbsolutePosition(p);
                    evt.setPosX(p.x);
                    evt.setPosY(p.y);
                    evt.target = (DNode)domnodes.elementAt(theFocusedIndex);
                    doc.processEvent(evt);
            }
    }
    
    
    /**
     * Both vectors grow together to keep their indices aligned. Registration order is the Tab
     * order.
     */
    void registerNewElement(CSSBox box, DElement elem) {
            domnodes.addElement(elem);
            cssboxes.addElement(box);
    
            // attribute 4 holds the access key
            if (elem.getAttribute(4) != null) {
                    registerAccesskey(elem.getAttribute(4), elem);
            }
    }

    public void handleEvent(Event evt_) {
            DOMUIEvent evt = (DOMUIEvent)(evt_);
            long keyCode = evt.getKeyCode();

            if (evt.typeId == 9
                && keyCode == KEY_TAB) {

                    int newFocus;
                    if (evt.getShiftKey()) {
                            newFocus = previousFocus();
                    } else {
                            newFocus = nextFocus();
                    }

                    // Tabbing past either end clears the focus without preventDefault, so the Tab
                    // goes on to default handling.
                    if (newFocus == -1) {
                            setFocusedBox(-1);
                    } else {
                            setFocusedBox(newFocus);
                            evt.preventDefault();
                    }

            } else if (evt.typeId == 9) {
                    if (keyCode == KEY_ACTION) {
                            // Space does nothing without a focused element.
                            if (theFocusedIndex == -1) return;

                            // Activate the element
                            DNode newElement = getFocusedElement();
                            int elt = newElement.tagId;

                            // Images and text fields don't react to the action key
                            if (elt == 82) return;
                            if (elt == 47) {
                                    String itype = ((DInputElement)newElement).getType();
                                    // An input with no type counts as a text field.
                                    if (itype == null
                                        || itype.equalsIgnoreCase("text")
                                        || itype.equalsIgnoreCase("password"))
                                        return;
                            }

                            doAction(newElement);
                    } else if (keyCode == KEY_SUBMIT) {
                            if (theFocusedIndex == -1) return;

                            DNode newElement = getFocusedElement();
                            if (newElement instanceof DInputElement) {
                                    DInputElement inputElement = (DInputElement)newElement;
                                    String itype = inputElement.getType();
                                    if (itype.equalsIgnoreCase("text")
                                        || itype.equalsIgnoreCase("password")) {
                                            DFormElement form = (DFormElement)inputElement.getForm();
                                            if (form == null) return;
                                            form.submit(true);
                                    }
                            } else if (newElement instanceof DHrefElement) {
                                    // go to this link.
                                    doAction(newElement);
                            }
                    } else if (evt.getAltKey()) {
                            // The char code is wrapped in a Long to match the key stored by
                            // registerAccesskey. Different letter cases give different codes and
                            // so different keys.
                            DNode target = (DNode)lookupAccesskey(new Long(evt.getCharCode()));
                            if (target == null) return;
                            setFocusedBox(target);
                            evt.preventDefault();
                    }

            } else if (evt.typeId == 3) {
                    // A type 3 event with no painter clears the focus. One whose box has no
                    // registered node also clears it, through indexOf returning -1.
                    if (evt.objectPainter == null) {
                            setFocusedBox(-1);
                    } else {
                            CSSBox newBox = evt.objectPainter.getBox();
                            if (newBox != null) setFocusedBox(newBox.getDomNode());
                    }
            }
    }

    /**
     * Cause an 'action' on the element by dispatching a click event to it
     */
    protected void doAction(DNode element) {
            DOMEvent evt = doc.createDOMEvent(1);
            evt.target = element;
    
            doc.processEvent(evt);
    }

    /**
     * Is element disabled?	
     */
    protected boolean isDisabled(int elidx) {
            // An out-of-range index counts as disabled.
            if (elidx < 0 || elidx >= domnodes.size()) return true;
            DNode el = (DNode)domnodes.elementAt(elidx);
            if ((el instanceof DElement)
                && (((DElement)el).getAttribute("disabled") != null)) return true;
            return false;
    }

    /**
     * Move to next element with Tab. Returns the new element which should be made focus
     */
    protected int nextFocus() {
            if (domnodes.size() == 0) return -1;
            // With nothing focused, Tab goes to index 0 without checking whether it is disabled.
            if (theFocusedIndex == -1) return 0;
            // On the last element, Tab leaves the list and returns -1.
            if (domnodes.elementAt(theFocusedIndex) == domnodes.lastElement()) return -1;

            int newPos = theFocusedIndex+1;
            boolean disabled = true;
            while (disabled) {
                    if (newPos == domnodes.size()) return -1;
                    if (isDisabled(newPos)) newPos++;
                    else disabled = false;
            }
            return newPos;
    }

    /**
     * Move to previous element with Shift-Tab. Return the new element to make focus
     * -1 means remove focus
     */
    protected int previousFocus() {
            if (domnodes.size() == 0) return -1;
            // With nothing focused, Shift-Tab goes to the last element without a disabled check.
            if (theFocusedIndex == -1) return domnodes.indexOf(domnodes.lastElement());

            int newPos = theFocusedIndex-1;
            boolean disabled = true;
            while (disabled) {
                    if (newPos < 0) return -1;
                    if (isDisabled(newPos)) newPos--;
                    else disabled = false;
            }
            return newPos;
    }

    /**
     * Get the currently focused DNode, or null if no focused element
     */
    public DNode getFocusedElement() {
            if (theFocusedIndex == -1) return null;
            else return (DNode)domnodes.elementAt(theFocusedIndex);
    }
}
