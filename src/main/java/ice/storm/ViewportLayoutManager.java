package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the container of a Viewport: the Pilot's component fills it, or the child frames
 * share its height in equal rows. Sizes are read with getSize, because some components answer
 * getWidth and getHeight with the size of their content.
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
	for (int i = 0; i < count; i++) {
	    Container child = ((Viewport) viewport.children.elementAt(i)).getContainer();
	    if (child != null)
		child.setBounds(x, y + h * i / count, w, h * (i + 1) / count - h * i / count);
	}
    }
}
