package ice.pilots.html4;

/**
 * The box of an absolutely positioned element.
 */
class PositionedBox extends BlockBox {

	PositionedBox(DElement el, CSSAttribs css, CSSLayout layout) {
		super(el, css, layout, (byte) 0);
	}

	boolean isPositioned() {
		return true;
	}

	void layout(int width, int height) {
	}
}
