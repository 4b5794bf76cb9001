package ice.pilots.html4;

/**
 * The CSS tokenizer.
 */
class CSSLex {
	private CSSLexCallback callback;

	CSSLex() {
	}

	void setLexCallback(CSSLexCallback callback) {
		this.callback = callback;
	}

	void parseInlineDeclaration(String s) {
	}
}
