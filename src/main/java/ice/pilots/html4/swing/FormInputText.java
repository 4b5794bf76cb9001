/*
 * Presents a DInputElement as a single-line Swing text field and mirrors its value in both
 * directions. Document edits copy the full text into the element. An attrModified event reruns
 * checkAttributes, which updates the editable state, the enabled state and the text from the
 * element. The focus listener keeps the text from the first focus gain and fires the element's
 * change event on a permanent focus loss when the text differs. DOM focus and blur events move
 * keyboard focus, and a set ObjectBox controls visibility and location.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Dimension;

class FormInputText extends javax.swing.JTextField implements ObjectPainter, 
															  javax.swing.event.DocumentListener,
															  java.awt.event.FocusListener,
															  org.w3c.dom.events.EventListener,
															  Movable {
	private DInputElement element;
	private ObjectBox box;
	private String startValue;

	FormInputText(DElement e) {
		element = (DInputElement)e;

		// Called before addDocumentListener, so setting the element's initial value into the field
		// does not trigger element.setValue.
		checkAttributes();
		int size = e.getAttributeAsInt("size");
		if ( size <= 0 ) size = 20;
		// A size of zero or less becomes 20, and one extra column is always added, so size 30
		// gives 31 columns.
		setColumns(size+1);
		setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));

		setOpaque(true);

		getDocument().addDocumentListener(this);
		addFocusListener(this);

		element.addEventListener("attrModified", this, false);
		element.addEventListener("focus", this, false);
		element.addEventListener("blur", this, false);
	}

	private void checkAttributes() {
		setEditable(!element.getReadOnly());
		setEnabled(!element.getDisabled());

		// are we out of sync?
		String s = element.getValue();
		// Skipping setText on equal text avoids remove and insert events that would write the
		// value straight back into the element.
		if ( s != null && !s.equals(getText())) setText(s);
	}


	/* DocumentListener interface */
	public void insertUpdate(javax.swing.event.DocumentEvent e) {
		element.setValue(getText());
	}

	public void removeUpdate(javax.swing.event.DocumentEvent e) {
		element.setValue(getText());
	}

	public void changedUpdate(javax.swing.event.DocumentEvent e) {
		element.setValue(getText());
	}

	/* FocusListener interface */
	public void focusGained(java.awt.event.FocusEvent e) {
		// if startValue is null, then this is a "first" focus
		if ( startValue == null ) startValue = getText();
	}

	public void focusLost(java.awt.event.FocusEvent e) {
		// Temporary losses return early with startValue kept, so only a permanent loss ends the
		// focus session.
		if ( e.isTemporary() ) return;

		if ( !getText().equals(startValue) ) {
			// dispatch the onchange event
			element.dispatchChange();
		}
		// Clearing it lets the next focusGained record a fresh starting text.
		startValue = null;
	}

	/* EventListener interface */
	public void handleEvent(org.w3c.dom.events.Event e) {
	  if ( e.getType().equals("attrModified") ) { 
	    checkAttributes();
          } else if ( e.getType().equals("focus") ) {
            requestFocus();
	  } else if ( e.getType().equals("blur") ) {
            getParent().requestFocus();     
          }
	}

	public void dispose() {
		element.removeEventListener("focus", this, false);
		element.removeEventListener("blur", this, false);
		element.removeEventListener("attrModified", this, false);

		java.awt.Container parent = getParent();
		if ( parent != null ) parent.remove(this);
	}

	public void setBox(ObjectBox b) {
		box = b;

	}
	public ObjectBox getBox() {
		return box;
	}

        public boolean isManagingFocus() {
            return true;
        }

        public void addNotify() {
            super.addNotify();
            Dimension size = getPreferredSize();
            setSize( size.width, size.height );
        }

	public void draw(java.awt.Graphics g) {
	}

	public void applyVisibility() {
		if ( box != null ) setVisible(box.checkIfVisible());
	}

	public void syncLocation(int scrollx, int scrolly) {
		if ( box != null ) {
			java.awt.Point pt = new java.awt.Point(0,0);
			box.findAbsolutePosition(pt);
			// A box at absolute (100, 40) with scroll (0, 25) places the field at (100, 15).
			setLocation(pt.x-scrollx, pt.y-scrolly);
		}
	}
}
