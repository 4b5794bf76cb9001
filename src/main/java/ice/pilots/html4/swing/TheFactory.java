package ice.pilots.html4.swing;

import ice.pilots.html4.ControlFactory;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectPainter;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JRadioButton;

/**
 * Makes the Swing form controls of a page: text and password fields (a file input's field
 * too), radio buttons, selects and text areas. The page hears their key events and mouse
 * presses.
 */
public class TheFactory extends MouseAdapter implements ControlFactory {

	private Container page;
	/**
	 * The radio groups of each form (the document for radios outside a form): for each name,
	 * the hidden button that clears the group
	 */
	private Hashtable groups = new Hashtable();

	public TheFactory() {
	}

	public void init(Container page) {
		this.page = page;
	}

	public ObjectPainter createControl(DElement e) {
		Component c = null;
		if (e instanceof DInputElement) {
			String type = ((DInputElement) e).getType().toLowerCase();
			if (type.equals("password")) {
				c = new FormInputPasswordText(e);
			} else if (type.equals("radio")) {
				JRadioButton none = groupOf((DInputElement) e);
				c = new FormInputRadio(e, none);
				((DefaultButtonModel) none.getModel()).getGroup().add((JRadioButton) c);
			} else if (type.equals("text") || type.equals("file")) {
				c = new FormInputText(e);
			}
		} else if (e instanceof DSelectElement) {
			DSelectElement sel = (DSelectElement) e;
			if (sel.getMultiple() || sel.getSize() > 1) {
				c = new FormSelectList(e, sel.getSize() > 1 ? sel.getSize() : 4, this);
			} else {
				c = new FormSelectChoice(e);
			}
		} else {
			c = new FormTextArea(e, this);
		}
		if (c == null) return null;
		if (!(c instanceof FormSelectList || c instanceof FormTextArea)) {
			c.addKeyListener((KeyListener) page);
		}
		listen(c);
		page.add(c);
		return (ObjectPainter) c;
	}

	/**
	 * The hidden button of the group of a radio button: of its form and name
	 */
	private JRadioButton groupOf(DInputElement e) {
		Object form = e.getForm() != null ? e.getForm() : e.getOwnerDocument();
		Hashtable names = (Hashtable) groups.get(form);
		if (names == null) {
			names = new Hashtable();
			groups.put(form, names);
		}
		String name = e.getName() != null ? e.getName() : "";
		JRadioButton none = (JRadioButton) names.get(name);
		if (none == null) {
			none = new JRadioButton();
			new ButtonGroup().add(none);
			names.put(name, none);
		}
		return none;
	}

	/**
	 * The page hears the mouse presses on the control and on its parts.
	 */
	private void listen(Component c) {
		c.addMouseListener(this);
		if (c instanceof Container) {
			Component[] parts = ((Container) c).getComponents();
			for (int i = 0; i < parts.length; i++) listen(parts[i]);
		}
	}

	public void mousePressed(MouseEvent e) {
		((MouseListener) page).mousePressed(e);
	}

	/**
	 * A key event of a list or a text area, for the page.
	 */
	void keyEvent(KeyEvent e) {
		KeyListener l = (KeyListener) page;
		if (e.getID() == KeyEvent.KEY_PRESSED) l.keyPressed(e);
		else if (e.getID() == KeyEvent.KEY_TYPED) l.keyTyped(e);
		else if (e.getID() == KeyEvent.KEY_RELEASED) l.keyReleased(e);
	}

	/**
	 * The page scrolls in its pane, and the controls on it with it.
	 */
	public void placeControls() {
		Component[] c = page.getComponents();
		for (int i = 0; i < c.length; i++) {
			if (c[i] instanceof Movable) {
				((Movable) c[i]).syncLocation(0, 0);
				((Movable) c[i]).applyVisibility();
			}
		}
	}
}
