package ice.pilots.html4;

/**
 * One CSS declaration, in a list through next.
 */
class CSSDecl {
	int id;
	int type;
	Object value;
	CSSDecl next;

	public String toString() {
		return String.valueOf(value);
	}
}
