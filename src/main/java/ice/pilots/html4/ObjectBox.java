package ice.pilots.html4;

import java.awt.Point;

/**
 * The box of a replaced element, drawn by its ObjectPainter.
 */
public class ObjectBox extends CSSBox {
	ObjectPainter painter;

	ObjectBox(CSSAttribs css, CSSLayout layout, ObjectPainter painter) {
		super(css, layout);
		this.painter = painter;
	}

	public boolean checkIfVisible() {
		return (css.misc & 1) != 0;
	}

	public void findAbsolutePosition(Point r) {
		super.findAbsolutePosition(r);
	}
}
