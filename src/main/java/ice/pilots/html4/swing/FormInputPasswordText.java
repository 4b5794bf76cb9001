/*
 * Presents a DInputElement as a Swing password field and keeps both sides in step. Every document
 * edit copies the whole text into the element's value. An attrModified event reruns
 * checkAttributes, which pushes the read-only flag, the disabled flag and the value back into the
 * field. The focus listener records the text at the first focus gain and calls dispatchChange on a
 * permanent focus loss if the text changed. Once an ObjectBox is set, it drives visibility and
 * screen position, and dispose detaches the element listeners and removes the field from its
 * parent.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;

import java.awt.Dimension;

class FormInputPasswordText extends javax.swing.JPasswordField implements ice.pilots.html4.ObjectPainter, 
															  javax.swing.event.DocumentListener,
															  java.awt.event.FocusListener,
															  org.w3c.dom.events.EventListener,
															  Movable {
	private DInputElement element;
	private ObjectBox box;
	/**
	 * Text recorded at the first focus gain; null means no focus session is open, and focusLost
	 * sets it back to null after comparing.
	 */
	private String startValue;

	FormInputPasswordText(DElement e) {
		element = (DInputElement)e;

		setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
                int size = e.getAttributeAsInt("size");
                if (size <= 0) size = 20;
                // A size of zero or less falls back to 20 columns. One column is always added, so
                // size 20 gives 21 columns.
                setColumns(size + 1);

		setOpaque(true);

		// Runs before the document listener is added, so copying the element's initial value into
		// the field does not call element.setValue back.
		checkAttributes();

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
		// The equality test skips setText when the text already matches, since setText would fire
		// remove and insert events that write the same value back to the element.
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
		// A temporary loss keeps startValue, so the change check waits until focus is lost
		// permanently.
		if ( e.isTemporary() ) return;

		if ( !getText().equals(startValue) ) {
			element.dispatchChange();
		}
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
			// The box's absolute position minus the scroll offsets gives the location: a box at
			// (100, 40) with scroll (0, 25) places the field at (100, 15).
			setLocation(pt.x-scrollx, pt.y-scrolly);
		}
	}
}
