package ice.pilots.html4;

/**
 * Builds the declarations of a style attribute.
 */
class CSSInlineBuilder implements CSSLexCallback {
	private CSSDecl first;

	CSSInlineBuilder() {
	}

	CSSDecl getDeclarations() {
		return first;
	}
}
