/*
 * Presents a DInputElement as a Swing radio button. User clicks reach the element through
 * itemStateChanged, which copies isSelected into setChecked. Element changes come back through
 * handleEvent. Focus and blur move keyboard focus, and attrModified refreshes the enabled state
 * and the selection. The second constructor argument is kept and selected whenever the element
 * turns unchecked while this button is still selected.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Dimension;

class FormInputRadio extends javax.swing.JRadioButton implements ObjectPainter,
											java.awt.event.ItemListener,
                                                                                        Movable,
                                                                                        org.w3c.dom.events.EventListener {
	private DInputElement element;
	private ObjectBox box;
	private javax.swing.JRadioButton none;

	FormInputRadio(DElement e, javax.swing.JRadioButton sp) {
		element = (DInputElement)e;
		none = sp;

		addItemListener(this);

		// Any checked attribute starts the button selected, whatever its value; the item listener
		// is already registered, so this also calls element.setChecked(true).
		if (element.getAttribute("checked") != null ) setSelected(true);
		setEnabled(!element.getDisabled());

		element.addEventListener("focus", this, false);
		element.addEventListener("blur", this, false);
		element.addEventListener("attrModified", this, false);
                setBorder(null);
		// This keeps the guy behind us visible
		setOpaque(false);
	}

	private void checkAttributes() {
		setEnabled(!element.getDisabled());
	}
	
	/* ItemListener interface */
	public void itemStateChanged(java.awt.event.ItemEvent e) {
		element.setChecked(isSelected());
	}

	/* EventListener interface */
	public void handleEvent(org.w3c.dom.events.Event e) {
		String type = e.getType();

		if ( e.getType().equals("focus") ) {
			requestFocus();
		}
		else if ( e.getType().equals("blur") ) {
			getParent().requestFocus();
		}
		else if ( type.equals("attrModified") ) {
			// The selection is only touched when the element's checked state differs from the
			// button's, so an attrModified for another attribute leaves it alone.
			setEnabled(!element.getDisabled());
			//only change if we need to
			if ( isSelected() != element.getChecked() ) {
				// if we are getting deselected, select the hidden
				// button of the group so that we are cleared
				if ( isSelected() && none != null ) {
					none.setSelected(true);
				} else {
					// Reached when the element becomes checked, or when it becomes unchecked and
					// there is no none button; the resulting itemStateChanged writes the same
					// state back to the element.
					setSelected(element.getChecked());
				}
			}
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

        public void addNotify() {
            super.addNotify();
            Dimension size = getPreferredSize();
            setSize( size.width, size.height );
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
			// The location is the box's absolute position minus the scroll offsets: a box at (30,
			// 200) with scroll (0, 150) places the button at (30, 50).
			setLocation(pt.x-scrollx, pt.y-scrolly);
		}
	}

}
