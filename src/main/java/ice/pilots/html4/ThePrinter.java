package ice.pilots.html4;

import ice.storm.StormPrinter;

import java.awt.Graphics;

/**
 * Prints a document page by page. It lays the document out at the width of the page; a page
 * ends above the first line that it would cut.
 */
class ThePrinter implements StormPrinter {

    private CSSLayout layout;
    private int pageWidth;
    private int pageHeight;
    /**
     * The document y of the current page and of its end; top is -1 before the first page
     */
    private int top;
    private int bottom;

    ThePrinter(CSSLayout layout) {
        this.layout = layout;
    }

    public void setPageSize(int w, int h) {
        pageWidth = w;
        pageHeight = h;
        top = -1;
        bottom = 0;
        if (layout != null) layout.layout(w, h);
    }

    public boolean layoutNextPage() {
        if (top >= 0 && (layout == null || bottom >= layout.docHeight)) return false;
        top = bottom;
        bottom = layout != null ? layout.pageBreak(top, top + pageHeight) : top + pageHeight;
        return true;
    }

    public void printPage(Graphics g) {
        if (layout == null || top < 0) return;
        Graphics g2 = g.create();
        g2.clipRect(0, 0, pageWidth, bottom - top);
        g2.translate(0, -top);
        layout.paint(g2);
        g2.dispose();
    }

    public void dispose() {
        if (layout != null) layout.dispose();
        layout = null;
    }
}
