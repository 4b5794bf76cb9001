package ice.pilots.html4;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A word of text, or a line of preformatted text, as one chunk of a line. The space after the
 * word (sw) is drawn only when another chunk follows on the line, and a line may break only
 * after a chunk with a space. An empty box that ends its line is a line break.
 */
class TextBox extends CSSBox {

    private DNode node;
    private char[] text;
    private int start;
    private int len;
    private int ascent;
    private int descent;
    /**
     * Width of the space after the word, 0 for none
     */
    int sw;
    /**
     * The line ends after this box
     */
    boolean breakAfter;
    /**
     * Width of the decoration line, set by the line layout
     */
    int decorationWidth;

    TextBox(DNode node, char[] text, int start, int len, CSSAttribs css, CSSLayout layout) {
        super(css, layout);
        this.node = node;
        this.text = text;
        this.start = start;
        this.len = len;
        FontMetrics fm = FontCache.getFontMetrics(css);
        width = fm.charsWidth(text, start, len);
        ascent = fm.getAscent();
        descent = fm.getDescent() + fm.getLeading();
        // a line height shares what it adds to the font's height, or takes from it, between
        // the top and the bottom
        int lh = css.line_factor != 0 ? css.font_size * css.line_factor >> 8 : css.line_height;
        if (lh != CSSAttribs.AUTO) {
            ascent += (lh - ascent - descent) / 2;
            descent = lh - ascent;
        }
        height = ascent + descent;
        minWidth = maxWidth = decorationWidth = width;
    }

    /**
     * Gives the word its space after.
     */
    void addSpace() {
        sw = FontCache.getFontMetrics(css).charWidth(' ');
        maxWidth = width + sw;
    }

    int getType() {
        return 0;
    }

    DNode getDomNode() {
        return node;
    }

    int getChunkDescentAscent(int re_width, int max_height) {
        return (descent << 16) | ascent;
    }

    void calcMinMaxWidths() {
    }

    void paint(Graphics g) {
        if ((css.misc & 1) == 0) return;
        FontMetrics fm = FontCache.getFontMetrics(css);
        g.setFont(fm.getFont());
        g.setColor(new Color(css.color));
        g.drawChars(text, start, len, 0, ascent);
        if ((css.text_decoration & CSSAttribs.UNDERLINE) != 0) {
            g.drawLine(0, ascent + 1, decorationWidth - 1, ascent + 1);
        }
        if ((css.text_decoration & CSSAttribs.LINE_THROUGH) != 0) {
            int y = ascent - fm.getAscent() / 3;
            g.drawLine(0, y, decorationWidth - 1, y);
        }
    }

    CSSBox getBoxAt(int x, int y, java.awt.Point point) {
        // the space after the word belongs to it
        if (x < 0 || y < 0 || x >= decorationWidth || y >= height) return null;
        point.x = x;
        point.y = y;
        return this;
    }

    void dispose() {
        super.dispose();
        node = null;
        text = null;
    }
}
