/*
 * Presents a DSelectElement as a Swing combo box whose model is an OptionListModel built from the
 * element. The constructor builds the model, and setBox builds it again once a box is attached.
 * Selection changes in the element arrive through the GuiObserver callback
 * onOptionSelectionChange, which reselects the element's selected index with the model's
 * ignoreItemChange flag raised. handleEvent reacts to focus, blur and attrModified. dispose
 * unregisters those listeners and the observer before leaving the parent.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.Dimension;

class FormSelectChoice extends javax.swing.JComboBox implements ice.pilots.html4.ObjectPainter,
					Movable, org.w3c.dom.events.EventListener,
                                        DSelectElement.GuiObserver {
    private DSelectElement sel;
    private ObjectBox box;
    private OptionListModel listModel;
	
    FormSelectChoice(DElement e) {
        sel = (DSelectElement)e;

        copyOptionsToView();

        e.addEventListener("focus", this, false);
        e.addEventListener("blur", this, false);
        e.addEventListener("attrModified", this, false);
        sel.setGuiObserver(this);
    }

    private void copyOptionsToView() {
        listModel = new OptionListModel(sel);
        setModel(listModel);
        setEnabled(!sel.getDisabled());
        listModel.ignoreItemChange = false;
        updateSelection();
    }

    /**
     * The model's ignoreItemChange is set for the duration of the programmatic setSelectedIndex
     * and cleared afterwards.
     */
    private void updateSelection() {
        listModel.ignoreItemChange = true;
        int index = sel.getSelectedIndex();
        // An index of -1 (no selection), or one past the model's item count, leaves the box's
        // current selection as it is.
        if(index >= 0 && index < getItemCount()) {
            setSelectedIndex(index);
        }
        listModel.ignoreItemChange = false;
    }


    private void checkAttributes() {
        setEnabled(!sel.getDisabled());
    }


    /* GuiObserver interface */
    public void onOptionSelectionChange() {
        updateSelection();
    }

    public void handleEvent(org.w3c.dom.events.Event e) {
        String type = e.getType();
        // The length picks a candidate name, and equals still confirms it, so a different type of
        // the same length falls through to break and is ignored.
        switch (type.length()) {
        case 5: // focus
            if(type.equals("focus")) {
                requestFocus();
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
                // Only the enabled state is refreshed here; a new model is built only in the
                // constructor and in setBox.
                setEnabled(!sel.getDisabled());
                return;
            }
            break;
        }
    }

    public void dispose() {
        sel.removeEventListener("focus", this, false);
        sel.removeEventListener("blur", this, false);
        sel.removeEventListener("attrModified", this, false);
        // Clearing the observer stops later selection changes in the element from calling back
        // into this disposed box.
        sel.setGuiObserver(null);

        // remove ourself from our parent
        java.awt.Container parent = getParent();
        if ( parent != null ) parent.remove(this);
    }

    public void setBox(ObjectBox b) {
            box = b;
            if (box != null) {
                // synch time, our model should be in place by now
                copyOptionsToView();
            }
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
        // Runs after super.addNotify, when the parent is known, so forward focus traversal from
        // the box goes to that container.
        setNextFocusableComponent(getParent());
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
            // A box at absolute (60, 300) with scroll (0, 100) places the combo box at (60, 200).
            setLocation(pt.x-scrollx, pt.y-scrolly);
        }
    }
	
}
