package ice.browser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A label of several lines: the text is split at its line breaks, and lines longer than the
 * given number of characters are wrapped at a space (or cut when they have none).
 */
class MultiLabel extends Component {

    private static final int MARGIN = 5;

    private int columns;
    Vector lines = new Vector();

    MultiLabel() {
    }

    /**
     * columns is the longest line in characters; 0 keeps the lines as they are.
     */
    MultiLabel(String text, int columns) {
	this.columns = columns;
	setText(text, false);
    }

    /**
     * Sets the text, and repaints the label when repaint is true.
     */
    void setText(String text, boolean repaint) {
	lines.removeAllElements();
	StringTokenizer st = new StringTokenizer(text, "\n", true);
	String last = "\n";
	while (st.hasMoreTokens()) {
	    String line = st.nextToken();
	    if (!line.equals("\n"))
		wrap(line);
	    else if (last.equals("\n"))
		lines.addElement("");
	    last = line;
	}
	if (repaint) repaint();
    }

    private void wrap(String line) {
	while (columns > 0 && line.length() > columns) {
	    int cut = line.lastIndexOf(' ', columns);
	    if (cut <= 0) cut = columns;
	    lines.addElement(line.substring(0, cut));
	    line = line.substring(cut).trim();
	}
	lines.addElement(line);
    }

    private FontMetrics metrics() {
	Font font = getFont();
	if (font == null) font = new Font("Dialog", Font.PLAIN, 12);
	return getFontMetrics(font);
    }

    public Dimension getPreferredSize() {
	FontMetrics fm = metrics();
	int width = 0;
	for (int i = 0; i < lines.size(); i++)
	    width = Math.max(width, fm.stringWidth((String) lines.elementAt(i)));
	return new Dimension(width + 2 * MARGIN, lines.size() * fm.getHeight() + 2 * MARGIN);
    }

    public Dimension getMinimumSize() {
	return getPreferredSize();
    }

    public void paint(Graphics g) {
	FontMetrics fm = metrics();
	g.setFont(fm.getFont());
	g.setColor(getForeground());
	int y = MARGIN + fm.getAscent();
	for (int i = 0; i < lines.size(); i++) {
	    g.drawString((String) lines.elementAt(i), MARGIN, y);
	    y += fm.getHeight();
	}
    }
}
