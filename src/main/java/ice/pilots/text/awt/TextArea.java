package ice.pilots.text.awt;

import ice.pilots.text.VisualComponent;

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

    public void setTheText(String text) {
	setText(text);
    }
}
