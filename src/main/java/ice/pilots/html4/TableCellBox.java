package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/**
 * A cell of a table. vadd moves the content down for the cell's vertical alignment. The cell
 * owns the floats inside it, in the space of its content.
 */
class TableCellBox extends BlockBox {

    int vadd;
    /**
     * The place of the cell in the grid of its table, and the columns and rows it spans
     */
    int row;
    int col;
    int colspan;
    int rowspan;
    /**
     * The valign of the cell, else of its row or row group
     */
    private String valign = "middle";

    TableCellBox(DElement el, CSSAttribs css, CSSLayout layout) {
        super(el, css, layout, (byte) 1);
        colspan = Math.max(1, el.getAttributeAsInt(29));
        rowspan = Math.max(1, el.getAttributeAsInt(93));
        for (DNode n = el; n != null && n.tagId != 79; n = n.parent) {
            String v = n instanceof DElement ? ((DElement) n).getAttribute(113) : null;
            if (v != null) {
                valign = v;
                break;
            }
        }
    }

    /**
     * The width of a cell is a wish for its column: the content sets the smallest and widest
     * widths of the cell.
     */
    void calcMinMaxWidths() {
        int w = css.width;
        css.width = CSSAttribs.AUTO;
        super.calcMinMaxWidths();
        css.width = w;
    }

    /**
     * Lays the cell out at the border width w, in a FloatManager of its own.
     */
    void layoutCell(int w) {
        // floats below the content end above the bottom padding and border
        int below = layoutOwnFloats(w - insetLeft() - insetRight(), givenHeight());
        if (below > 0) height += insetBottom();
        vadd = 0;
    }

    /**
     * Makes the laid out cell h high; the content goes to the top, the bottom or the middle.
     */
    void setHeight(int h) {
        if (valign.equalsIgnoreCase("bottom")) vadd = h - height;
        else if (!valign.equalsIgnoreCase("top") && !valign.equalsIgnoreCase("baseline")) vadd = (h - height) / 2;
        height = h;
    }

    void findAbsolutePosition(Point r) {
        r.y += vadd;
        super.findAbsolutePosition(r);
    }

    /**
     * The background fills the cell, and the content is moved down by vadd.
     */
    void paint(Graphics g) {
        paintBox(g, 0, height);
        g.translate(0, vadd);
        paintContent(g);
        g.translate(0, -vadd);
    }

    CSSBox getBoxAt(int x, int y, Point point) {
        CSSBox b = super.getBoxAt(x, y - vadd, point);
        if (b != this && b != null) return b;
        if (x < 0 || y < 0 || x >= width || y >= height) return null;
        point.x = x;
        point.y = y;
        return this;
    }
}
