package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/**
 * An absolutely positioned block. It is out of the flow: the layout's FixedPainter places it
 * in document space, it lays itself out with a FloatManager of its own and paints its floats,
 * within its clip.
 */
class PositionedBox extends BlockBox {

    PositionedBox(DElement el, CSSAttribs css, CSSLayout layout) {
        super(el, css, layout, (byte) 1);
    }

    boolean isPositioned() {
        return true;
    }

    /**
     * w is the content width, h the content height or -1 for auto.
     */
    void layout(int w, int h) {
        layoutOwnFloats(w, h);
    }

    /**
     * Within its clip, when it has one.
     */
    void paint(Graphics g) {
        CSSRect c = css.clip;
        if (c != null) g.clipRect(c.left, c.top, c.right - c.left, c.bottom - c.top);
        super.paint(g);
    }

    /**
     * ox and oy are in document space already.
     */
    void findAbsolutePosition(Point r) {
        r.x += ox;
        r.y += oy;
    }
}
