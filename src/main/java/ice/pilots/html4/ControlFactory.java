package ice.pilots.html4;

import java.awt.Container;

/**
 * Makes the form controls of one page in a toolkit: TheView loads the class
 * "ice.pilots.html4." + toolkit + ".TheFactory", and a layout makes one of it for its document.
 */
public interface ControlFactory {

    /**
     * The page that the controls go on. It is a KeyListener and a MouseListener, and it hears
     * the key events and the mouse presses of each control, which it sends to the document.
     */
    public void init(Container page);

    /**
     * The control of a form element, already on the page; null when the toolkit has none
     * for it and the page draws it.
     */
    public ObjectPainter createControl(DElement e);

    /**
     * Puts each control on the page at its box and shows it or hides it, after a layout.
     */
    public void placeControls();
}
