/*
 * Presents a DSelectElement as a JList inside this scroll pane, in single or multiple selection
 * mode depending on the element's multiple flag. copyOptionsToView builds an OptionListModel from
 * the element in the constructor and again whenever a box is set. User selections reach the
 * element through valueChanged, which walks the options and reports each mismatch with
 * setSelectedIndexByUser. Element selection changes return through onOptionSelectionChange, which
 * rebuilds the list selection. The ignoreItemChange flag is up during every programmatic change,
 * so those changes are not echoed back to the element. Key presses in the list go through MyList
 * and the factory.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.Dimension;

import javax.swing.ListSelectionModel;

class FormSelectList extends javax.swing.JScrollPane implements ice.pilots.html4.ObjectPainter,
												  javax.swing.event.ListSelectionListener,
												  Movable, org.w3c.dom.events.EventListener,
                                                                                                  DSelectElement.GuiObserver {
	private DSelectElement sel;
	private ObjectBox box;
        private javax.swing.JList list;
        /**
         * True while this class changes the list's model or selection itself; valueChanged returns
         * at once while it is set.
         */
        private boolean ignoreItemChange;
	
	FormSelectList(DElement e, int rows, TheFactory f) {
		sel = (DSelectElement)e;

		// The factory is handed to MyList so the list's key events reach it.
		list = new MyList(f);
                list.setVisibleRowCount(rows);

                if(sel.getMultiple()) {
                    list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                } else {
                    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                }

                copyOptionsToView();
		setViewportView(list);
                list.addListSelectionListener(this);

		e.addEventListener("focus", this, false);
		e.addEventListener("blur", this, false);
		e.addEventListener("attrModified", this, false);

                sel.setGuiObserver(this);
	}

        private void copyOptionsToView() {
            ignoreItemChange = true;

            // JList.setModel clears the selection, and the selection events this produces are
            // ignored because the flag is raised.
            list.setModel(new OptionListModel(sel));
            list.setEnabled(!sel.getDisabled());

            ignoreItemChange = false;
            updateSelection();
        }

        private void updateSelection() {
            ignoreItemChange = true;
            // Clearing first removes highlights from options the element no longer selects before
            // the selected ones are added back.
            list.clearSelection();

            DOptionElement o;
            // In multiple mode each option is walked with its position, so options 0 and 2
            // selected give the intervals [0,0] and [2,2]. Single mode uses only getSelectedIndex,
            // and -1 leaves nothing selected.
            if(list.getSelectionMode() != javax.swing.ListSelectionModel.SINGLE_SELECTION) {
                o = sel.firstDOption();
                for(int i = 0; o!=null; i++) {
                    if(o.getSelected() == true) {
                        list.addSelectionInterval(i,i);
                    }
                    o = sel.nextDOption(o);
                }
            } else {
                int index = sel.getSelectedIndex();
                if(index >= 0) {
                    list.addSelectionInterval(index, index);
                }
            }
            ignoreItemChange = false;
	}

        private void checkAttributes() {
            list.setEnabled(!sel.getDisabled());
	}


	/* ListSelectionListener interface */
	public void valueChanged(javax.swing.event.ListSelectionEvent e) {

            // ignore selection changes made by ourselves
            if(ignoreItemChange) return;

            DOptionElement o = sel.firstDOption();
            for(int i = 0; o!=null; i++) {
                // Each option whose selected flag differs from its row is passed by position. In
                // single mode, with A selected, clicking B makes rows 0 and 1 both mismatch, so 0
                // then 1 are passed. The flag is read at each step, so effects of earlier calls
                // are seen.
                if(o.getSelected() != list.isSelectedIndex(i)) {
                    sel.setSelectedIndexByUser(i);
                }
                o = sel.nextDOption(o);
            }
	}


	/* GuiObserver interface */
	public void onOptionSelectionChange() {
            updateSelection();
	}


	/* EventListener interface */
	public void handleEvent(org.w3c.dom.events.Event e) {
		String type = e.getType();
            	switch (type.length()) {
                case 5: // focus
                    if(type.equals("focus")) {
                        // Focus goes to the inner list, because the scroll pane reports itself as
                        // not focus traversable.
                        list.requestFocus();
                        return;
                    }
                    break;
                case 4: // blur
                    if(type.equals("blur")) {
                        getParent().requestFocus();
                        return;
                    }
                    break;
                case 12: // attrModified
                    if(type.equals("attrModified")) {
                        list.setEnabled(!sel.getDisabled());
                        return;
                    }
                    break;
	    }
	}

	public void dispose() {
		sel.removeEventListener("focus", this, false);
		sel.removeEventListener("blur", this, false);
		sel.removeEventListener("attrModified", this, false);
                // Clearing the observer stops the element from calling updateSelection on this
                // disposed list.
                sel.setGuiObserver(null);

		// remove ourself from our parent
		java.awt.Container parent = getParent();
		if ( parent != null ) parent.remove(this);
	}

	public void setBox(ObjectBox b) {
		box = b;
                if(box != null) {
                    copyOptionsToView();
                }
	}
	
	public ObjectBox getBox() {
		return box;
	}

        public boolean isFocusTraversable() {
            // Keyboard traversal skips the scroll pane itself, so the list inside holds focus
            // instead.
            return false;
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
		// don't bother
	}

	public void applyVisibility() {
		if ( box != null ) setVisible(box.checkIfVisible());
	}

	public void syncLocation(int scrollx, int scrolly) {
		if ( box != null ) {
			java.awt.Point pt = new java.awt.Point(0,0);
			box.findAbsolutePosition(pt);
			// A box at absolute (10, 500) with scroll (0, 420) places the pane at (10, 80).
			setLocation(pt.x-scrollx, pt.y-scrolly);
		}
	}
	
}
