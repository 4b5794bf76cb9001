package ice.pilots.html4;

import java.awt.Point;

/**
 * A cell of a table. vadd moves the content down for the cell's vertical alignment.
 */
class TableCellBox extends BlockBox {

    int vadd;

    TableCellBox(DElement el, CSSAttribs css, CSSLayout layout) {
        super(el, css, layout, (byte) 1);
    }

    void findAbsolutePosition(Point r) {
        r.y += vadd;
        super.findAbsolutePosition(r);
    }
}
