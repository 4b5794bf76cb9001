/*
 * Presents a DTextAreaElement as a MyTextArea inside this scroll pane and keeps its text in step
 * with the element. Every document edit writes the full text into the element's value. An
 * attrModified event reruns checkAttributes, which updates editability and copies a changed
 * element value into the area. Focus listeners on the inner area remember the text at the first
 * focus gain and call dispatchChange on a permanent loss if the text differs. DOM focus and blur
 * events move keyboard focus to the area or to the parent, and a set ObjectBox controls visibility
 * and position.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;

import java.awt.Dimension;

class FormTextArea extends javax.swing.JScrollPane implements ice.pilots.html4.ObjectPainter,
						javax.swing.event.DocumentListener,
						java.awt.event.FocusListener,
                                                Movable,
                                                org.w3c.dom.events.EventListener {
	private DTextAreaElement text;
	private ObjectBox box;
	private javax.swing.JTextArea textArea;
	private String startValue;

	FormTextArea(DElement te, TheFactory f) {
		text = (DTextAreaElement)te;
		int rows = te.getAttributeAsInt("rows");
		int cols = te.getAttributeAsInt("cols");
		// -1 indicates unspecified
		if ( rows < 0 ) rows = 2;
		if ( cols < 0 ) cols = 20;

		textArea = new MyTextArea(rows, cols, f);
		setViewportView(textArea);

		
		// Done before the document listener is attached, so loading the initial value does not
		// write it back to the element.
		checkAttributes();
		// Puts the caret at the start of the text, so the view shows the beginning rather than
		// wherever setText left the caret.
		textArea.setCaretPosition(0);
		
		textArea.getDocument().addDocumentListener(this);

		// The listener sits on the inner area, which receives focus, not on the scroll pane, which
		// is not focus traversable.
		textArea.addFocusListener(this);

		text.addEventListener("focus", this, false);
		text.addEventListener("blur", this, false);
		text.addEventListener("attrModified", this, false);

		setOpaque(true);
	}

	private void checkAttributes() {
		textArea.setEditable(!text.getReadOnly());
		String s = text.getValue();
		if ( s != null && !s.equals(textArea.getText())) {
			textArea.setText(s);
		}
	}

	/* DocumentListener interface */
	public void insertUpdate(javax.swing.event.DocumentEvent e) {
		text.setValue(textArea.getText());
	}

	public void removeUpdate(javax.swing.event.DocumentEvent e) {
		text.setValue(textArea.getText());
	}

	public void changedUpdate(javax.swing.event.DocumentEvent e) {
		text.setValue(textArea.getText());
	}

	/* FocusListener interface */
	public void focusGained(java.awt.event.FocusEvent e) {
		// if startValue is null, then this is a "first" focus
		if ( startValue == null ) startValue = textArea.getText();
	}

	public void focusLost(java.awt.event.FocusEvent e) {
		// A temporary loss keeps startValue, so the comparison happens only when focus leaves for
		// good.
		if ( e.isTemporary() ) return;

		// The current text is compared with the text from the first focus gain; typing and then
		// undoing back to the same text fires no change.
		if ( !textArea.getText().equals(startValue) ) {
			// dispatch the onchange event
			text.dispatchChange();
		}
		startValue = null;
	}

	/* EventListener interface */
	public void handleEvent(org.w3c.dom.events.Event e) {
	  if ( e.getType().equals("attrModified") ) { 
	    checkAttributes();
          } else if ( e.getType().equals("focus") ) {
            textArea.requestFocus();
	  } else if ( e.getType().equals("blur") ) {
            getParent().requestFocus();     
          }
	}


	public void dispose() {
		text.removeEventListener("focus", this, false);
		text.removeEventListener("blur", this, false);
		text.removeEventListener("attrModified", this, false);
		
		java.awt.Container parent = getParent();
		if ( parent != null ) parent.remove(this);
	}

	public void setBox(ObjectBox b) {
		box = b;
	}

	public ObjectBox getBox() {
		return box;
	}

        public void addNotify() {
            super.addNotify();
            Dimension size = getPreferredSize();
            setSize( size.width, size.height );
        }

        public boolean isFocusTraversable() {
            return false;
        }
        public boolean isManagingFocus() {
            return true;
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
			// A box at absolute (20, 600) with scroll (0, 450) places the pane at (20, 150).
			setLocation(pt.x-scrollx, pt.y-scrolly);
		}
	}

}
