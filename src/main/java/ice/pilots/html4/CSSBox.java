package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A box of the layout, made from a node of the document.
 */
class CSSBox {
	CSSAttribs css;
	CSSLayout cssLayout;
	CSSBox parentBox;
	/** The chain of floats and of the painters, not a sibling link. */
	CSSBox next;
	int ox, oy, width, height;
	int minWidth, maxWidth, numBreaks, totalWidth;

	CSSBox(CSSAttribs css, CSSLayout layout) {
		this.css = css;
		this.cssLayout = layout;
	}

	int getType() {
		return 0;
	}

	void findAbsolutePosition(Point r) {
		r.x += ox;
		r.y += oy;
		if (parentBox != null) parentBox.findAbsolutePosition(r);
	}

	boolean isPositioned() {
		return false;
	}

	void dispose() {
	}

	CSSBox addChild(CSSBox child) {
		child.setParentBox(this);
		return this;
	}

	void setParentBox(CSSBox p) {
		parentBox = p;
	}

	int getChunkDescentAscent(int re_width, int max_height) {
		return 0;
	}

	DNode getDomNode() {
		return null;
	}

	void paint(Graphics g) {
	}

	CSSBox getBoxAt(int x, int y, Point point) {
		return null;
	}

	void findBoundingBox(Rectangle r) {
	}

	void calcMinMaxWidths() {
	}

	void layout(int width, int height, FloatManager fm) {
	}
}
