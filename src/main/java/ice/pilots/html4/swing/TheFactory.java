package ice.pilots.html4.swing;

import java.awt.event.KeyEvent;

/**
 * Makes the Swing form controls of a page.
 */
public class TheFactory {

	public TheFactory() {
	}

	void keyEvent(KeyEvent e) {
	}
}
