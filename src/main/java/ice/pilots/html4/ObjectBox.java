package ice.pilots.html4;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

/**
 * The box of a replaced element: a chunk of a line with the size of its painter, standing on
 * the baseline.
 */
public class ObjectBox extends CSSBox {

    private DElement element;
    private ObjectPainter painter;

    ObjectBox(DElement el, ObjectPainter painter, CSSAttribs css, CSSLayout layout) {
        super(css, layout);
        this.element = el;
        this.painter = painter;
        if (painter instanceof Component) {
            Dimension d = ((Component) painter).getPreferredSize();
            width = d.width;
            height = d.height;
        }
        minWidth = maxWidth = width;
        painter.setBox(this);
    }

    int getType() {
        return 3;
    }

    DNode getDomNode() {
        return element;
    }

    void paint(Graphics g) {
        painter.draw(g);
    }

    /**
     * False when the box or a positioned ancestor is hidden.
     */
    public boolean checkIfVisible() {
        for (CSSBox b = this; b != null; b = b.parentBox) {
            if (b.css.position != CSSAttribs.STATIC && (b.css.misc & 1) == 0) return false;
        }
        return (css.misc & 1) != 0;
    }

    public void findAbsolutePosition(Point r) {
        super.findAbsolutePosition(r);
    }

    void dispose() {
        super.dispose();
        painter.setBox(null);
        element = null;
    }
}
