package ice.pilots.text.awt;

import ice.pilots.text.VisualComponent;

import java.awt.EventQueue;
import java.awt.Font;

/**
 * The text pilot's AWT component: a read-only text area.
 */
public class TextArea extends java.awt.TextArea implements VisualComponent {

    public TextArea() {
	setEditable(false);
    }

    public void setTheFont(Font font) {
	setFont(font);
    }

    public Font getTheFont() {
	return getFont();
    }

    /**
     * The text is set on the AWT event thread, in the order given: this JDK's text area peer
     * paints in setText, which fails when it races the event thread.
     */
    public void setTheText(final String text) {
	EventQueue.invokeLater(new Runnable() {
	    public void run() {
		setText(text);
	    }
	});
    }
}
