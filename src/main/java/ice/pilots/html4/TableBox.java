package ice.pilots.html4;

import java.awt.Font;
import java.awt.Graphics;
import java.util.Vector;

/**
 * A table. Its rows and row groups make no box: the table holds its captions and its cells,
 * places each cell in the grid of rows and columns as it is added (a colspan or rowspan takes
 * the places it covers), sizes the columns from the smallest and widest content of their cells
 * and from their widths, and lays the rows out cellspacing apart. The captions stand above the
 * grid, outside the border of the table.
 */
class TableBox extends BlockBox {

    /**
     * The cells in the order of the document, the number of rows and of columns
     */
    private Vector cells = new Vector();
    private int rows;
    private int cols;
    /**
     * While the cells are added: in each column the row below the last that a cell takes, and
     * the column of the next cell
     */
    private int[] taken = new int[8];
    private int col;
    /**
     * The smallest and widest border width of each column, its percentage and the border width
     * that its cells give it (0 for none); the space between cells
     */
    private int[] colMin;
    private int[] colMax;
    private int[] colPct;
    private int[] colFixed;
    private int spacing;
    /**
     * The top of the grid, below the captions
     */
    private int top;

    TableBox(DElement el, CSSAttribs css, CSSLayout layout) {
        super(el, css, layout, (byte) 1);
    }

    /**
     * The presentational attributes of a table element: bgcolor (a row passes its colour on to
     * its cells), TH bold and centred, CAPTION centred; width, border and align of TABLE (a
     * float left or right, else centred, as in centred text); width, height, and the border and
     * cellpadding of its table for a cell.
     */
    static void style(DElement e, CSSAttribs css, CSSAttribs p, int zoom) {
        int t = e.tagId;
        int c = CSSAttribs.parseColor(e.getAttribute(12));
        if (c != -1) css.bg_color = c;
        else if (t != 79 && t != 16) css.bg_color = p.bg_color;
        if (t == 84) {
            css.font_style |= Font.BOLD;
            css.text_align = CSSAttribs.CENTER;
        } else if (t == 16) {
            css.text_align = CSSAttribs.CENTER;
        } else if (t == 79) {
            String a = e.getAttribute(6);
            if (a == null && p.text_align == CSSAttribs.CENTER) a = "center";
            if ("center".equalsIgnoreCase(a)) css.margin_left = css.margin_right = CSSAttribs.AUTO;
            else if ("left".equalsIgnoreCase(a)) css.do_floats = 1;
            else if ("right".equalsIgnoreCase(a)) css.do_floats = 2;
            css.text_align = CSSAttribs.LEFT;
            CSSLayout.width(e.getAttribute(119), css, zoom);
            css.bevel(border(e) * zoom >> 8, 0xe0e0e0, 0x808080);
        }
        if (t != 81 && t != 84) return;
        CSSLayout.width(e.getAttribute(119), css, zoom);
        int h = e.getAttributeAsInt(45);
        if (h > 0) css.height = h * zoom >> 8;
        DNode n = e.parent;
        while (n != null && n.tagId != 79) n = n.parent;
        if (n == null) return;
        DElement table = (DElement) n;
        int pad = table.getAttributeAsInt(14);
        if (table.getAttribute(14) == null) pad = 1;
        if (pad > 0) {
            css.padding_left = css.padding_right = css.padding_top = css.padding_bottom = pad * zoom >> 8;
        }
        if (border(table) > 0) css.bevel(1, 0x808080, 0xe0e0e0);
    }

    /**
     * The border attribute of a table: 0 when it has none, 1 when it gives no number
     */
    private static int border(DElement table) {
        String s = table.getAttribute(13);
        if (s == null) return 0;
        int b = table.getAttributeAsInt(13);
        return b < 0 ? 1 : b;
    }

    /**
     * The table begins a row.
     */
    void addRow() {
        rows++;
        col = 0;
    }

    /**
     * A cell takes the next free place of its row; another block is a caption. Other boxes
     * (content outside the cells, which HtmlDOMFixer moves before the table) are left out.
     */
    CSSBox addChild(CSSBox child) {
        if (child.getType() != 1) return this;
        super.addChild(child);
        if (!(child instanceof TableCellBox)) return this;
        TableCellBox c = (TableCellBox) child;
        if (rows == 0) addRow();
        c.row = rows - 1;
        while (col < taken.length && taken[col] > c.row) col++;
        if (col + c.colspan > taken.length) {
            int[] a = new int[(col + c.colspan) * 2];
            System.arraycopy(taken, 0, a, 0, taken.length);
            taken = a;
        }
        c.col = col;
        for (int i = 0; i < c.colspan; i++) taken[col++] = c.row + c.rowspan;
        if (col > cols) cols = col;
        cells.addElement(c);
        return this;
    }

    /**
     * The rows that a cell spans, no further than the last row
     */
    private int rowspan(TableCellBox c) {
        return Math.min(c.rowspan, rows - c.row);
    }

    /**
     * The widths of the columns: a column is as narrow as its narrowest cell content allows and
     * as wide as its widest content, or the width its cells give; a cell over several columns
     * widens them where they lack room for it. The table is as wide as its columns, its spacing
     * and its border, or as its width gives, and no narrower than its captions.
     */
    void calcMinMaxWidths() {
        colMin = new int[cols];
        colMax = new int[cols];
        colPct = new int[cols];
        colFixed = new int[cols];
        String s = ((DElement) getDomNode()).getAttribute(15);
        spacing = (s == null ? 2 : Math.max(0, ((DElement) getDomNode()).getAttributeAsInt(15)))
                * cssLayout.zoom >> 8;
        int n = cells.size();
        for (int i = 0; i < n; i++) {
            TableCellBox c = (TableCellBox) cells.elementAt(i);
            c.calcMinMaxWidths();
            if (c.colspan > 1) continue;
            int k = c.col;
            colMin[k] = Math.max(colMin[k], c.minWidth);
            colMax[k] = Math.max(colMax[k], c.maxWidth);
            int w = c.css.width;
            if (w == CSSAttribs.AUTO) continue;
            if ((c.css.percentage_flag & 0x100000) != 0) colPct[k] = Math.max(colPct[k], w);
            else colFixed[k] = Math.max(colFixed[k], w + c.insetLeft() + c.insetRight());
        }
        for (int i = 0; i < n; i++) {
            TableCellBox c = (TableCellBox) cells.elementAt(i);
            if (c.colspan == 1) continue;
            widen(colMin, c.col, c.colspan, c.minWidth);
            widen(colMax, c.col, c.colspan, c.maxWidth);
        }
        int min = 0, max = 0, pct = 0, rest = 0, wide = 0;
        for (int k = 0; k < cols; k++) {
            if (colFixed[k] > 0) colMax[k] = colFixed[k];
            colMax[k] = Math.max(colMax[k], colMin[k]);
            min += colMin[k];
            max += colMax[k];
            if (colPct[k] > 0) {
                pct += colPct[k];
                wide = Math.max(wide, colMax[k] * 100 / colPct[k]);
            } else {
                rest += colMax[k];
            }
        }
        // percentage columns want a table in which their part holds their content
        if (pct > 0 && pct < 100) wide = Math.max(wide, rest * 100 / (100 - pct));
        max = Math.max(max, wide);
        int ins = insetLeft() + insetRight() + spacing * (cols + 1);
        minWidth = min + ins;
        maxWidth = max + ins;
        // no narrower than a caption allows
        for (int i = children.size(); i-- > 0; ) {
            CSSBox b = (CSSBox) children.elementAt(i);
            if (b instanceof TableCellBox) continue;
            b.calcMinMaxWidths();
            minWidth = Math.max(minWidth, b.minWidth);
        }
        maxWidth = Math.max(maxWidth, minWidth);
        if (css.width != CSSAttribs.AUTO && (css.percentage_flag & 0x100000) == 0) {
            minWidth = maxWidth = Math.max(minWidth, css.width);
        }
    }

    /**
     * Widens the n columns (or rows) from first by what they lack for a cell of the size need,
     * in proportion to their sizes.
     */
    private void widen(int[] a, int first, int n, int need) {
        int have = spacing * (n - 1);
        for (int k = first; k < first + n; k++) have += a[k];
        if (need > have) spread(a, a, first, n, need - have);
    }

    /**
     * Adds amount to the n values from first in proportion to their weights, evenly when the
     * weights are all 0.
     */
    private static void spread(int[] a, int[] weight, int first, int n, int amount) {
        long sum = 0, acc = 0;
        for (int k = first; k < first + n; k++) sum += weight[k];
        int done = 0;
        for (int k = first; k < first + n; k++) {
            acc += sum > 0 ? weight[k] : 1;
            int part = (int) (amount * acc / (sum > 0 ? sum : n));
            a[k] += part - done;
            done = part;
        }
    }

    /**
     * w is the width there is for the table, or the width it is given. A table of no width
     * takes the width of its content, no more than w; auto margins centre it. Each column gets what it wants when
     * the table has room for that, the columns of no width given sharing what is left;
     * otherwise each gets its smallest width and a part of the rest in proportion to what it
     * wants beyond that.
     */
    void layout(int w, int h, FloatManager fm) {
        calcMinMaxWidths();
        int il = insetLeft(), ir = insetRight();
        int avail = w + il + ir;
        // a width given holds the border, as that of a table does
        int tw = css.width == CSSAttribs.AUTO ? Math.min(avail, maxWidth) : w;
        tw = Math.max(tw, minWidth);
        int shift = 0;
        if (css.margin_left == CSSAttribs.AUTO && avail > tw) {
            shift = (avail - tw) / (css.margin_right == CSSAttribs.AUTO ? 2 : 1);
            ox += shift;
        }

        int inner = tw - il - ir - spacing * (cols + 1);
        int[] cw = new int[cols];
        int[] want = new int[cols];
        int[] weight = new int[cols];
        int sumMin = 0, sumWant = 0, auto = 0;
        for (int k = 0; k < cols; k++) {
            want[k] = colPct[k] > 0 ? Math.max(colMin[k], inner * colPct[k] / 100) : colMax[k];
            sumMin += colMin[k];
            sumWant += want[k];
            if (colPct[k] == 0 && colFixed[k] == 0) auto += want[k];
        }
        for (int k = 0; k < cols; k++) {
            if (sumWant <= inner) {
                cw[k] = want[k];
                weight[k] = auto == 0 || colPct[k] == 0 && colFixed[k] == 0 ? want[k] : 0;
            } else {
                cw[k] = colMin[k];
                weight[k] = want[k] - colMin[k];
            }
        }
        if (sumWant <= inner) spread(cw, weight, 0, cols, inner - sumWant);
        else if (inner > sumMin) spread(cw, weight, 0, cols, inner - sumMin);
        int[] x = new int[cols + 1];
        x[0] = il + spacing;
        for (int k = 0; k < cols; k++) x[k + 1] = x[k] + cw[k] + spacing;

        // the captions, as wide as the table
        top = 0;
        int dx = shift + tw - avail;
        fm.translate(shift, dx);
        int n = children.size();
        for (int i = 0; i < n; i++) {
            CSSBox b = (CSSBox) children.elementAt(i);
            if (b instanceof TableCellBox) continue;
            BlockBox cap = (BlockBox) b;
            cap.ox = 0;
            cap.oy = top;
            cap.layout(tw - cap.insetLeft() - cap.insetRight(), -1, fm);
            top += cap.height;
        }
        fm.translate(-shift, -dx);

        // the rows: as high as their highest cell; a cell over several rows heightens them
        n = cells.size();
        int[] rh = new int[rows];
        for (int i = 0; i < n; i++) {
            TableCellBox c = (TableCellBox) cells.elementAt(i);
            c.layoutCell(x[c.col + c.colspan] - spacing - x[c.col]);
            if (rowspan(c) == 1) rh[c.row] = Math.max(rh[c.row], c.height);
        }
        for (int i = 0; i < n; i++) {
            TableCellBox c = (TableCellBox) cells.elementAt(i);
            if (rowspan(c) > 1) widen(rh, c.row, rowspan(c), c.height);
        }
        int[] y = new int[rows + 1];
        y[0] = top + insetTop() + spacing;
        for (int r = 0; r < rows; r++) y[r + 1] = y[r] + rh[r] + spacing;
        for (int i = 0; i < n; i++) {
            TableCellBox c = (TableCellBox) cells.elementAt(i);
            c.ox = x[c.col];
            c.oy = y[c.row];
            c.setHeight(y[c.row + rowspan(c)] - spacing - c.oy);
        }
        width = right = tw;
        height = y[rows] + insetBottom();
        baseline = -1;
        fm.advance(height - top);
    }

    /**
     * The background and border go round the grid alone.
     */
    void paint(Graphics g) {
        paintBox(g, top, height - top);
        paintContent(g);
    }
}
