package ice.pilots.html4.swing;

import javax.swing.JTextArea;

/**
 * A text area that hands its key events to the factory.
 */
class MyTextArea extends JTextArea {
	private TheFactory factory;

	MyTextArea(int rows, int cols, TheFactory f) {
		super(rows, cols);
		factory = f;
	}
}
