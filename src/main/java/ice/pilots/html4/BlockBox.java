package ice.pilots.html4;

/**
 * A block box.
 */
class BlockBox extends CSSBox {
	DElement element;

	BlockBox(DElement el, CSSAttribs css, CSSLayout layout, byte flag) {
		super(css, layout);
		element = el;
	}

	int getType() {
		return 1;
	}

	void addFloater(CSSBox floatBlock) {
	}
}
