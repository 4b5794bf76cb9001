package ice.pilots.html4;

/**
 * The CSS property names and their ids.
 */
class CSSLookup {
	static char[][] propNames = new char[103][];

	static int getPropNameId(String name) {
		return -1;
	}

	static int getPropNameId(char[] buf, int off, int len) {
		return -1;
	}

	static CSSDecl parseDeclaration(char[] buf, int nameOff, int nameLen, int valueOff,
					int valueLen) {
		return null;
	}
}
