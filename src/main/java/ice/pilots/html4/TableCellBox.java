package ice.pilots.html4;

/**
 * The box of a table cell.
 */
class TableCellBox extends BlockBox {
	int vadd;

	TableCellBox(DElement el, CSSAttribs css, CSSLayout layout) {
		super(el, css, layout, (byte) 0);
	}
}
