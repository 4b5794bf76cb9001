package ice.pilots.html4.swing;

import java.awt.event.KeyEvent;

import javax.swing.JTextArea;

/**
 * A text area that hands every key event to the factory.
 */
class MyTextArea extends JTextArea {
	private TheFactory factory;

	MyTextArea(int rows, int cols, TheFactory f) {
		super(rows, cols);
		factory = f;
	}

	protected void processKeyEvent(KeyEvent e) {
		factory.keyEvent(e);
		// When the factory consumes the event, the text area's own key handling is skipped.
		if (e.isConsumed()) return;
		super.processKeyEvent(e);
	}
}
