package ice.storm;

import java.awt.Graphics;

/**
 * Prints the content of a Pilot page by page.
 */
public interface StormPrinter {

    public void setPageSize(int w, int h);

    /**
     * Moves to the next page. Returns false when no page is left.
     */
    public boolean layoutNextPage();

    /**
     * Draws the current page.
     */
    public void printPage(Graphics g);

    public void dispose();
}
