/*
 * A JList that, on a key press with an OptionListModel, selects the index that model's
 * getIndexForChar reports for the typed character. It then passes every key event to the factory
 * and runs JList's own key handling only when the factory leaves the event unconsumed.
 */
package ice.pilots.html4.swing;

class MyList extends javax.swing.JList {

    private TheFactory factory;

    MyList(TheFactory f) {
        super();
        factory = f;
    }

    /*
    Key events are passed on to the factory
     */
    public boolean isManagingFocus() {
        return true;
    }

    protected void processKeyEvent(java.awt.event.KeyEvent e) {
        if (e.getID() == e.KEY_PRESSED) {
            char keyChar = e.getKeyChar();
            javax.swing.ListModel model = getModel();
            // Character lookup runs only for a nonzero character and an OptionListModel; a
            // negative index from the lookup leaves the selection unchanged.
            if(keyChar != '\0' && model instanceof OptionListModel) {
                int index = ((OptionListModel)model).getIndexForChar(keyChar);
                if(index >= 0) {
                    setSelectedIndex(index);
                }
            }
        }

        factory.keyEvent(e);
        // A consumed event skips JList's default key handling, so the factory can take over any
        // key.
        if (e.isConsumed()) return;

        super.processKeyEvent(e);
    }

}
