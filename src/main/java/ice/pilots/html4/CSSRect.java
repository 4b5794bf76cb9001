package ice.pilots.html4;

/**
 * A rectangle in the pixels of a box (clip).
 */
class CSSRect {
	int left, top, right, bottom;
}
