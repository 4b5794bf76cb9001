package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.StringTokenizer;

/**
 * Lays out the container of a Viewport: the Pilot's component fills it, or the child frames
 * share it in the rows and columns of the Viewport's frameset, row by row, or else in equal
 * rows. Sizes are read with getSize, because some components answer getWidth and getHeight
 * with the size of their content.
 */
class ViewportLayoutManager implements LayoutManager {

    private Viewport viewport;

    ViewportLayoutManager(Viewport viewport) {
	this.viewport = viewport;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
	Component component = viewport.getPilotComponent();
	if (component != null && viewport.children.isEmpty())
	    return component.getPreferredSize();
	return parent.getSize();
    }

    public Dimension minimumLayoutSize(Container parent) {
	return new Dimension(0, 0);
    }

    public void layoutContainer(Container parent) {
	Insets insets = parent.getInsets();
	Dimension size = parent.getSize();
	int x = insets.left, y = insets.top;
	int w = size.width - insets.left - insets.right;
	int h = size.height - insets.top - insets.bottom;

	// the Pilot's component gives way to child frames
	int count = viewport.children.size();
	Component component = viewport.getPilotComponent();
	if (component != null) {
	    if (count == 0) component.setBounds(x, y, w, h);
	    else component.setBounds(0, 0, 0, 0);
	}
	// without a frameset the frames share the height in equal rows
	int[] rows = positions(viewport.rows, h, viewport.cols == null ? Math.max(count, 1) : 1);
	int[] cols = positions(viewport.cols, w, 1);
	int columns = cols.length - 1;
	for (int i = 0; i < count; i++) {
	    Container child = ((Viewport) viewport.children.elementAt(i)).getContainer();
	    int row = i / columns, col = i % columns;
	    if (child == null) continue;
	    // frames beyond the frameset's cells are not shown
	    if (row >= rows.length - 1) child.setBounds(0, 0, 0, 0);
	    else child.setBounds(x + cols[col], y + rows[row], cols[col + 1] - cols[col],
				 rows[row + 1] - rows[row]);
	}
    }

    /**
     * The edges of the rows or columns of a frameset ("100,30%,*,2*") in a length: pixels and
     * percents of the length first, then the rest shared by the * parts by their factors.
     * Without * parts the sizes are scaled to fill the length. No sizes give equal parts.
     */
    static int[] positions(String sizes, int length, int parts) {
	StringTokenizer tokens = new StringTokenizer(sizes == null ? "" : sizes, ",");
	int count = tokens.countTokens();
	if (count == 0) {
	    int[] equal = new int[parts + 1];
	    for (int i = 1; i <= parts; i++) equal[i] = length * i / parts;
	    return equal;
	}
	double[] size = new double[count];
	boolean[] relative = new boolean[count];
	double fixed = 0, factors = 0;
	for (int i = 0; i < count; i++) {
	    String token = tokens.nextToken().trim();
	    relative[i] = token.endsWith("*");
	    boolean percent = token.endsWith("%");
	    if (relative[i] || percent) token = token.substring(0, token.length() - 1);
	    try {
		size[i] = Double.parseDouble(token);
	    } catch (NumberFormatException e) {
		size[i] = relative[i] ? 1 : 0;
	    }
	    if (percent) size[i] = size[i] * length / 100;
	    if (relative[i]) factors += size[i];
	    else fixed += size[i];
	}
	double rest = Math.max(length - fixed, 0);
	int[] result = new int[count + 1];
	double edge = 0;
	for (int i = 0; i < count; i++) {
	    if (relative[i]) edge += factors > 0 ? rest * size[i] / factors : 0;
	    else edge += factors > 0 || fixed == 0 ? size[i] : size[i] * length / fixed;
	    result[i + 1] = (int) Math.round(edge);
	}
	return result;
    }
}
