package ice.pilots.html4;

/**
 * The selector of a style rule.
 */
class Selector {
	public String toString() {
		return "";
	}
}
