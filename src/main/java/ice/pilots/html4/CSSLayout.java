package ice.pilots.html4;

import java.awt.Graphics;

/**
 * The layout of a document.
 */
class CSSLayout {
	Graphics outlinePainter;

	void setFocusedBox(CSSBox box) {
	}
}
