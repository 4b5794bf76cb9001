package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A box of the layout. ox and oy place the box: relative to its parent box in the flow, in the
 * space of the float owner for a float's block, in document space for a positioned box. width
 * and height are those of the border box. next chains the boxes of a FloatManager or a
 * FloatPainter; it is no link of the box tree.
 */
abstract class CSSBox {

    CSSAttribs css;
    CSSLayout cssLayout;
    CSSBox parentBox;
    CSSBox next;

    int ox;
    int oy;
    int width;
    int height;
    int minWidth;
    int maxWidth;
    int numBreaks;
    int totalWidth;

    CSSBox(CSSAttribs css, CSSLayout layout) {
        this.css = css;
        this.cssLayout = layout;
    }

    /**
     * 0 text, 1 block (always a BlockBox), 2 float, 3 object
     */
    abstract int getType();

    abstract DNode getDomNode();

    /**
     * Measures the box as a chunk of a line with re_width pixels left on it. Returns the
     * descent in the high and the ascent in the low 16 bits; 0 takes no line space.
     */
    int getChunkDescentAscent(int re_width, int max_height) {
        return height;
    }

    /**
     * Adds the document position of this box to r.
     */
    void findAbsolutePosition(Point r) {
        r.x += ox;
        r.y += oy;
        if (parentBox != null) parentBox.findAbsolutePosition(r);
    }

    /**
     * The box in the space that a positioned box inside it is placed in: the document, or the
     * nearest ancestor that is not static.
     */
    void findBoundingBox(Rectangle r) {
        r.x = ox;
        r.y = oy;
        r.width = width;
        r.height = height;
        for (CSSBox p = parentBox; p != null && p.css.position == CSSAttribs.STATIC;
             p = p.parentBox) {
            r.x += p.ox;
            r.y += p.oy;
        }
    }

    boolean isPositioned() {
        return false;
    }

    CSSBox addChild(CSSBox child) {
        return this;
    }

    void setParentBox(CSSBox p) {
        parentBox = p;
    }

    void calcMinMaxWidths() {
        minWidth = maxWidth = width;
    }

    void layout(int width, int height, FloatManager fm) {
    }

    void paint(Graphics g) {
    }

    /**
     * x and y are relative to this box. Returns the deepest box hit, with the point relative
     * to it, or null.
     */
    CSSBox getBoxAt(int x, int y, Point point) {
        if (x < 0 || y < 0 || x >= width || y >= height) return null;
        point.x = x;
        point.y = y;
        return this;
    }

    void dispose() {
        parentBox = null;
        next = null;
    }
}
